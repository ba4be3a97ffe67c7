/*
 * Shows the camera's videos and photos as two fragment pages, with tabs and a sliding underline,
 * and moves the phone between two Wi-Fi networks. At init it records the current SSID as the
 * camera network and the saved last_wifi name as the home network. The Home-key receiver switches
 * to the home network and clears homeFlag; onResume, seeing homeFlag false, switches back to the
 * camera network and sets the flag again. getNetworkId chooses which name to look up from
 * VLCApplication.isNull and homeFlag, so the flag must change only after each lookup.
 */
package com.example.administrator.dazhi_dvr.module.sd.ui;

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

/**
 * 记录仪SD卡: the camera's videos (page 0) and photos (page 1) in a ViewPager, in MyPhone's form.
 * It switches Wi-Fi networks when the Home key is pressed and again when the screen is resumed.
 */
public class SdCard extends BaseActivity {

    /**
     * True while the phone should be on the camera network; false from a Home press until onResume
     * reconnects.
     */
    private boolean homeFlag = true;
    private TextView tab_video, tab_photo;
    private View line;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    /**
     * The screen width divided by the page count, which is both the underline's width and the
     * distance it moves per page.
     */
    private int line_width;

    //手机连接自己wifi要用到的
    private ProgressDialog progressDialog;
    private BroadcastReceiver homePressReceiver;
    /**
     * appWifi is the SSID connected when the screen opened, homeWifi is the saved last_wifi value
     * (the text null when none was saved), and lastWifi is the name getNetworkId chose last.
     */
    private String appWifi, homeWifi, lastWifi;

    //切换界面语言
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;

    @Override
    protected int setViewId() {
        return R.layout.sd_card;
    }

    @Override
    protected void findView() {
        tab_video = findViewById(R.id.sd_video_tab);
        tab_photo = findViewById(R.id.sd_photo_tab);
        line = findViewById(R.id.sd_line);
        viewPager = findViewById(R.id.sd_viewPager);
    }

