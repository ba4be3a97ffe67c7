/*
 * Lets the user pick one of five mutually exclusive switch settings, sends the chosen one over
 * HTTP, and moves the phone's Wi-Fi between two saved networks around a Home-key press. init
 * records the saved and current SSIDs and registers the Home-key receiver. It then marks the
 * current setting either from preferences or from a device query, depending on
 * VLCApplication.getWifiSsid(). Turning a switch on clears the other four and calls setSubsection,
 * whose reply drives a success or failure dialog. homeFlag is shared state: the receiver clears it
 * on Home, onResume reconnects and sets it back, and getNetworkId reads it to pick which SSID to
 * search for.
 */
package com.example.administrator.dazhi_dvr.module.subsection.ui;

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

public class VideoSubsection extends BaseActivity {
    private BroadcastReceiver homePressReceiver;
    private ProgressDialog progressDialog;
    /**
     * Gates the result dialogs: while false, the next success or failure reply shows no dialog and
     * only sets it to true. init sets it to true when the setting comes from preferences, so in
     * that mode every reply shows a dialog.
     */
    private boolean flag = false;
    /**
     * SSID saved under "last_wifi", or the literal text "null" when absent, so it is never a null
     * reference; getNetworkId searches for it while homeFlag is still true.
     */
    private String homeWifi;
    /**
     * SSID of the connection when init ran; getNetworkId searches for it once homeFlag is false,
     * or always when VLCApplication.isNull is "null".
     */
    private String appWifi;
    /**
     * Written by getNetworkId on every call: the SSID chosen for the configured-network search.
     */
    private String lastWifi;
    /**
     * True until a Home press is handled; false tells onResume to reconnect. It starts true so the
     * first onResume does nothing.
     */
    private boolean homeFlag = true;

    /**
     * The five switches form one choice; each maps to a name stored in preferences and to a value
     * from 0 to 4 in the device reply.
     */
    private ShSwitchView one;
    private ShSwitchView two;
    private ShSwitchView three;
    private ShSwitchView five;
    private ShSwitchView ten;
    /**
     * Name of the switch to mark from preferences, such as "one" or "ten"; defaults to "three".
     */
    private String subsection;


    @Override
    protected int setViewId() {
        return R.layout.subsection;
    }

    @Override
    protected void findView() {
        one = findViewById(R.id.one);
        two = findViewById(R.id.two);
        three = findViewById(R.id.three);
        five = findViewById(R.id.five);
        ten = findViewById(R.id.ten);

    }

    @Override
    protected void init() {
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();
        // 注册短按home键返回保存状态的广播接受者
        initBroadcast();
        // Mode 1 restores the choice from local preferences, and mode 2 asks the device at a fixed
        // address for its current value. Any other mode leaves every switch off and flag false.
        if (VLCApplication.getWifiSsid() == 1) {
            subsection = PreferenceUtil.getString("subsection", "three");
            initTimeSubsection();
            flag = true;
        } else if (VLCApplication.getWifiSsid() == 2) {
            String v3Path = "http://192.168.1.254/?custom=1&cmd=3033";
            StringRequest stringrequest = new StringRequest(Request.Method.GET, v3Path, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // The reply is XML; it is converted to JSON and Function.Value is read, with 0
                    // to 4 mapping in order to one, two, three, five and ten. Any other number
                    // turns no switch on.
                    JSONObject json = XmlToJson.convertXml2Json(s);
                    try {
                        JSONObject jsonObject = json.getJSONObject("Function");
                        int value = jsonObject.getInt("Value");
                        switch (value) {
                            case 0:
                                one.setOn(true);
                                one.setEnabled(false);
                                break;
                            case 1:
                                two.setOn(true);
                                two.setEnabled(false);
                                break;
                            case 2:
                                three.setOn(true);
                                three.setEnabled(false);
                                break;
                            case 3:
                                five.setOn(true);
                                five.setEnabled(false);
                                break;
                            case 4:
                                ten.setOn(true);
                                ten.setEnabled(false);
                                break;
                        }
                    } catch (JSONException e) {
                        // An unreadable reply is told like a failed request; no switch is on.
                        e.printStackTrace();
                        Toast.makeText(VideoSubsection.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On a network error the toast is the only feedback, and every switch stays
                    // off.
                    Toast.makeText(VideoSubsection.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                }
            });
            // The request goes on the shared Volley queue, which delivers both callbacks on the
            // main thread, so they can touch the switches directly.
            VLCApplication.queue.add(stringrequest);
        }

    }

    /**
     * 注册短按home键返回保存状态的广播接受者
     */
    private void initBroadcast() {
        // ACTION_CLOSE_SYSTEM_DIALOGS is sent for several reasons, so only the "homekey" reason is
        // acted on.
        homePressReceiver = new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        // 短按Home键
                        if (homeFlag) {
                            // homeFlag is still true here, so getNetworkId searches for homeWifi
                            // and Home switches the phone back to the saved network, or turns
                            // Wi-Fi off when isNull is "null". Clearing homeFlag afterwards makes
                            // repeat presses do nothing until onResume sets it again.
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
        };
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered on each init and removed only in onDestroy.
        registerReceiver(homePressReceiver, homeFilter);
    }

    /**
     * 判断WiFi是否连接
     */
    private boolean isWifiConnected() {
        ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWiFiNetworkInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Reads the connected state of the Wi-Fi NetworkInfo; the onResume timers poll this until
        // it turns true.
        return mWiFiNetworkInfo.isConnected();

    }

    /**
     * 获取networkId
     */
    private int getNetworkId() {
        // Stays -1 when the configured list is null or empty, or when no entry matches.
        int networkId = -1;
        // Example: with isNull not "null", homeFlag true selects homeWifi (the Home-press path)
        // and homeFlag false selects appWifi (the onResume path). With isNull "null", appWifi is
        // always used.
        if (VLCApplication.isNull.equals("null")) {
            lastWifi = appWifi;
        } else {
            if (homeFlag) {
                lastWifi = homeWifi;
            } else {
                lastWifi = appWifi;
            }
        }

        List<WifiConfiguration> wifiConfiguredNetworks = VLCApplication.wifiManager.getConfiguredNetworks();
        if (wifiConfiguredNetworks != null && wifiConfiguredNetworks.size() != 0) {
            for (int i = 0; i < wifiConfiguredNetworks.size(); i++) {
                WifiConfiguration wifiConfiguration = wifiConfiguredNetworks.get(i);
                // Matches by substring, so a configured SSID stored with quotes, such as
                // "\"Cam\"", still contains "Cam"; the first match in list order wins.
                if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.contains(lastWifi)) {
                    networkId = wifiConfiguration.networkId;
                    break;
                }
            }
        }
        return networkId;
    }

