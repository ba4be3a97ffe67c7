/*
 * Screen for four recording options (HDR, motion detection, audio, date), each shown as a switch
 * whose start state comes from a stored "on"/"off" preference string. Flipping a switch sends a
 * Volley GET to that option's on or off URL. The XML reply is converted to JSON, and
 * Function.Status 0 stores the new value; any other status shows a dialog that flips the switch
 * back. A receiver for the Home key changes the phone's Wi-Fi and clears homeFlag. onResume then
 * reconnects to the SSID captured when the screen opened, polling until connected. getNetworkId
 * reads homeFlag, so where that flag changes relative to its calls decides which SSID is chosen.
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

/**
 * 录像设置界面
 */
public class SetRecording extends BaseActivity {

    private ShSwitchView hdr, motion, audio, date;
    private BroadcastReceiver homePressReceiver;
    /**
     * True until a Home press is handled and again after onResume has reconnected; it lets only
     * the first Home press act, and it steers getNetworkId's choice of SSID.
     */
    private boolean homeFlag = true;
    /**
     * SSID stored under the "last_wifi" preference, or the string "null" when none is stored.
     */
    private String homeWifi;
    /**
     * SSID connected when init ran; onResume reconnects to it.
     */
    private String appWifi;
    /**
     * Scratch value written by getNetworkId just before its search.
     */
    private String lastWifi;
    /**
     * Replaced by a new dialog on each showProgressDialog call; the polling tasks dismiss
     * whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    @Override
    protected int setViewId() {
        return R.layout.set_recording;
    }

    @Override
    protected void findView() {
        hdr = findViewById(R.id.hdr);
        motion = findViewById(R.id.motion);
        audio = findViewById(R.id.audio);
        date = findViewById(R.id.date);
    }

    @Override
    protected void init() {
        // Both SSIDs are captured once here, before any Home press can change the connection.
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();

        // Any stored value other than "off" turns HDR on; HDR and motion default to off when
        // nothing is stored.
        if (PreferenceUtil.getString("hdr", "off").equals("off")) {
            hdr.setOn(false);
        } else {
            hdr.setOn(true);
        }

        if (PreferenceUtil.getString("motion", "off").equals("off")) {
            motion.setOn(false);
        } else {
            motion.setOn(true);
        }

        // Audio and date default to on; any stored value other than "on" turns them off.
        if (PreferenceUtil.getString("audio", "on").equals("on")) {
            audio.setOn(true);
        } else {
            audio.setOn(false);
        }

        if (PreferenceUtil.getString("date", "on").equals("on")) {
            date.setOn(true);
        } else {
            date.setOn(false);
        }

        // The receiver registered here is unregistered in onDestroy.
        initBroadcast();

    }

    private void initBroadcast() {
        homePressReceiver = new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // ACTION_CLOSE_SYSTEM_DIALOGS is sent for several reasons; only a "reason" extra
                // of "homekey" goes on.
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                        /*按下HOME*/
                    if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        if (homeFlag) {
                            // When isNull is "null", Wi-Fi is turned off. Otherwise the phone
                            // joins the network picked by getNetworkId, which takes homeWifi
                            // because homeFlag is still true here.
                            if (VLCApplication.isNull.equals("null")) {
                                VLCApplication.wifiManager.setWifiEnabled(false);
                            } else {
                                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                                VLCApplication.wifiManager.saveConfiguration();
                            }
                            // Cleared after the getNetworkId call above so that call still sees
                            // true; onResume reads the false value to know it must reconnect.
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
     * Reports whether the Wi-Fi network is connected now; the polling tasks in onResume call it
     * repeatedly.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Returns the networkId of the first configured network whose SSID contains lastWifi, or -1 if
     * none match or the list is null or empty. Choice of SSID: isNull "null" gives appWifi;
     * otherwise homeFlag true gives homeWifi (Home-press path) and false gives appWifi (onResume
     * path).
     */
    private int getNetworkId() {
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
        List<WifiConfiguration> wifiConfigurationList = VLCApplication.wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList != null && wifiConfigurationList.size() != 0) {
            for (int i = 0; i < wifiConfigurationList.size(); i++) {
                WifiConfiguration wifiConfiguration = wifiConfigurationList.get(i);
                // A substring test, so the first saved network whose SSID contains lastWifi is
                // taken, even when a longer name only includes it.
                if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.contains(lastWifi)) {
                    networkId = wifiConfiguration.networkId;
                    break;
                }
            }
        }
        return networkId;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        // The dialog is only closed by the polling code once Wi-Fi connects.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a Home press cleared homeFlag; ordinary resumes do nothing extra.
        if (!homeFlag) {
            if (VLCApplication.wifiManager.isWifiEnabled()) {
                showProgressDialog();
                // homeFlag is still false here, so getNetworkId takes appWifi whatever isNull
                // holds.
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();
                if (!isWifiConnected()) {
                    final Timer timer = newTimer();
                    // Checks immediately, then every 500 ms. On connection it dismisses the dialog
                    // and stops its own timer; until then it keeps running.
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
                // Set after the getNetworkId call above so that call still took appWifi; the next
                // Home press will act again.
                homeFlag = true;
            } else {
                // This branch covers Wi-Fi being off, as after the Home path disabled it. Wi-Fi is
                // switched on, then the connect attempt waits 5000 ms in a one-shot task.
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
                        // The one-shot timer has run its only task; cancelling it ends its thread.
                        connectWifi.cancel();
                    }
                }, 5000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initBroadcast; it is called before super.onDestroy.
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        // Each call ties one switch to its on and off URLs, its dialog title, and the preference
        // key that init reads back.
        setVideoTape(Constant.HDR_ON, Constant.HDR_OFF, "HDR", hdr, "hdr");

        setVideoTape(Constant.MOTION_ON, Constant.MOTION_OFF, getString(R.string.yidongzhence), motion, "motion");

        setVideoTape(Constant.AUDIO_ON, Constant.AUDIO_OFF, getString(R.string.luxiangyinpin), audio, "audio");

        setVideoTape(Constant.DATE_ON, Constant.DATE_OFF, getString(R.string.riqijilu), date, "date");

    }

