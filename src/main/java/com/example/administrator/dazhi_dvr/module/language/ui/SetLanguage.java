/*
 * Language screen with a Chinese and an English switch. Turning one on asks for confirmation, then
 * stores the choice under "language", changes the app locale and returns to MainActivity. It also
 * restores Wi-Fi around a Home press: a receiver for the Home key either turns Wi-Fi off or
 * connects to the network saved under last_wifi, and clears homeFlag. onResume then sees homeFlag
 * false and reconnects to the Wi-Fi that was active when the screen opened. A progress dialog
 * stays up until a 500 ms poll finds Wi-Fi connected. getNetworkId uses homeFlag and
 * VLCApplication.isNull to choose which SSID to look for.
 */
package com.example.administrator.dazhi_dvr.module.language.ui;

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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.example.administrator.dazhi_dvr.MainActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.VLCApplication;

public class SetLanguage extends BaseActivity {

    private ShSwitchView chinese, english;
    /**
     * Button labels for the confirm dialogs, in order confirm then cancel.
     */
    private String[] mCNItems = {"确定", "取消"};
    private String[] mENItems = {"Yes", "Cancel"};
    /**
     * Cached in init from the current Resources; the confirm handlers change the locale in this
     * object and apply it with dm.
     */
    private Configuration config;
    private DisplayMetrics dm;
    private Resources resources;
    private ProgressDialog progressDialog;
    private String homeWifi;//归家wifi，在本地xml存
    private String appWifi;//APP 运行时，机器自身链接的wifi
    private String lastWifi;//判定即将连接的是哪个wifi
    private BroadcastReceiver homePressReceiver;
    /**
     * True while no Home press is pending. The receiver sets it false after switching Wi-Fi, and
     * onResume sets it back to true once it has asked to reconnect to appWifi.
     */
    private boolean homeFlag=true;

    @Override
    protected int setViewId() {
        return R.layout.language;
    }

    @Override
    protected void findView() {
        chinese = findViewById(R.id.chinese);
        english = findViewById(R.id.english);

    }

    @Override
    protected void init() {
        // Falls back to the string "null" when no last_wifi was stored.
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        appWifi=VLCApplication.wifiManager.getConnectionInfo().getSSID();


        // Defaults to Chinese when nothing is stored. The switch for the current language is
        // disabled so it cannot be turned off; the user can only turn the other one on.
        if (PreferenceUtil.getString("language", "cn").equals("en")) {
            english.setOn(true);
            english.setEnabled(false);
        } else {
            chinese.setOn(true);
            chinese.setEnabled(false);
        }

        resources = getResources();// 获取资源对象
        config = resources.getConfiguration();// 获取设置对象
        dm = resources.getDisplayMetrics();// 获取屏幕参数：主要是分辨率，像素等。

        // The receiver is registered here and unregistered in onDestroy.
        initBroadcast();

    }

    private void initBroadcast() {

        homePressReceiver=new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY="reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY="homekey";
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                    String reason=intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    // The homeFlag check makes only the first Home press act until onResume resets
                    // the flag.
                    if (reason!=null&&reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)&&homeFlag){
                        if (VLCApplication.isNull.equals("null")){
                            VLCApplication.wifiManager.setWifiEnabled(false);
                        }else{
                            // homeFlag is still true here, so getNetworkId picks homeWifi. For
                            // this reason it must be cleared only after this call.
                            VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);
                            VLCApplication.wifiManager.saveConfiguration();
                        }

