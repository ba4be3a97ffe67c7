/*
 * Settings screen for a device reached over the phone's Wi-Fi: switches for ADAS and parking
 * monitoring, a version dialog, restoring defaults, formatting the card and opening volume
 * settings. Each device action is a Volley GET to a URL from Constant, added to
 * VLCApplication.queue; the XML reply is converted by XmlToJson and judged by Function.Status, or
 * Function.Value for the card check, with 0 handled as success. Switch states are kept in
 * PreferenceUtil under "adas" and "parking_monitoring" and read back in init. A home-key receiver
 * and onResume share homeFlag and the SSIDs captured in init to move the phone off this network
 * when the user leaves and back onto it on return.
 */
package com.example.administrator.dazhi_dvr.module.set.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.MainActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class QiTaSet extends BaseActivity {
    /**
     * A user toggle on either switch sends an on or off request through setVideoTape; the starting
     * position is read from preferences in init.
     */
    private ShSwitchView adas;
    private ShSwitchView parkingMonitoring;
    /**
     * These rows and their divider views are hidden together in init when
     * VLCApplication.getWifiSsid() returns 1.
     */
    private RelativeLayout showAdas;
    private RelativeLayout showMonitoring;
    private Button showVolume;
    private View volumeView;
    private View monitoringView;
    private View adasView;

    /**
     * homeWifi is the value stored under "last_wifi", or the string "null" if that key is absent;
     * appWifi is the SSID connected when init ran; getNetworkId copies one of them into lastWifi
     * before searching the configured networks.
     */
    private String homeWifi, appWifi, lastWifi;

    /**
     * Replaced by each showProgressDialog call and dismissed from onResume once isWifiConnected
     * reports true.
     */
    private ProgressDialog progressDialog;

    /**
     * True until the home-key receiver switches networks, then false until onResume reconnects; it
     * also steers getNetworkId between homeWifi and appWifi, and stops repeated home presses from
     * switching again before a return.
     */
    private boolean homeFlag = true;

    /**
     * Assigned only when a confirm button is pressed; each press replaces the previous request
     * reference.
     */
    private StringRequest defaultSET, formatCard;

    /**
     * Filled in init and passed as the button labels of the two-button dialogs in defaultSet and
     * confirmFormatCard.
     */
    private String[] mStringBts;

    /**
     * Filled by banBenXinXi from the package manager and read when the device's version reply
     * arrives.
     */
    private PackageInfo packageInfo;

    /**
     * Captured in init so defaultSet can change the locale through updateConfiguration without
     * looking them up again.
     */
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;

    /**
     * Registered in initBroadcast and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver homePressReceiver;

    @Override
    protected int setViewId() {
        return R.layout.qita_set;
    }

    @Override
    protected void findView() {
        adas = findViewById(R.id.adas);
        parkingMonitoring = findViewById(R.id.parking_monitoring);
        showAdas = findViewById(R.id.show_adas);
        showMonitoring = findViewById(R.id.show_monitoring);
        showVolume = findViewById(R.id.show_volume);
        volumeView = findViewById(R.id.volume_view);
        monitoringView = findViewById(R.id.monitoring_view);
        adasView = findViewById(R.id.adas_view);
    }

    @Override
    protected void init() {
        // Only the rows are hidden; the switches below are still initialised and wired in
        // initEvents.
        if (VLCApplication.getWifiSsid() == 1) {
            showAdas.setVisibility(View.GONE);
            showMonitoring.setVisibility(View.GONE);
            showVolume.setVisibility(View.GONE);
            volumeView.setVisibility(View.GONE);
            monitoringView.setVisibility(View.GONE);
            adasView.setVisibility(View.GONE);
        }
        /**
         * 回到桌面后再次回到app自动获取手机的wifi
         */
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        // getSSID normally returns the name wrapped in double quotes, the same form as
        // WifiConfiguration.SSID, which is what lets getNetworkId find it with contains.
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();

        // Any stored value other than "off" turns the switch on; a missing key defaults to "off",
        // so the switch starts off.
        if (PreferenceUtil.getString("adas", "off").equals("off")) {
            adas.setOn(false);
        } else {
            adas.setOn(true);
        }
        if (PreferenceUtil.getString("parking_monitoring", "off").equals("off")) {
            parkingMonitoring.setOn(false);
        } else {
            parkingMonitoring.setOn(true);
        }

        // The order must stay confirm then cancel. NormalDialog maps the first OnBtnClickL to the
        // first button text, and defaultSet and confirmFormatCard pass their confirm listener first.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);

        resources = this.getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        /**
         * 注册广播监听home键，按home键后进入无网络状态。
         */
        initBroadcast();
    }

    /**
     * Only ACTION_CLOSE_SYSTEM_DIALOGS intents whose "reason" extra is "homekey" are acted on;
     * other reasons and a missing extra are ignored.
     */
    private void initBroadcast() {
        homePressReceiver = new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        // Only the first home press switches networks; later presses find homeFlag
                        // false and do nothing until onResume sets it back to true.
                        if (homeFlag) {
                            // If VLCApplication.isNull is the string "null", Wi-Fi is turned off
                            // altogether; otherwise getNetworkId, called while homeFlag is still
                            // true, looks up homeWifi and the phone is pointed at that network.
                            if (VLCApplication.isNull.equals("null")) {
                                VLCApplication.wifiManager.setWifiEnabled(false);
                            } else {
                                // Passing true to enableNetwork disables the other configured
                                // networks so this one is chosen; saveConfiguration then persists
                                // that change.
                                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                                VLCApplication.wifiManager.saveConfiguration();
                            }
                            // Cleared only after the network call above, because getNetworkId must
                            // still see true to pick homeWifi.
                            homeFlag = false;
                        }
                    }
                }
            }
        };
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver, homeFilter);
    }

    /**
     * Polled by onResume's timers to decide when the progress dialog can be dismissed.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();

    }

    /**
     * Returns the networkId of the first configured network whose SSID contains lastWifi, or -1
     * when the list is null or empty or nothing matches. With isNull equal to "null" it always
     * looks for appWifi; otherwise homeWifi while homeFlag is true and appWifi once the home key
     * has cleared it. Because contains matches substrings, lastWifi "\"CamA\"" also matches a
     * "\"CamA2\"" entry if that one comes first in the list.
     */
    private int getNetworkId() {
        int networkId = -1;

        if (VLCApplication.isNull.equals("null")) {
            lastWifi = appWifi;
        } else if (homeFlag) {
            lastWifi = homeWifi;
        } else {
            lastWifi = appWifi;
        }

        List<WifiConfiguration> wifiConfigurationList = VLCApplication.wifiManager.getConfiguredNetworks();

        if (wifiConfigurationList == null || wifiConfigurationList.size() == 0) {
            return networkId;
        } else {
            for (int i = 0; i < wifiConfigurationList.size(); i++) {
                WifiConfiguration wifiConfiguration = wifiConfigurationList.get(i);
                // Entries with no SSID are skipped instead of failing the contains call.
                if (wifiConfiguration.SSID == null) {
                    continue;
                } else if (wifiConfiguration.SSID.contains(lastWifi)) {
                    networkId = wifiConfiguration.networkId;
                    break;
                }
            }
            return networkId;
        }
    }

    /**
     * Touches outside do not close the dialog, so it stays up until the polling code dismisses it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Runs the return half of the home-key switch, only when homeFlag is false: it reconnects to
     * appWifi and keeps a progress dialog up until isWifiConnected reports true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!homeFlag) {
            // Wi-Fi is still on, so the receiver only changed networks; homeFlag is still false
            // here, so getNetworkId returns appWifi's id.
            if (VLCApplication.wifiManager.isWifiEnabled()) {
                showProgressDialog();
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();

                // Polls every 500 ms starting at once; the first check that finds Wi-Fi connected
                // dismisses the dialog and cancels its own timer.
                if (!isWifiConnected()) {
                    Timer timer = newTimer();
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

                // Set back only after getNetworkId has run above, so the next home press acts
                // again.
                homeFlag = true;
            } else {
                // Wi-Fi was turned off by the receiver: it is switched back on, and the connect
                // attempt runs once, 5000 ms later, giving the adapter time to come up before
                // enableNetwork is called.
                showProgressDialog();

                VLCApplication.wifiManager.setWifiEnabled(true);
                // schedule with only a delay runs the task a single time; the cancel at the end of
                // the task ends this timer.
                Timer connectWifi = newTimer();
                connectWifi.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // homeFlag is still false at this point, so getNetworkId looks up appWifi.
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                        homeFlag = true; // only after getNetworkId() above, so that it took appWifi
                        VLCApplication.wifiManager.saveConfiguration();

                        if (!isWifiConnected()) {
                            Timer timer = newTimer();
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
        // Without this the registration from initBroadcast would outlive the activity.
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        // Both switches share one request and dialog flow and differ only in URLs, dialog title
        // and preference key.
        setVideoTape(Constant.ADAS_ON, Constant.ADAS_OFF, "ADAS", adas, "adas");
        setVideoTape(Constant.PARKINGMONITORING_ON, Constant.PARKINGMONITORING_OFF, getString(R.string.parking_monitoring), parkingMonitoring, "parking_monitoring");
    }

    /**
     * Wires shSwitchView so each toggle sends the on or off URL. Status 0 stores "on" or "off"
     * under key and shows a success dialog; any other status shows a failure dialog whose button
     * turns the switch back. A network error only shows a toast, leaving the switch and the stored
     * value unchanged.
     */
    private void setVideoTape(final String on, final String off, final String title, final ShSwitchView shSwitchView, final String key) {
        shSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    StringRequest stringrequest = new StringRequest(Request.Method.GET, on, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A reply without Function.Status raises JSONException, which is only
                            // logged, so no dialog appears and the switch keeps its new position.
                            JSONObject object = XmlToJson.convertXml2Json(response);
                            try {
                                int status = object.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    // Stored only after the device confirms, so the next init
                                    // restores the confirmed state.
                                    PreferenceUtil.commitString(key, "on");
                                    final NormalDialog dialog = new NormalDialog(QiTaSet.this);
                                    dialog.title(title);
                                    dialog.content(getString(R.string.shezhichenggon))
                                            .btnNum(1).cornerRadius(5)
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
                                        }
                                    });
                                } else {
                                    final NormalDialog dialog = new NormalDialog(QiTaSet.this);
                                    dialog.title(title);
                                    dialog.content(getString(R.string.shezhishibai))
                                            .btnNum(1).cornerRadius(5)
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
                                            // The device refused, so the switch is put back off to
                                            // match it.
                                            shSwitchView.setOn(false);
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
                            Toast.makeText(QiTaSet.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Volley delivers the callbacks on the main thread, so they can show dialogs
                    // and toasts; until then the switch already shows the requested state.
                    VLCApplication.queue.add(stringrequest);
                } else {
                    StringRequest stringrequest = new StringRequest(Request.Method.GET, off, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject object = XmlToJson.convertXml2Json(response);
                            try {
                                int status = object.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    // Written only on Status 0, the same rule as the on branch
                                    // above.
                                    PreferenceUtil.commitString(key, "off");
                                    final NormalDialog dialog = new NormalDialog(QiTaSet.this);
                                    dialog.title(title);
                                    dialog.content(getString(R.string.shezhichenggon))
                                            .btnNum(1).cornerRadius(5)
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
                                        }
                                    });
                                } else {
                                    final NormalDialog dialog = new NormalDialog(QiTaSet.this);
                                    dialog.title(title);
                                    dialog.content(getString(R.string.shezhishibai))
                                            .btnNum(1).cornerRadius(5)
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
                                            // The device refused, so the switch is put back on to
                                            // match it.
                                            shSwitchView.setOn(true);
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
                            Toast.makeText(QiTaSet.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                        }
                    });
                    VLCApplication.queue.add(stringrequest);
                }
            }
        });
    }

    /**
     * Nothing is loaded up front; every device request starts from a user action.
     */
    @Override
    protected void loadData() {

    }

    /**
     * 关闭当前活动
     */
    public void colseQiTaSet(View view) {
        // Finishing leads to onDestroy, which unregisters the home-key receiver.
        finish();
    }

    /**
     * 版本信息
     */
    public void banBenXinXi(View view) {
        // Reads this app's version locally, then asks the device for its version via
        // Constant.BAN_BEN; the two are shown together only when Status is 0.
        PackageManager pm = this.getPackageManager();
        try {
            // Flags 0 return the basic package info, which is enough for versionName.
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.BAN_BEN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject object = XmlToJson.convertXml2Json(response);
                try {

                    JSONObject function = object.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        final NormalDialog dialog = new NormalDialog(QiTaSet.this);
                        // The device version comes from Function.String and the app version from
                        // packageInfo.versionName, separated by a blank line.
                        dialog.content(
                                getString(R.string.jiluyibanben) + function.getString("String") + "\n\n" +
                                getString(R.string.appbanben) + packageInfo.versionName
                        )
                                .btnNum(1)
                                .isTitleShow(false)
                                .cornerRadius(5)
                                .contentGravity(Gravity.CENTER)
                                .btnTextSize(15.5f, 15.5f)
                                .widthScale(0.85f)
                                .btnText(getString(R.string.zhidaole))
                                .show();
                    } else {
                        // A nonzero Status shows the no-version toast instead of the dialog.
                        Toast.makeText(QiTaSet.this, R.string.nobanben, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(QiTaSet.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * 恢复默认设置
     */
    public void defaultSet(View view) {
        // Nothing is sent until the user confirms; cancel only closes the dialog.
        final NormalDialog dialog = new NormalDialog(QiTaSet.this);
        dialog.isTitleShow(false)
                .cornerRadius(5)
                .content(getString(R.string.ismoren))
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnBtnClickL(
                new OnBtnClickL() {//确定
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        defaultSET = new StringRequest(Request.Method.GET, Constant.DEFAULT_SET, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                JSONObject object = XmlToJson.convertXml2Json(response);
                                try {
                                    int status = object.getJSONObject("Function").getInt("Status");
                                    if (status == 0) {
                                        // removeAll clears every stored preference, so "adas" and
                                        // "parking_monitoring" read as "off" on the next init, and
                                        // the switches are turned off now to match.
                                        PreferenceUtil.removeAll();
                                        adas.setOn(false);
                                        parkingMonitoring.setOn(false);
                                        // The locale is forced to simplified Chinese on the
                                        // resources cached in init, so strings resolved after this
                                        // use that language.
                                        config.locale = Locale.SIMPLIFIED_CHINESE;
                                        resources.updateConfiguration(config, dm);
                                        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already
                                        // in the task, the activities above it, this one included,
                                        // are finished and MainActivity is brought to the front.
                                        Intent intent = new Intent(QiTaSet.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        Toast.makeText(QiTaSet.this, R.string.morenchenggon, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(QiTaSet.this, R.string.morencuowu, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(QiTaSet.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                            }
                        });
                        VLCApplication.queue.add(defaultSET);
                    }
                },
                new OnBtnClickL() {//取消
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 格式化
     */
    public void formatCard(View view) {
        // Checks the card before offering to format: Function.Value of 1 opens the confirmation,
        // any other value shows the no-card toast, and a JSONException is only logged.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.CARD_STATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject object = XmlToJson.convertXml2Json(response);
                try {
                    JSONObject function = object.getJSONObject("Function");
                    int value = function.getInt("Value");
                    if (value == 1) {
                        confirmFormatCard();//存在卡
                    } else {
                        Toast.makeText(QiTaSet.this, R.string.nocard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(QiTaSet.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * 确认后格式化储存卡
     */
    private void confirmFormatCard() {
        // Same confirm and cancel layout as defaultSet; only confirm sends Constant.FORMAT_CARD,
        // whose reply is reported as a toast.
        final NormalDialog dialog = new NormalDialog(QiTaSet.this);
        dialog.isTitleShow(false)
                .cornerRadius(5)
                .content(getString(R.string.isformatcard))
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnBtnClickL(
                new OnBtnClickL() {//确定
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        // This field is a separate member from the formatCard(View) method despite
                        // the shared name.
                        formatCard = new StringRequest(Request.Method.GET, Constant.FORMAT_CARD, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                JSONObject object = XmlToJson.convertXml2Json(response);
                                try {
                                    JSONObject function = object.getJSONObject("Function");
                                    int status = function.getInt("Status");
                                    // Status 0 gives the success toast; any other status gives the
                                    // failure toast.
                                    if (status == 0) {
                                        Toast.makeText(QiTaSet.this, R.string.geshihuachenggon, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(QiTaSet.this, R.string.geshihuacuowu, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(QiTaSet.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                            }
                        });
                        VLCApplication.queue.add(formatCard);
                    }
                },
                new OnBtnClickL() {//取消
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
    }


    /**
     * 音量调节
     */
    public void setVolume(View view) {
        // Returning from SetVolume runs onResume, which does nothing while homeFlag is true.
        Intent intent = new Intent(this, SetVolume.class);
        startActivity(intent);
    }
}