    /**
     * Installs a listener on the switch. Each change sends one GET to the on or off URL, and the
     * reply decides whether the new state is stored or the switch is flipped back. Nothing is
     * stored until the device answers.
     */
    private void setVideoTape(final String on, final String off, final String title,
                              final ShSwitchView shSwitchView, final String key) {
        shSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                // isOn is the state the user just chose, so it selects which URL to request.
                if (isOn) {
                    StringRequest stringrequest = new StringRequest(Request.Method.GET, on,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The reply must contain a "Function" object holding an
                                    // integer "Status". If either is missing, a JSONException is
                                    // caught and printed, and the switch and preference stay as
                                    // they are.
                                    JSONObject object = XmlToJson.convertXml2Json(response);
                                    try {
                                        int status = object.getJSONObject("Function").getInt("Status");
                                        if (status == 0) {
                                            // Only a Status of 0 stores "on", so the next init
                                            // restores the last state the device accepted.
                                            PreferenceUtil.commitString(key, "on");
                                            final NormalDialog dialog = new NormalDialog(SetRecording.this);
                                            dialog.title(title);
                                            dialog.content(getString(R.string.shezhichenggon))
                                                    .btnNum(1)
                                                    .cornerRadius(5)
                                                    .contentGravity(Gravity.CENTER)
                                                    .btnTextSize(15.5f, 15.5f)
                                                    .widthScale(0.85f)
                                                    .btnText(getString(R.string.queding))
                                                    .show();
                                            // The dialog can't be closed by touching outside it,
                                            // so it is dismissed only through its button.
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.setOnBtnClickL(new OnBtnClickL() {
                                                @Override
                                                public void onBtnClick() {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else {
                                            final NormalDialog dialog = new NormalDialog(SetRecording.this);
                                            dialog.title(title);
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
                                                    // For a non-zero Status, closing the dialog puts the
                                                    // switch back to off to match the stored state.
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
                            // On a network error only a toast is shown; the switch keeps the new
                            // position while the preference keeps the old value.
                            Toast.makeText(SetRecording.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Requests go through the shared queue held by VLCApplication; the response
                    // listeners then update this screen.
                    VLCApplication.queue.add(stringrequest);
                } else {
                    StringRequest stringrequest = new StringRequest(Request.Method.GET, off,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject object = XmlToJson.convertXml2Json(response);
                                    try {
                                        int status = object.getJSONObject("Function").getInt("Status");
                                        if (status == 0) {
                                            // Mirrors the on branch: only a Status of 0 stores
                                            // "off".
                                            PreferenceUtil.commitString(key, "off");
                                            final NormalDialog dialog = new NormalDialog(SetRecording.this);
                                            dialog.title(title);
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
                                                }
                                            });
                                        } else {
                                            final NormalDialog dialog = new NormalDialog(SetRecording.this);
                                            dialog.title(title);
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
                                                    // For a non-zero Status in the off branch, closing
                                                    // the dialog turns the switch back on.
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
                            // As in the on branch, a failed request leaves the switch moved but
                            // the stored value unchanged.
                            Toast.makeText(SetRecording.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Queued the same way as the on request.
                    VLCApplication.queue.add(stringrequest);
                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * Takes a View, the form a click handler needs; it finishes this screen.
     */
    public void colseSetRecording(View view) {
        finish();
    }

    /**
     * Opens SetGravityInduction on top of this screen, which stays on the back stack.
     */
    public void setGravity(View view) {
        Intent intent = new Intent(this, SetGravityInduction.class);
        startActivity(intent);
    }
}