                        homeFlag=false;
                    }
                }
            }
        };
        IntentFilter homeFilter=new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver,homeFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the receiver handled a Home press while this screen was shown.
        if (!homeFlag){
            if (VLCApplication.wifiManager.isWifiEnabled()){
                showProgressDialog();
                // With homeFlag now false, getNetworkId picks appWifi, the network that was
                // connected when init ran.
                VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);
                VLCApplication.wifiManager.saveConfiguration();
                // If Wi-Fi is not connected yet, a timer checks every 500 ms starting at once,
                // then dismisses the dialog and stops itself when the check succeeds. onDestroy
                // also stops it through newTimer.
                if (!isWifiConnected()){
                    final Timer timer=newTimer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isWifiConnected()){
                                progressDialog.dismiss();
                                timer.cancel();
                            }
                        }
                    },0,500);
                }else{
                    progressDialog.dismiss();
                }

                homeFlag=true;
            }else{
                // Wi-Fi was turned off by the Home press, so it is turned back on before
                // reconnecting.
                showProgressDialog();
                VLCApplication.wifiManager.setWifiEnabled(true);
                final Timer connectWifi=newTimer();
                // Waits 5000 ms for Wi-Fi to come up before reading configured networks and
                // enabling appWifi. It then polls the same way as above.
                connectWifi.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);
                        homeFlag=true; // only after getNetworkId() above, so that it took appWifi
                        VLCApplication.wifiManager.saveConfiguration();
                        if (!isWifiConnected()){
                            final Timer timer=newTimer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (isWifiConnected()){
                                        progressDialog.dismiss();
                                        timer.cancel();
                                    }
                                }
                            },0,500);
                        }else{
                            progressDialog.dismiss();
                        }
                        // One-shot task; cancelling ends this timer's thread.
                        connectWifi.cancel();
                    }
                },5*1000);

            }
        }
    }

    /**
     * Reads the connected state of the Wi-Fi network info from ConnectivityManager.
     */
    private boolean isWifiConnected(){//用于判定wifi是否已经连接
        ConnectivityManager connectivityManager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * Returns the networkId of the first configured network whose SSID contains lastWifi, or -1 if
     * there are none or none match. For example, when isNull is not "null" it looks for homeWifi
     * while homeFlag is true and appWifi while it is false. When isNull is "null" it always looks
     * for appWifi.
     */
    private int getNetworkId(){//获取NetworkId
        int networkId = -1;
        if (VLCApplication.isNull.equals("null")){
            lastWifi=appWifi;
        }else{
            if (homeFlag){
                lastWifi=homeWifi;
            }else {
                lastWifi=appWifi;
            }
        }
        // The list may be null, for example while Wi-Fi is off, so both null and empty give -1.
        List<WifiConfiguration> wifiConfigurationList = VLCApplication.wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList == null || wifiConfigurationList.size() == 0) //返回networkId:-1
        {
            return networkId;
        } else {
            for (int i = 0; i < wifiConfigurationList.size(); i++) {
                WifiConfiguration wifiConfiguration = wifiConfigurationList.get(i);
                if (wifiConfiguration.SSID == null)
                {
                    continue;
                }
                // contains lets a name with or without the double quotes Android puts around SSIDs
                // match. The first match in list order wins.
                if (wifiConfiguration.SSID.contains(lastWifi)) {
                    networkId = wifiConfiguration.networkId;
                    break;
                }
            }
        }
        return networkId;
    }

    private void showProgressDialog(){
        // Each call makes a new dialog and replaces the field. The polling timers dismiss
        // whichever dialog the field holds at that moment.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, which also cancels every timer from newTimer.
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        chinese.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                // Only turning the switch on opens the dialog. Turning it off, as the cancel
                // button does, is ignored.
                if (isOn) {
                    final NormalDialog dialog = new NormalDialog(SetLanguage.this);
                    dialog.title("语言设置");
                    dialog.isTitleShow(true)
                            .cornerRadius(5)
                            .content("将语言设置为简体中文")
                            .contentGravity(Gravity.CENTER)
                            .btnTextSize(15.5f, 15.5f)
                            .widthScale(0.85f)
                            .btnText(mCNItems)
                            .show();
                    dialog.setCanceledOnTouchOutside(false);
                    // The dialog cannot be dismissed without choosing a button, so the switch is
                    // never left on without an answer.
                    dialog.setCancelable(false);
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            // Frees the English switch so it can be chosen later, and turns it off
                            // so only one switch is on.
                            english.setEnabled(true);
                            english.setOn(false);
                            config.locale = Locale.SIMPLIFIED_CHINESE; // 简体中文
                            // Updating the shared Resources configuration changes the strings that
                            // screens load from now on.
                            resources.updateConfiguration(config, dm);
                            // Stored so that init, and presumably the app at start-up, can read
                            // the chosen language back.
                            PreferenceUtil.commitString("language", "cn");
                            Intent intent = new Intent(SetLanguage.this, MainActivity.class);
                            // CLEAR_TOP finishes every activity above an existing MainActivity in
                            // the task, this screen included.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }, new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            // Turns the switch back off; the resulting false state is ignored by
                            // this listener.
                            chinese.setOn(false);
                        }
                    });

                }
            }
        });
        // Mirror of the Chinese listener: confirm sets the English locale and stores "en", and
        // cancel turns the switch off.
        english.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    final NormalDialog dialog = new NormalDialog(SetLanguage.this);
                    dialog.title("Language setting");
                    dialog.isTitleShow(true)
                            .cornerRadius(5)
                            .content("Set the language to English")
                            .contentGravity(Gravity.CENTER)
                            .btnTextSize(15.5f, 15.5f)
                            .widthScale(0.85f)
                            .btnText(mENItems)
                            .show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            // Frees the Chinese switch and turns it off, mirroring the Chinese
                            // confirm handler.
                            chinese.setEnabled(true);
                            chinese.setOn(false);
                            config.locale = Locale.ENGLISH; // 英文
                            resources.updateConfiguration(config, dm);
                            PreferenceUtil.commitString("language", "en");
                            Intent intent = new Intent(SetLanguage.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }, new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            english.setOn(false);
                        }
                    });

                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * Click handler from the layout that closes this screen without changing anything.
     */
    public void colseLanguage(View view) {
        finish();
    }

    /**
     * Maps the bt_chinese and bt_english buttons onto turning the matching switch on. Any other id
     * does nothing.
     */
    public void onButton(View view) {
        switch (view.getId()) {
            case R.id.bt_chinese:
                chinese.setOn(true);
                break;
            case R.id.bt_english:
                english.setOn(true);
                break;
            default:
                break;
        }

    }
}
