/*
 * Screen that sets a volume level by HTTP request and keeps the phone's Wi-Fi on the right network
 * while the user leaves and returns. init() restores the saved level into three switches that turn
 * each other off. Each switch turned on sends a GET request through the shared Volley queue, and
 * the level is saved only when the XML reply reports Status 0. A Home-key receiver and onResume()
 * share homeFlag: a Home press moves Wi-Fi to another network or turns it off, and the next resume
 * reconnects to the network active when the screen opened, polling until it is connected.
 */
package com.example.administrator.dazhi_dvr.module.set.ui;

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

public class SetVolume extends BaseActivity {

    /**
     * Each switch turning on turns the other two off; the switch whose level is in effect is
     * disabled so a tap cannot turn it off.
     */
    private ShSwitchView volumeHigh;
    private ShSwitchView volumeMid;
    private ShSwitchView volumeLow;

    private ProgressDialog progressDialog;

    //Home键是否尚未处理(false表示已按下Home键，返回时需重连wifi)
    private boolean homeFlag = true;

    /**
     * Created and registered in initBroadcast() from init(), and unregistered in onDestroy(); the
     * two calls must stay paired.
     */
    private BroadcastReceiver homePressReceiver;

    /**
     * homeWifi is the SSID saved under last_wifi, or the literal "null" when none is saved.
     * appWifi is the SSID connected when the screen opened. getNetworkId() copies one of them into
     * lastWifi to choose a network.
     */
    private String homeWifi;
    private String appWifi;
    private String lastWifi;

    @Override
    protected int setViewId() {
        return R.layout.set_volume;
    }

    @Override
    protected void findView() {
        volumeHigh = findViewById(R.id.volume_g);//高
        volumeMid = findViewById(R.id.volume_z);//中
        volumeLow = findViewById(R.id.volume_d);//低

    }

    @Override
    protected void init() {
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();

        //读取SharedPreferences中的音量设置值
        String volume = PreferenceUtil.getString("volume", "mid");
        // Restores the saved level, with mid as the default when nothing is stored; for example
        // "high" turns volumeHigh on and disables it. Any other string matches no case and leaves
        // all three switches off.
        switch (volume) {
            case "high":
                volumeHigh.setOn(true);
                volumeHigh.setEnabled(false);
                break;
            case "mid":
                volumeMid.setOn(true);
                volumeMid.setEnabled(false);
                break;
            case "low":
                volumeLow.setOn(true);
                volumeLow.setEnabled(false);
                break;
        }

        initBroadcast();
    }

