/*
 * Hosts two tabs in a ViewPager, a video list at page 0 and a photo list at page 1, with a sliding
 * underline and tab highlighting that follow the page. It also moves the phone between two Wi‑Fi
 * networks. On the Home key, a receiver switches back to the network saved under "last_wifi" (or
 * turns Wi‑Fi off when VLCApplication.isNull is "null") and clears homeFlag. onResume then sees
 * homeFlag false and reconnects to the network that was active when the screen opened, showing a
 * progress dialog until a connection is reported. getNetworkId reads homeFlag to decide which of
 * the two SSIDs to look up, so the order of flag changes and lookups matters.
 */
package com.example.administrator.dazhi_dvr.module.phone.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.VLCApplication;

public class MyPhone extends BaseActivity{

    /**
     * Starts true and is true while the phone should stay on the network it had when the screen
     * opened. The Home receiver acts only when it is true and then sets it false. onResume
     * reconnects only when it is false and then sets it true again, so each Home press is paired
     * with one reconnect on return.
     */
    private boolean homeFlag=true;
    private TextView tab_photo,tab_video;
    private View line;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    /**
     * Underline width in pixels: screen width divided by the page count, e.g. 1080 / 2 = 540.
     */
    private int line_width;

    //手机连接自己wifi要用到的
    private ProgressDialog progressDialog;
    private BroadcastReceiver homePressReceiver;
    /**
     * appWifi is the SSID connected when init ran; homeWifi is read from the "last_wifi"
     * preference with a "null" default; lastWifi is whichever one getNetworkId last chose.
     */
    private String appWifi,homeWifi,lastWifi;

    //切换界面语言
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;

    @Override
    protected int setViewId() {
        return R.layout.phone;
    }

