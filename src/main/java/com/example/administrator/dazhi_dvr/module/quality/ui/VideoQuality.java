/*
 * Lets the user choose one of two recording qualities on a device reached over HTTP, and moves the
 * phone between saved Wi-Fi networks when the user presses Home and later returns. init turns on
 * and locks the switch for the stored choice, records the SSID saved before the app and the
 * current SSID, and registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS. On a Home press the
 * receiver turns Wi-Fi off or switches to a saved network, then clears homeFlag. onResume sees the
 * cleared flag, reconnects and shows a progress dialog until Wi-Fi is connected. Turning a switch
 * on turns the other off and sends a GET through setQuality, whose reply decides whether the
 * choice is stored.
 */
package com.example.administrator.dazhi_dvr.module.quality.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class VideoQuality extends BaseActivity {

    /**
     * The active switch is kept on and disabled, so it cannot be turned off by touch; the other
     * stays enabled to accept a new choice.
     */
    private ShSwitchView video1080;
    private ShSwitchView video720;

    private BroadcastReceiver homePressReceiver;
    /**
     * Starts true. The receiver sets it false after handling one Home press, and onResume sets it
     * true again, so only the first Home press of each trip away is acted on; getNetworkId also
     * reads it to choose between homeWifi and appWifi.
     */
    private boolean homeFlag = true;
    private String homeWifi;//记录进入应用前连接的WIFI
    private String appWifi;//程序创建后连接的WIFI
    /**
     * SSID that getNetworkId last chose as the text to look for in the saved configurations.
     */
    private String lastWifi;
    private ProgressDialog progressDialog;

    @Override
    protected int setViewId() {
        return R.layout.quality;
    }

    @Override
    protected void findView() {
        video1080 = findViewById(R.id.video1080);
        video720 = findViewById(R.id.video720);
    }

    @Override
    protected void init() {
        // With nothing stored this is the text "null", which getNetworkId would then search for
        // inside saved SSIDs.
        homeWifi = PreferenceUtil.getString("last_wifi","null");
        // Android reports a UTF-8 SSID wrapped in double quotes, the same form
        // WifiConfiguration.SSID uses, so the contains test in getNetworkId can match it.
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();

        // Defaults to "video1080" when nothing is stored; an unrecognised stored value matches no
        // case and leaves both switches off and enabled.
        String quality = PreferenceUtil.getString("quality","video1080");
        switch (quality){
            case "video1080":
                video1080.setOn(true);
                // Disabled so the current choice can only change by turning the other switch on.
                video1080.setEnabled(false);
                break;
            case "video720":
                video720.setOn(true);
                video720.setEnabled(false);
                break;
        }
        // Registered once per activity instance and unregistered in onDestroy.
        initBroadcast();
    }

    private void initBroadcast() {
        //广播接收器
        homePressReceiver = new BroadcastReceiver() {
            // Extra key and value the system puts on ACTION_CLOSE_SYSTEM_DIALOGS when Home closes
            // the dialogs; any other reason is ignored.
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                    if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        if(homeFlag){
                            // homeFlag is still true here, so in the else branch getNetworkId
                            // picks homeWifi and the phone goes back to the network it used before
                            // the app; when isNull equals "null", Wi-Fi is simply turned off.
                            if(VLCApplication.isNull.equals("null")){
                                VLCApplication.wifiManager.setWifiEnabled(false);
                            }else{
                                VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);
                                VLCApplication.wifiManager.saveConfiguration();
                            }
                            // Cleared only after acting, which both blocks further Home broadcasts
                            // and tells onResume that a reconnect is needed.
                            homeFlag = false;
                        }
                    }
                }
            }
        };
        IntentFilter homeFilter = new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver, homeFilter);
    }

    /**
     * 返回网络是否连接
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.
                getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * 获取要连接的已保存网络的ID
     */
    private int getNetworkId() {
        //获取上次连接wifi的名字
        int netWorkId = -1;
        // Choice of SSID: isNull equal to "null" gives appWifi; otherwise homeFlag true gives
        // homeWifi (leaving the app) and false gives appWifi (coming back).
        if(VLCApplication.isNull.equals("null")){//为打开APP默认不连接wifi的情况,连接程序获取的wifi
            lastWifi = appWifi;
        }else{//为打开APP选择其他WIFI的情况,按home键默认回到之前连接的WIFI
            if(homeFlag){
                lastWifi = homeWifi;
            }else{
                lastWifi = appWifi;
            }
        }
        //获取已保存的WIFI列表
        List<WifiConfiguration> wifiConfigurationList = VLCApplication.wifiManager.getConfiguredNetworks();
        // Returns -1 when the saved list is null or empty, or when no SSID contains lastWifi;
        // otherwise the first match in list order wins. Example: lastWifi "\"Cam\"" and saved
        // SSIDs "\"Home\"", "\"Cam\"" give the second entry's networkId.
        if (wifiConfigurationList != null && wifiConfigurationList.size() != 0) {
            for (int i = 0; i < wifiConfigurationList.size(); i++) {
                //获取已保存的WIFI配置
                WifiConfiguration wifiConfiguration = wifiConfigurationList.get(i);
                if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.contains(lastWifi)) {
                    netWorkId = wifiConfiguration.networkId;
                    break;
                }
            }
        }
        return netWorkId;
    }

    /**
     * 连接WIFI的进度条
     */
    private void showProgressDialog() {
        // A new dialog is created on each call and replaces the field, so the timer tasks dismiss
        // whichever dialog was shown last.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //等待点击Home键后重新连接WIFI完毕
        if(homeFlag == false){
            //Wifi开启
            if(VLCApplication.wifiManager.isWifiEnabled()){
                showProgressDialog();
                // homeFlag is still false here, so getNetworkId resolves to appWifi, the network
                // in use when the screen opened.
                VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);//连接对应的网络
                VLCApplication.wifiManager.saveConfiguration();
                if(isWifiConnected()==false){//wifi此时未连接
                    // Polls every 500 ms from now, dismissing the dialog and stopping the timer on
                    // the first check that finds Wi-Fi connected.
                    final Timer timer = newTimer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(isWifiConnected()){
                                progressDialog.dismiss();
                                timer.cancel();
                            }
                        }
                    },0,500);
                }else{
                    progressDialog.dismiss();
                }
                // Set back at once so the next Home press is handled again, even while the poll is
                // still running.
                homeFlag = true;
            }else{//Wifi未打开现开启并连接
                showProgressDialog();
                // Turning Wi-Fi on is asynchronous, so the network is enabled only after a
                // one-shot 5000 ms delay; until that task runs homeFlag stays false and Home
                // presses are ignored.
                VLCApplication.wifiManager.setWifiEnabled(true);
                Timer connectWifi  = newTimer();
                connectWifi.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);
                        homeFlag = true; // only after getNetworkId() above, so that it took appWifi
                        VLCApplication.wifiManager.saveConfiguration();
                        if(isWifiConnected()==false){
                            final Timer timer = newTimer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if(isWifiConnected()){
                                        progressDialog.dismiss();
                                        timer.cancel();
                                    }
                                }
                            },0,500);
                        }else{
                            progressDialog.dismiss();
                        }
                        // Cancels the one-shot timer after its only run so its thread ends.
                        connectWifi.cancel();
                    }
                },5000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        // Only a turn-on is acted on; off changes, including those from setOn(false) in the other
        // handler, do nothing. The newly chosen switch stays enabled until the success dialog is
        // confirmed.
        video1080.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn == true){
                    video720.setEnabled(true);
                    video720.setOn(false);
                    setQuality(Constant.VIDEO_1080,video1080,"video1080");
                }

            }
        });

        video720.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn == true){
                    video1080.setEnabled(true);
                    video1080.setOn(false);
                    setQuality(Constant.VIDEO_720,video720,"video720");
                }
            }
        });
    }

    /**
     * 画质的设置
     */
    private void setQuality(String url, final ShSwitchView switchView,final String quality) {
        // The XML reply is converted to JSON and Function.Status is read: 0 stores the choice and
        // locks the switch once OK is pressed; any other value turns the switch back off, leaving
        // neither switch on because the other was already turned off. A reply without those keys
        // only prints the exception, leaving the switch on, enabled and unsaved.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject Function = object.getJSONObject("Function");
                            int Status = Function.getInt("Status");
                            if (Status == 0) {
                                PreferenceUtil.commitString("quality",quality);
                                final NormalDialog dialog = new NormalDialog(VideoQuality.this);
                                dialog.title(getString(R.string.shipingtishi));
                                dialog.content(getString(R.string.shezhichenggon))
                                        .btnNum(1).cornerRadius(5).contentGravity(Gravity.CENTER)
                                        .btnTextSize(15.5f, 15.5f)
                                        .widthScale(0.85f)
                                        .btnText(getString(R.string.queding))
                                        .show();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setOnBtnClickL(
                                        new OnBtnClickL() {
                                            @Override
                                            public void onBtnClick() {
                                                dialog.dismiss();
                                                switchView.setEnabled(false);
                                            }
                                        });
                            } else {
                                final NormalDialog dialog = new NormalDialog(VideoQuality.this);
                                dialog.title(getString(R.string.shipingtishi));
                                dialog.content(getString(R.string.shezhishibai))
                                        .btnNum(1).cornerRadius(5).contentGravity(Gravity.CENTER)
                                        .btnTextSize(15.5f, 15.5f)
                                        .widthScale(0.85f)
                                        .btnText(getString(R.string.queding))
                                        .show();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setOnBtnClickL(
                                        new OnBtnClickL() {
                                            @Override
                                            public void onBtnClick() {
                                                dialog.dismiss();
                                                switchView.setEnabled(true);
                                                switchView.setOn(false);
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(VideoQuality.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                switchView.setEnabled(true);
                switchView.setOn(false);
            }
        });
        // Runs on the shared Volley queue; Volley delivers both callbacks on the main thread, so
        // they can touch the views and dialogs.
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    protected void loadData() {

    }

    public void colseQuality(View view){
        finish();
    }

    /**
     * Maps each row button to turning its switch on; any other view id does nothing.
     */
    public void qualityButton(View view){
        switch (view.getId()){
            case R.id.bt_1080:
                video1080.setOn(true);
                break;
            case R.id.bt_720:
                video720.setOn(true);
                break;
        }
    }
}