    //注册Home键监听
    private void initBroadcast() {
        //Home键，按下HOME键方法注册(HomePressReceiver)
        homePressReceiver = new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {

                // ACTION_CLOSE_SYSTEM_DIALOGS is also sent for other reasons, so only the reason
                // extra "homekey" is acted on; a missing extra is ignored.
                if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                    if (reason != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            //home key处理点
                            if (homeFlag) {
                                // Acts once per leave-and-return cycle, because homeFlag is set
                                // false below and only onResume() sets it true again. When
                                // VLCApplication.isNull is "null", Wi-Fi is turned off. Otherwise
                                // homeFlag is still true, so getNetworkId() resolves to homeWifi
                                // and the phone rejoins that network.
                                if (VLCApplication.isNull.equals("null")) {
                                    VLCApplication.wifiManager.setWifiEnabled(false);
                                } else {
                                    VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                                    VLCApplication.wifiManager.saveConfiguration();
                                }

                                homeFlag = false;
                            }
                        }
                    }
                }
            }
        };
        //Home键，Intent filter注册
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver, homeFilter);
    }

    /**
     * 判断wifi是否连接
     *
     * @return boolean
     */
    private boolean isWifiConnected() {
        // Checks only the Wi-Fi network type. The polling timers in onResume() call it to decide
        // when to dismiss the progress dialog.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * 获取networkId
     *
     * @return networkId，未找到时为-1
     */
    private int getNetworkId() {
        // Sets lastWifi first, then returns the networkId of the first configured network whose
        // SSID contains it. It returns -1 when nothing matches or the list is null or empty. When
        // isNull is not "null", homeFlag decides the target: true gives homeWifi (leaving the
        // screen) and false gives appWifi (returning to it).
        int networkId = -1;
        if (VLCApplication.isNull.equals("null")) {
            lastWifi = appWifi;
        } else {
            if (homeFlag) {
                lastWifi = homeWifi;
            } else {
                lastWifi = appWifi;
            }
        }

        //得到配置好的网络连接
        List<WifiConfiguration> wifiConList = VLCApplication.wifiManager.getConfiguredNetworks();

        if (wifiConList != null && wifiConList.size() != 0) {
            for (int i = 0; i < wifiConList.size(); i++) {
                WifiConfiguration wifiCon = wifiConList.get(i);
                // The test is contains, not equals, so a lastWifi of "Cam" would match a
                // configured "Cam_2" if that entry comes first in the list.
                if (wifiCon.SSID != null && wifiCon.SSID.contains(lastWifi)) {
                    networkId = wifiCon.networkId;
                    break;
                }
            }
        }
        return networkId;
    }

    /**
     * 连接wifi加载框
     */
    private void showProgressDialog() {
        // Replaces any earlier dialog in progressDialog, and the polling timers dismiss whichever
        // dialog is stored when they fire.
        progressDialog = new ProgressDialog(SetVolume.this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
       // Runs only after the Home receiver has set homeFlag false. homeFlag is still false at this
       // point, so getNetworkId() resolves to appWifi, the network active when the screen opened.
       if (!homeFlag) {
            if (VLCApplication.wifiManager.isWifiEnabled()) {
                showProgressDialog();
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();

                // If Wi-Fi is not yet connected, checks every 500 ms starting at once. The first
                // connected check dismisses the dialog and cancels the timer, and there is no time
                // limit.
                if (!isWifiConnected()) {
                    final Timer timer = newTimer();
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
                // Reset at once so that a later resume with no Home press in between does nothing.
                homeFlag = true;
            } else {
                // Wi-Fi is off, as the Home receiver leaves it when isNull is "null". It is turned
                // back on and given 5000 ms before the reconnect, and the same 500 ms polling
                // follows.
                showProgressDialog();
                VLCApplication.wifiManager.setWifiEnabled(true);
                final Timer connectWifi = newTimer();
                connectWifi.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                        homeFlag = true; // only after getNetworkId() above, so that it took appWifi
                        VLCApplication.wifiManager.saveConfiguration();

                        if (!isWifiConnected()) {
                            final Timer timer = newTimer();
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
                        // The outer task runs only once, so cancelling its timer after that run
                        // releases it.
                        connectWifi.cancel();
                    }
                }, 5000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that initBroadcast() registered, before the base class tears
        // down.
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        // Only a switch turning on does anything. The other two are re-enabled and turned off
        // before the request, so a failed request leaves all three switches off.
        volumeHigh.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    volumeMid.setEnabled(true);
                    volumeMid.setOn(false);

                    volumeLow.setEnabled(true);
                    volumeLow.setOn(false);

                    setVolume(Constant.VOLUME_HIGH, volumeHigh, "high");
                }
            }
        });

        volumeMid.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    volumeHigh.setEnabled(true);
                    volumeHigh.setOn(false);

                    volumeLow.setEnabled(true);
                    volumeLow.setOn(false);

                    setVolume(Constant.VOLUME_MID, volumeMid, "mid");
                }
            }
        });

        volumeLow.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    volumeHigh.setEnabled(true);
                    volumeHigh.setOn(false);

                    volumeMid.setEnabled(true);
                    volumeMid.setOn(false);

                    setVolume(Constant.VOLUME_LOW, volumeLow, "low");
                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * Takes a View so it can serve as a click handler; it closes the screen.
     */
    public void colseGravityInduction(View view) {
        finish();
    }


    /**
     * Turns on the switch that matches the tapped view's id; any other id is ignored.
     */
    public void gravityButton(View view) {
        switch (view.getId()) {
            case R.id.volume_gao:
                volumeHigh.setOn(true);
                break;
            case R.id.volume_zhong:
                volumeMid.setOn(true);
                break;
            case R.id.volume_di:
                volumeLow.setOn(true);
                break;
        }
    }


    /**
     * 发送设置请求，将返回的XML数据转换成JSON格式，成功后保存设置值到手机存储中
     *
     * @param url         地址
     * @param switchView  开关
     * @param volume 保存的音量值
     */
    private void setVolume(String url, final ShSwitchView switchView, final String volume) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject object = XmlToJson.convertXml2Json(response);
                try {

                    // A missing Function or Status lands in the JSONException catch, which tells
                    // the user and rolls back the switch as a failure does. Nothing is saved.
                    int flag = object.getJSONObject("Function").getInt("Status");
                    // On status 0 the level is saved at once, but the switch is disabled only when
                    // the user taps the dialog button, so until then it can still be toggled.
                    if (flag == 0) {//0是成功的

                        //SharedPreferences存储音量设置值
                        PreferenceUtil.commitString("volume", volume);

                        final NormalDialog dialog = new NormalDialog(SetVolume.this);
                        dialog.title(getString(R.string.volume));
                        dialog.content(getString(R.string.shezhichenggon))
                                .btnNum(1)
                                .cornerRadius(5)
                                .contentGravity(Gravity.CENTER)
                                .btnTextSize(15.5f, 15.5f)
                                .widthScale(0.85f)
                                .btnText(getString(R.string.queding))
                                .show();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setOnBtnClickL(new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                switchView.setEnabled(false);
                            }
                        });
                    } else {
                        // Any non-zero status is a failure. Nothing is saved, and the dialog
                        // button re-enables the switch and turns it off, which leaves no level
                        // switch on.
                        final NormalDialog dialog = new NormalDialog(SetVolume.this);
                        dialog.title(getString(R.string.volume));
                        dialog.content(getString(R.string.shezhishibai))
                                .btnNum(1)
                                .cornerRadius(5)
                                .contentGravity(Gravity.CENTER)
                                .btnTextSize(15.5f, 15.5f)
                                .widthScale(0.85f)
                                .btnText(getString(R.string.queding))
                                .show();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setOnBtnClickL(new OnBtnClickL() {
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
                    Toast.makeText(SetVolume.this, R.string.shezhishibai, Toast.LENGTH_SHORT).show();
                    switchView.setEnabled(true);
                    switchView.setOn(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error gets the same rollback as a failed status, shown with a
                // connection-failure toast instead of a dialog.
                Toast.makeText(SetVolume.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                switchView.setEnabled(true);
                switchView.setOn(false);
            }
        });
        // Added to the shared application queue; the listeners run later, after this method has
        // returned.
        VLCApplication.queue.add(stringRequest);
    }
}