    @Override
    protected void init() {
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        // Whatever network is connected at creation becomes the one reconnected to after a Home
        // press.
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();

        resources = this.getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // 第0页默认选中
        ViewPropertyAnimator.animate(tab_video).scaleX(1.2f).setDuration(0);
        // Together with the scaleX call above, duration 0 gives the first tab its selected 1.2
        // scale at once, because no page change fires for page 0 at start.
        ViewPropertyAnimator.animate(tab_video).scaleY(1.2f).setDuration(0);

        fragments = new ArrayList<Fragment>();
        fragments.add(new VideoList());
        fragments.add(new PhotoList());

        // Example: a screen 1080 pixels wide with two pages gives a 540-pixel underline.
        line_width = getWindowManager().getDefaultDisplay().getWidth() / fragments.size();
        line.getLayoutParams().width = line_width;
        line.requestLayout();

        // tab_video opens page 0 and tab_photo opens page 1.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                // Returns the same instances every time; the fragments are created once in init,
                // not per position.
                return fragments.get(position);
            }
        });

        initBroadcast();//接受home键信息
    }

    /**
     * 注册广播，监听系统Home键
     */
    private void initBroadcast() {
        homePressReceiver = new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                // This broadcast also fires for reasons other than the Home key; only the homekey
                // reason is acted on below.
                if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        //按下Home键---连回之前连接的wifi
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) && homeFlag) {
                            // The homeFlag check makes only the first Home press act; later
                            // presses do nothing until onResume sets the flag true again. When
                            // isNull equals the text null, Wi-Fi is turned off instead of
                            // switching networks, and onResume then takes its Wi-Fi-off branch.
                            if (VLCApplication.isNull.equals("null")) {
                                VLCApplication.wifiManager.setWifiEnabled(false);
                            } else {
                                // homeFlag is still true at this point, so getNetworkId looks up
                                // homeWifi.
                                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                                VLCApplication.wifiManager.saveConfiguration();
                            }
                            // After enableNetwork: getNetworkId reads the flag.
                            homeFlag = false;
                        }
                    }
                }
            }
        };
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        registerReceiver(homePressReceiver, homeFilter);
    }

    //判断wifi连接是否断开
    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // This checks only whether the Wi-Fi network is connected, not which SSID it is on.
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Returns -1 when the configured list is null or empty, or when no entry matches.
     */
    private int getNetworkId() {
        int netWorkId = -1;//记录连接网络ID，默认值为 -1

        // How the name is chosen: isNull equal to the text null always gives appWifi. Otherwise,
        // homeFlag true (a Home press) gives homeWifi, and false (coming back) gives appWifi.
        if (VLCApplication.isNull.equals("null")) {
            lastWifi = appWifi;
        } else if (homeFlag) {
            lastWifi = homeWifi;
        } else {
            lastWifi = appWifi;
        }

        List<WifiConfiguration> wifiConfigurationList = VLCApplication.wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList == null || wifiConfigurationList.size() == 0) {
            return netWorkId;
        }
        for (int i = 0; i < wifiConfigurationList.size(); i++) {
            WifiConfiguration configuration = wifiConfigurationList.get(i);
            // This uses a contains match rather than equality, so the configured SSID may carry
            // extra characters around the name; the first matching entry wins.
            if (configuration.SSID != null && configuration.SSID.contains(lastWifi)) {
                netWorkId = configuration.networkId;
                break;
            }
        }
        return netWorkId;
    }

    //显示“正在连接wifi对话框”
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        // Touches outside the dialog leave it open; the connection checks in onResume dismiss it
        // once Wi-Fi connects.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void initEvents() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // i is the page at the left edge and i1 its pixel offset; dividing the offset by
                // the page count scales a full-page swipe to one underline width. Example: on a
                // 1080-pixel screen, page 0 dragged 400 pixels gives 0 + 200 = 200.
                float tagerX = line_width * i + i1 / fragments.size();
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

        tab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting a different page from a tab also fires onPageSelected, which updates
                // the tab styles.
                viewPager.setCurrentItem(0);
            }
        });

        tab_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * 选中的标签绿色放大，另一个黑色
     */
    private void changeState(int num) {
        if (num == 0) {
            tab_video.setTextColor(getResources().getColor(R.color.green));
            tab_photo.setTextColor(getResources().getColor(R.color.black));

            // These 200 ms animations move between the 1.2 and 1.0 scales that init sets up.
            ViewPropertyAnimator.animate(tab_video).scaleX(1.2f).setDuration(200);
            ViewPropertyAnimator.animate(tab_video).scaleY(1.2f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleX(1.0f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleY(1.0f).setDuration(200);
        } else {
            tab_photo.setTextColor(getResources().getColor(R.color.green));
            tab_video.setTextColor(getResources().getColor(R.color.black));

            ViewPropertyAnimator.animate(tab_video).scaleX(1.0f).setDuration(200);
            ViewPropertyAnimator.animate(tab_video).scaleY(1.0f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleX(1.2f).setDuration(200);
            ViewPropertyAnimator.animate(tab_photo).scaleY(1.2f).setDuration(200);
        }
    }

    /**
     * 关闭 (android:onClick in sd_card.xml)
     */
    public void colseSdCard(View view) {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //更改语言
        if (PreferenceUtil.getString("language", "cn").equals("en")) {
            // Reached only for the saved value en; cn (the default) and any other value leave the
            // locale unchanged. This runs on every resume, before any reconnect.
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        }

        // 从Home键返回：连回记录仪wifi
        if (!homeFlag) {
            // homeFlag false means the Home receiver switched networks away since the last resume,
            // so getNetworkId now looks up appWifi. If Wi-Fi is still on, that network can be
            // enabled at once.
            if (VLCApplication.wifiManager.isWifiEnabled()) {
                showProgressDialog();

                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();
                if (!isWifiConnected()) {
                    // Polls immediately and then every 500 ms until Wi-Fi reports connected, then
                    // closes the dialog and cancels itself.
                    final Timer timer = newTimer();//轮询Timer
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isWifiConnected()) {
                                progressDialog.dismiss();
                                timer.cancel();
                            }
                        }
                    }, 0, 500);//每隔0.5秒查看wifi是否完成连接
                } else {
                    progressDialog.dismiss();
                }
                homeFlag = true;
            } else {
                // Wi-Fi is off, for example after a Home press that disabled it.
                showProgressDialog();

                // Wi-Fi needs time to start before the saved networks can be read.
                VLCApplication.wifiManager.setWifiEnabled(true);

                final Timer connectWifi = newTimer();
                // Runs once after 5000 ms: it enables the camera network, starts the same 500 ms
                // poll if Wi-Fi is not yet connected, and then cancels its own timer.
                connectWifi.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                        homeFlag = true; // only after getNetworkId() above, so that it took appWifi
                        VLCApplication.wifiManager.saveConfiguration();
                        if (!isWifiConnected()) {
                            final Timer timer = newTimer();//轮询Timer
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (isWifiConnected()) {
                                        progressDialog.dismiss();
                                        timer.cancel();
                                    }
                                }
                            }, 0, 500);
                        } else {
                            progressDialog.dismiss();
                        }
                        connectWifi.cancel();
                    }
                }, 5000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in initBroadcast, so the receiver hears Home presses
        // from init until here, including while the activity is stopped.
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }
}