    /**
     * 显示等待框
     */
    private void showProgressDialog() {
        // Creates a fresh dialog on each call and keeps only the newest in progressDialog, which
        // the onResume paths dismiss; touches outside it do not close it.
        progressDialog = new ProgressDialog(VideoSubsection.this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a handled Home press. If Wi-Fi is on, it reconnects to appWifi at once;
        // if it is off, it turns Wi-Fi on first.
        if (!homeFlag) {
            if (VLCApplication.wifiManager.isWifiEnabled()) {
                showProgressDialog();
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();
                // When not yet connected, a timer checks every 500 ms starting at once, then
                // closes the dialog and stops itself on the first connected reading; there is no
                // time limit.
                if (!isWifiConnected()) {
                    final Timer timer = newTimer();
                    timer.schedule(new TimerTask() {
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
                // Set back right after the lookup above, so the next Home press is handled again.
                homeFlag = true;
            } else {
                showProgressDialog();
                VLCApplication.wifiManager.setWifiEnabled(true);
                final Timer connectWifi = newTimer();
                // Waits 5 s after setWifiEnabled(true) before enabling the network, because the
                // radio comes up asynchronously. homeFlag is set back only after this lookup.
                connectWifi.schedule(new TimerTask() {
                    public void run() {
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                        homeFlag = true; // only after getNetworkId() above, so that it took appWifi
                        VLCApplication.wifiManager.saveConfiguration();
                        if (!isWifiConnected()) {
                            final Timer timer = newTimer();
                            timer.schedule(new TimerTask() {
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
                        // Ends the one-shot timer's thread after its single run.
                        connectWifi.cancel();
                    }
                }, 5 * 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // 短按home键 取消注册 广播接受者
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    /**
     * Turns on and disables the switch named by subsection, so the current choice can't be turned
     * off by hand. An unrecognised name leaves all five off.
     */
    private void initTimeSubsection() {
        switch (subsection) {
            case "one":
                one.setOn(true);
                one.setEnabled(false);
                break;
            case "two":
                two.setOn(true);
                two.setEnabled(false);
                break;
            case "three":
                three.setOn(true);
                three.setEnabled(false);
                break;
            case "five":
                five.setOn(true);
                five.setEnabled(false);
                break;
            case "ten":
                ten.setOn(true);
                ten.setEnabled(false);
                break;
        }
    }

    @Override
    protected void initEvents() {
        // All five listeners follow one pattern: when turned on, a switch re-enables and turns off
        // the other four, then sends its own URL through setSubsection. Turning a switch off does
        // nothing, so the switches stay exclusive only through these on-events.
        one.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    two.setEnabled(true);
                    two.setOn(false);
                    three.setEnabled(true);
                    three.setOn(false);
                    five.setEnabled(true);
                    five.setOn(false);
                    ten.setEnabled(true);
                    ten.setOn(false);
                    // The other switches are cleared before the reply arrives, so if the device
                    // refuses or the request fails, no switch stays on.
                    setSubsection(Constant.SUBSECTION_1, one, "one");
                }
            }
        });
        two.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    one.setEnabled(true);
                    one.setOn(false);
                    three.setEnabled(true);
                    three.setOn(false);
                    five.setEnabled(true);
                    five.setOn(false);
                    ten.setEnabled(true);
                    ten.setOn(false);
                    setSubsection(Constant.SUBSECTION_2, two, "two");
                }
            }
        });
        three.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    one.setEnabled(true);
                    one.setOn(false);
                    two.setEnabled(true);
                    two.setOn(false);
                    five.setEnabled(true);
                    five.setOn(false);
                    ten.setEnabled(true);
                    ten.setOn(false);
                    setSubsection(Constant.SUBSECTION_3, three, "three");
                }
            }
        });
        five.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    one.setEnabled(true);
                    one.setOn(false);
                    two.setEnabled(true);
                    two.setOn(false);
                    three.setEnabled(true);
                    three.setOn(false);
                    ten.setEnabled(true);
                    ten.setOn(false);
                    setSubsection(Constant.SUBSECTION_5, five, "five");
                }
            }
        });
        ten.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    one.setEnabled(true);
                    one.setOn(false);
                    two.setEnabled(true);
                    two.setOn(false);
                    three.setEnabled(true);
                    three.setOn(false);
                    five.setEnabled(true);
                    five.setOn(false);
                    setSubsection(Constant.SUBSECTION_10, ten, "ten");
                }
            }
        });
    }

    /**
     * Sends the GET and reads Function.Status from the XML reply. Status 0 stores the name under
     * "subsection" and calls successDialog; any other status, or an unparsable reply, calls
     * failDialog. The preference is written only on success, so mode 1 restores the last accepted
     * choice.
     */
    private void setSubsection(String url, final ShSwitchView switchView, final String subsection) {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                JSONObject json = XmlToJson.convertXml2Json(s);
                try {
                    JSONObject jsonObject = json.getJSONObject("Function");
                    int status = jsonObject.getInt("Status");
                    if (status == 0) {
                        PreferenceUtil.commitString("subsection", subsection);
                        successDialog(switchView);
                    } else {
                        failDialog(switchView);
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is handled as a refused setting.
                    e.printStackTrace();
                    failDialog(switchView);
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(VideoSubsection.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                // A network error skips the flag check and releases the switch and turns it off at
                // once.
                switchView.setEnabled(true);
                switchView.setOn(false);
            }
        });
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * With flag set, it shows a one-button dialog, and only that button press re-enables the
     * switch and turns it off, so until then the switch stays on. With flag clear, nothing is
     * shown, the switch is left as it is, and only flag is set.
     */
    private void failDialog(final ShSwitchView switchView) {
        if (flag) {
            final NormalDialog dialog = new NormalDialog(VideoSubsection.this);
            dialog.title(getString(R.string.shipingfenduantishi));
            dialog.content(getString(R.string.shezhishibai))
                    .btnNum(1)
                    .cornerRadius(5)
                    .contentGravity(Gravity.CENTER)
                    .btnTextSize(15.5f, 15.5f)
                    .widthScale(0.85f)
                    .btnText(getString(R.string.queding)
                    ).show();
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            switchView.setEnabled(true);
                            switchView.setOn(false);
                        }
                    }
            );
        } else {
            flag = true;
        }
    }

    /**
     * Mirrors failDialog, but the button press disables the switch, locking it on as the current
     * choice until another switch is turned on.
     */
    private void successDialog(final ShSwitchView switchView) {
        if (flag) {
            final NormalDialog dialog = new NormalDialog(VideoSubsection.this);
            dialog.title(getString(R.string.shipingfenduantishi));
            dialog.content(getString(R.string.shezhichenggon))
                    .btnNum(1)
                    .cornerRadius(5)
                    .contentGravity(Gravity.CENTER)
                    .btnTextSize(15.5f, 15.5f)
                    .widthScale(0.85f)
                    .btnText(getString(R.string.queding)
                    ).show();
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            switchView.setEnabled(false);
                        }
                    }
            );
        } else {
            flag = true;
        }
    }

    @Override
    protected void loadData() {

    }

    /**
     * Ends the activity; onDestroy then unregisters the Home-key receiver.
     */
    public void colseSubsection(View view) {
        this.finish();
    }

    /**
     * Maps each button id to its switch and turns that switch on, the same call init uses to show
     * the current choice.
     */
    public void subsectionButton(View view) {
        switch (view.getId()) {
            case R.id.bt_one:
                one.setOn(true);
                break;
            case R.id.bt_two:
                two.setOn(true);
                break;
            case R.id.bt_three:
                three.setOn(true);
                break;
            case R.id.Bt_five:
                five.setOn(true);
                break;
            case R.id.bt_ten:
                ten.setOn(true);
                break;
        }
    }
}
