/*
 * Lets the user set one of four G-sensor sensitivity levels on a device reached over HTTP, and
 * moves the phone between saved Wi-Fi networks when the user presses Home and later returns. init
 * turns on and locks the switch for the stored level, records the SSID saved before the app and
 * the current SSID, and registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS. On a Home press the
 * receiver turns Wi-Fi off or switches to a saved network found by getNetworkId, then clears
 * homeFlag. onResume sees the cleared flag, reconnects (turning Wi-Fi on first if needed), shows a
 * progress dialog until connected and sets the flag again. Turning any switch on turns the other
 * three off and sends a GET through setGravity, whose reply decides whether the level is stored.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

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

public class SetGravityInduction extends BaseActivity {

    /**
     * The four switches act as one radio group: the active one is kept on and disabled, and the
     * rest stay enabled to accept a new level.
     */
    private ShSwitchView closeSensitivity;
    private ShSwitchView diSensitivity;
    private ShSwitchView zhongSensitivity;
    private ShSwitchView gaoSensitivity;

    private BroadcastReceiver homePressReceiver;
    /**
     * Starts true. The receiver sets it false after handling one Home press, and onResume sets it
     * true again, so repeated Home broadcasts while away are ignored; getNetworkId reads it to
     * pick homeWifi or appWifi.
     */
    private boolean homeFlag = true;
    private String homeWifi;//记录进入应用前连接的WIFI
    private String appWifi;//程序创建后连接的WIFI
    /**
     * SSID that getNetworkId last chose as the text to look for among saved configurations.
     */
    private String lastWifi;
    private ProgressDialog progressDialog;

    @Override
    protected int setViewId() {
        return R.layout.gravity_induction;
    }

    @Override
    protected void findView() {
        closeSensitivity = findViewById(R.id.close_sensitivity);
        diSensitivity = findViewById(R.id.di_sensitivity);
        zhongSensitivity = findViewById(R.id.zhong_sensitivity);
        gaoSensitivity = findViewById(R.id.gao_sensitivity);
    }

    @Override
    protected void init() {
        // With nothing stored this is the text "null", which getNetworkId would then search for
        // inside saved SSIDs.
        homeWifi = PreferenceUtil.getString("last_wifi","null");
        // Android reports a UTF-8 SSID inside double quotes, the same form as
        // WifiConfiguration.SSID, which lets the contains test in getNetworkId match it.
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();

        // Defaults to "zhong" when nothing is stored; a stored value outside the four cases leaves
        // every switch off and enabled.
        String sensitivity = PreferenceUtil.getString("sensitivity","zhong");
        switch (sensitivity){
            case "close":
                closeSensitivity.setOn(true);
                // Disabled so the current level can only change by turning another switch on.
                closeSensitivity.setEnabled(false);
                break;
            case "di":
                diSensitivity.setOn(true);
                diSensitivity.setEnabled(false);
                break;
            case "zhong":
                zhongSensitivity.setOn(true);
                zhongSensitivity.setEnabled(false);
                break;
            case "gao":
                gaoSensitivity.setOn(true);
                gaoSensitivity.setEnabled(false);
                break;
        }
        // Registered once per activity instance; onDestroy unregisters it.
        initBroadcast();
    }

    private void initBroadcast() {
        //广播接收器
        homePressReceiver = new BroadcastReceiver() {
            // Extra key and value the system puts on ACTION_CLOSE_SYSTEM_DIALOGS when Home closes
            // the dialogs; other reasons are ignored.
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                    if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        if(homeFlag){
                            // homeFlag is still true, so in the else branch getNetworkId resolves
                            // to homeWifi and the phone returns to its pre-app network; when
                            // isNull equals "null" Wi-Fi is instead turned off.
                            if(VLCApplication.isNull.equals("null")){
                                VLCApplication.wifiManager.setWifiEnabled(false);
                            }else{
                                VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);
                                VLCApplication.wifiManager.saveConfiguration();
                            }
                            // Cleared only after acting, so later Home broadcasts do nothing and
                            // onResume knows a reconnect is due.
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
        // Reports whether the Wi-Fi NetworkInfo is connected; both polling timers call this every
        // 500 ms.
        return mWifi.isConnected();
    }

    /**
     * 获取要连接的已保存网络的ID
     */
    private int getNetworkId() {
        //获取上次连接wifi的名字
        int netWorkId = -1;
        // SSID choice: isNull equal to "null" gives appWifi; otherwise homeFlag true gives
        // homeWifi and false gives appWifi.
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
        // otherwise the networkId of the first match in list order. Example: lastWifi "\"Cam\""
        // against "\"Home\"", "\"Cam\"" returns the second entry's id.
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
        // Each call makes a new dialog and overwrites the field, so the timer tasks dismiss the
        // most recent one.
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
                // homeFlag is still false at this point, so getNetworkId resolves to appWifi, the
                // network the screen was opened on.
                VLCApplication.wifiManager.enableNetwork(getNetworkId(),true);//连接对应的网络
                VLCApplication.wifiManager.saveConfiguration();
                if(isWifiConnected()==false){//wifi此时未连接
                    // Checks every 500 ms starting at once; the first check that sees a connection
                    // dismisses the dialog and cancels the timer.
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
                // Restored straight away so the next Home press is handled, even while polling
                // continues.
                homeFlag = true;
            }else{//Wifi未打开现开启并连接
                showProgressDialog();
                // Wi-Fi comes up asynchronously, so enabling the network waits for a one-shot 5000
                // ms task; during that wait homeFlag stays false and Home presses are ignored.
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
                        // Ends the one-shot timer's thread after its single run.
                        connectWifi.cancel();
                    }
                },5000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration done in init through initBroadcast.
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        // Each handler acts only on turn-on: it re-enables and turns off the other three, then
        // requests its own level. Off changes, including those caused by another handler's
        // setOn(false), do nothing, and the new switch stays enabled until the success dialog is
        // confirmed.
        closeSensitivity.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn == true){
                    diSensitivity.setEnabled(true);
                    diSensitivity.setOn(false);
                    zhongSensitivity.setEnabled(true);
                    zhongSensitivity.setOn(false);
                    gaoSensitivity.setEnabled(true);
                    gaoSensitivity.setOn(false);
                    // Level codes as passed to setGravity: close uses GSENSOR_OFF, di GSENSOR_LOW,
                    // zhong GSENSOR_MID, gao GSENSOR_HIGH; the third argument is the preference
                    // value init reads back.
                    setGravity(Constant.GSENSOR_OFF, closeSensitivity,"close");
                }
            }
        });

        diSensitivity.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn == true){
                    closeSensitivity.setEnabled(true);
                    closeSensitivity.setOn(false);
                    zhongSensitivity.setEnabled(true);
                    zhongSensitivity.setOn(false);
                    gaoSensitivity.setEnabled(true);
                    gaoSensitivity.setOn(false);
                    setGravity(Constant.GSENSOR_LOW,diSensitivity,"di");
                }

            }
        });

        zhongSensitivity.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn == true){
                    closeSensitivity.setEnabled(true);
                    closeSensitivity.setOn(false);
                    diSensitivity.setEnabled(true);
                    diSensitivity.setOn(false);
                    gaoSensitivity.setEnabled(true);
                    gaoSensitivity.setOn(false);
                    setGravity(Constant.GSENSOR_MID,zhongSensitivity,"zhong");
                }

            }
        });

        gaoSensitivity.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if(isOn == true){
                    closeSensitivity.setEnabled(true);
                    closeSensitivity.setOn(false);
                    diSensitivity.setEnabled(true);
                    diSensitivity.setOn(false);
                    zhongSensitivity.setEnabled(true);
                    zhongSensitivity.setOn(false);
                    setGravity(Constant.GSENSOR_HIGH,gaoSensitivity,"gao");
                }

            }
        });
    }

    /**
     * 重力灵敏度的设置
     */
    private void setGravity(String url, final ShSwitchView switchView,final String sensitivity) {
        // The XML reply is converted to JSON and Function.Status is read. A Status of 0 stores the
        // level and, once OK is pressed, locks the switch; any other Status turns it back off,
        // leaving no switch on. A reply missing those keys only prints the exception, so the
        // switch stays on and enabled and nothing is stored.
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
                                PreferenceUtil.commitString("sensitivity",sensitivity);
                                final NormalDialog dialog = new NormalDialog(SetGravityInduction.this);
                                dialog.title(getString(R.string.zhongliganyin));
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
                                final NormalDialog dialog = new NormalDialog(SetGravityInduction.this);
                                dialog.title(getString(R.string.zhongliganyin));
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
                Toast.makeText(SetGravityInduction.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                switchView.setEnabled(true);
                switchView.setOn(false);
            }
        });
        // Queued on the shared Volley queue, which delivers both callbacks on the main thread, so
        // they may update the switches and dialogs.
        VLCApplication.queue.add(stringRequest);
    }


    @Override
    protected void loadData() {

    }

    /**
     * Closes the screen; onDestroy then unregisters the Home receiver.
     */
    public void colseGravityInduction(View view){
        finish();
    }

    /**
     * Maps each row button to turning its switch on; bt_min drives zhongSensitivity, and any other
     * id does nothing.
     */
    public void gravityButton(View view){
        switch (view.getId()){
            case R.id.bt_close:
                closeSensitivity.setOn(true);
                break;
            case R.id.bt_di:
                diSensitivity.setOn(true);
                break;
            case R.id.bt_min:
                zhongSensitivity.setOn(true);
                break;
            case R.id.bt_gao:
                gaoSensitivity.setOn(true);
                break;
        }
    }
}