    @Override
    protected void findView() {
        tab_photo=findViewById(R.id.phone_photo);
        tab_video=findViewById(R.id.phone_video);
        line=findViewById(R.id.phone_line);
        viewPager=findViewById(R.id.phone_viewPager);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void init() {
        homeWifi= PreferenceUtil.getString("last_wifi","null");
        // Captured once here, so a return after Home reconnects to this SSID and not to whatever
        // network the phone joined in the meantime.
        appWifi= VLCApplication.wifiManager.getConnectionInfo().getSSID();

        resources=this.getResources();//获得res资源对象
        config=resources.getConfiguration();//获得设置对象
        dm=resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。

        // Page 0 starts selected, so the video tab is given its highlighted scale at once
        // (duration 0), matching what changeState(0) would set.
        ViewPropertyAnimator.animate(tab_video).scaleX(1.2f).setDuration(0);
        ViewPropertyAnimator.animate(tab_video).scaleY(1.2f).setDuration(0);

        fragments=new ArrayList<Fragment>();
        fragments.add(new Phone_VideoList());
        fragments.add(new Phone_PhotoList());

        line_width=getWindowManager().getDefaultDisplay().getWidth()/fragments.size();
        // The existing layout params are changed in place, so requestLayout is needed for the new
        // width to take effect.
        line.getLayoutParams().width=line_width;
        line.requestLayout();

        // The order of pages must match the tab listeners: tab_video opens page 0 and tab_photo opens
        // page 1.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });

        initBroadcast();//接受home键信息
    }

    /**
     * 注册广播，监听系统Home键
     */
    private void initBroadcast() {

        // Acts only on the close-dialogs broadcast whose reason is "homekey", and only while
        // homeFlag is true, so repeated Home presses switch networks once until onResume sets the
        // flag back. Any other reason value, or a missing one, is ignored.
        homePressReceiver=new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))//监听软件広播
                {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null)
                    {
                        //按下Home键---连回之前连接的wifi
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)&&homeFlag)
                        {
                            // homeFlag is still true at this point, so getNetworkId looks up
                            // homeWifi unless isNull is "null".
                            if (VLCApplication.isNull.equals("null"))
                            {
                                VLCApplication.wifiManager.setWifiEnabled(false);
                            }else
                            {
                                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                                VLCApplication.wifiManager.saveConfiguration();
                            }
                            homeFlag=false;
                        }
                    }
                }
            }
        };
        IntentFilter homeFilter=new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // Registered in init and unregistered in onDestroy, so each registration is paired with
        // exactly one removal.
        registerReceiver(homePressReceiver,homeFilter);
    }

    //判断wifi连接是否断开
    private boolean isWifiConnected()
    {
        ConnectivityManager manager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Reads the Wi‑Fi NetworkInfo at call time; the timers in onResume call it every 500 ms
        // from their own thread to poll for a connection.
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Picks an SSID, then returns the networkId of the first saved configuration whose SSID
     * contains it. It returns -1 when nothing matches or when no configurations are returned. When
     * isNull is "null" it always looks up appWifi. Otherwise homeFlag true selects homeWifi (the
     * Home receiver path) and false selects appWifi (the onResume path). Matching uses contains,
     * so a saved SSID that merely includes the chosen name also matches.
     */
    private int getNetworkId()
    {
        int netWorkId=-1;//记录连接网络ID，默认值为 -1

        if (VLCApplication.isNull.equals("null"))
        {
            lastWifi=appWifi;
        }else if (homeFlag)
        {
            lastWifi=homeWifi;
        }else
        {
            lastWifi=appWifi;
        }

        List<WifiConfiguration> wifiConfigurationList= VLCApplication.wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList==null||wifiConfigurationList.size()==0)
        {
            return netWorkId;
        }
        for (int i=0;i<wifiConfigurationList.size();i++)
        {
            WifiConfiguration configuration=wifiConfigurationList.get(i);
            if (configuration.SSID!=null&&configuration.SSID.contains(lastWifi))
            {
                netWorkId=configuration.networkId;
                break;
            }
        }
        return netWorkId;
    }

    //显示“正在连接wifi对话框”
    private void showProgressDialog()
    {
        // A new dialog is created on each call and stored in the field, so the polling timers
        // dismiss the most recently shown one.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void initEvents() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // i is the current page and i1 the scroll offset in pixels. The offset is divided
                // by the page count using integer division, e.g. page 0 with a 300 px offset on
                // two pages gives 0 * 540 + 150 = 150.
                float tagerX=line_width*i+i1/fragments.size();
                ViewPropertyAnimator.animate(line).translationX(tagerX).setDuration(0);
            }

            @Override
            public void onPageSelected(int i) {
                changeState(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        tab_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        tab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * Page 0 highlights tab_video and any other page highlights tab_photo. The selected tab is green
     * at scale 1.2 and the other is black at scale 1.0.
     */
    private void changeState(int num)
    {
        if (num==0)
        {
            tab_video.setTextColor(getResources().getColor(R.color.green));
            tab_photo.setTextColor(getResources().getColor(R.color.black));

            ViewPropertyAnimator.animate(tab_video).scaleX(1.2f).setDuration(200);
            ViewPropertyAnimator.animate(tab_video).scaleY(1.2f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleX(1.0f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleY(1.0f).setDuration(200);

        }else
        {
            tab_photo.setTextColor(getResources().getColor(R.color.green));
            tab_video.setTextColor(getResources().getColor(R.color.black));

            ViewPropertyAnimator.animate(tab_video).scaleX(1.0f).setDuration(200);
            ViewPropertyAnimator.animate(tab_video).scaleY(1.0f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleX(1.2f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleY(1.2f).setDuration(200);
        }
    }

    /**
     * Finishing the activity leads to onDestroy, which unregisters the Home receiver.
     */
    public void colse_Phone(View view)
    {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //更改语言
        if (PreferenceUtil.getString("language","cn").equals("en"))
        {
            config.locale= Locale.ENGLISH;
            resources.updateConfiguration(config,dm);
        }

        // homeFlag is false only after the Home receiver has run, so only a resume that follows a
        // Home press reconnects to appWifi.
        if (!homeFlag)
        {
            if (VLCApplication.wifiManager.isWifiEnabled())//若已开启WIFI--连接手机自己WiFi
            {
                showProgressDialog();

                // homeFlag is still false here, so getNetworkId returns the id for appWifi.
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();
                if (!isWifiConnected())
                {
                    // Polls every 500 ms with no initial delay; once Wi‑Fi reports connected, it
                    // dismisses the dialog and cancels itself.
                    Timer timer=newTimer();//轮询Timer
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isWifiConnected()) {
                                progressDialog.dismiss();
                                timer.cancel();
                            }
                        }
                    }, 0, 500);//延迟0秒启动，每隔0.5秒查看wifi是否完成连接
                }else
                {
                    progressDialog.dismiss();
                }
                // Set straight away so that the next Home press switches networks again.
                homeFlag=true;
            }else
            {
                showProgressDialog();

                // Turning Wi‑Fi on does not take effect at once, so the reconnect is run by a
                // one-shot timer after 5000 ms.
                VLCApplication.wifiManager.setWifiEnabled(true);

                Timer connectWifi=newTimer();
                connectWifi.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                        homeFlag=true; // only after getNetworkId() above, so that it took appWifi
                        VLCApplication.wifiManager.saveConfiguration();
                        if (!isWifiConnected())
                        {
                            Timer timer=newTimer();//轮询Timer
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (isWifiConnected()) {
                                        progressDialog.dismiss();
                                        timer.cancel();
                                    }
                                }
                            }, 0, 500);//延迟0秒启动，每隔0.5秒查看wifi是否完成连接
                        }else
                        {
                            progressDialog.dismiss();
                        }
                        // The task runs only once, so cancelling here ends this timer after its
                        // single run.
                        connectWifi.cancel();
                    }
                }, 5000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }
}
