/*
 * Drives the main screen of a Wi-Fi video recorder reached over HTTP, where each action button
 * first asks the recorder for its recording state. That state decides whether the target screen
 * opens at once or a confirm dialog first offers to stop (or start) recording. isOnRecording posts
 * one of a caller-chosen pair of codes to checkHandler. Confirmed dialogs start recording, sync
 * the clock, or call stopVideo, whose result goes to stopHandler. Every request goes through the
 * shared Volley queue and its XML reply is turned into JSON with a Function object. The screen
 * also moves the phone between the recorder's Wi-Fi and the saved home network on Home, on resume
 * and on double Back.
 */
package com.example.administrator.dazhi_dvr;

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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.language.ui.SetLanguage;
import com.example.administrator.dazhi_dvr.module.phone.ui.MyPhone;
import com.example.administrator.dazhi_dvr.module.quality.ui.VideoQuality;
import com.example.administrator.dazhi_dvr.module.recording.ui.VideoPlayer;
import com.example.administrator.dazhi_dvr.module.recording.ui.VideoPlayer_V3;
import com.example.administrator.dazhi_dvr.module.sd.ui.SdCard;
import com.example.administrator.dazhi_dvr.module.set.ui.QiTaSet;
import com.example.administrator.dazhi_dvr.module.subsection.ui.VideoSubsection;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class MainActivity extends BaseActivity {

    /**
     * Two overlapping state indicators, always set in pairs by the code below. videostart is shown
     * when the recorder reports recording or after a successful start. videoclose is shown when it
     * reports idle or after a successful stop.
     */
    private RadioButton videoclose;
    private RadioButton videostart;
    /**
     * isFirst and lastTime drive the double-Back exit; isFirst is only ever set to false, so after
     * the first press every later press is timed against lastTime.
     */
    private boolean isFirst = true;
    /**
     * True in normal use. The Home receiver sets it false after switching Wi-Fi away, and onResume
     * treats false as the cue to rejoin the recorder network and then sets it back. getNetworkId
     * also reads it to choose between homeWifi and appWifi.
     */
    private boolean homeFlag = true;
    private long lastTime;
    /**
     * Non-null only while registered. Every hand-off to another screen unregisters it and nulls
     * the field, and onResume registers it again when it finds null.
     */
    private BroadcastReceiver homePressReceiver = null;
    private ProgressDialog progressDialog;
    /**
     * Two button labels for showDialog, filled in init from string resources; the first button
     * runs the dialog's action, the second only dismisses.
     */
    private String[] mStringBts;
    /**
     * lastWifi is the SSID text getNetworkId last searched for. homeWifi comes from the
     * "last_wifi" preference (default "null"). appWifi is the SSID connected when init first sees
     * Wi-Fi up, and both stay null until then.
     */
    private String lastWifi;
    private String homeWifi;
    private String appWifi;
    /**
     * Cached in init so onResume can switch the locale to English.
     */
    private Configuration config;
    private DisplayMetrics dm;
    private Resources resources;

    @Override
    protected int setViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void findView() {
        videoclose = findViewById(R.id.videoclose);
        videostart = findViewById(R.id.videostart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the stored value "en" changes anything; with the default "cn" or any other value
        // the configuration is left alone. config, resources and dm are assigned in init, which
        // must have run before this point.
        if (PreferenceUtil.getString("language", "cn").equals("en")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        }
        // homeFlag is false only after the Home receiver switched Wi-Fi away. This block rejoins
        // the network getNetworkId picks (appWifi while homeFlag is false) and keeps a progress
        // dialog up until Wi-Fi reports connected.
        if (!homeFlag) {
            // With Wi-Fi already on, the network is enabled at once; with it off, Wi-Fi is
            // switched on first and the enable call waits 5000 ms inside a timer task.
            if (VLCApplication.wifiManager.isWifiEnabled()) {
                showProgressDialog();
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();
                // Polls every 500 ms starting at 0; the first tick that sees a connection closes
                // the dialog and cancels its own timer, and until then it keeps polling.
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
                // Set at once in this branch, whereas the Wi-Fi-off branch sets it only inside its
                // delayed task, so a Home press during those 5000 ms is still ignored by the
                // receiver.
                homeFlag = true;
            } else {
                showProgressDialog();
                // The task below runs once, 5000 ms after Wi-Fi is switched on, before it looks up
                // and enables the network.
                VLCApplication.wifiManager.setWifiEnabled(true);
                final Timer connectWifi = newTimer();
                connectWifi.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // homeFlag is still false until this lookup is done, so getNetworkId()
                        // chooses appWifi here as well.
                        VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                        homeFlag = true;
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
                        // One-shot task, so it releases its timer after the single run.
                        connectWifi.cancel();
                    }
                }, 5000);
            }
        }
        // Refreshes the indicators from the recorder's real state: 1 is sent when it is recording,
        // 2 when idle. Code 2 also opens the start-recording dialog, so each resume against an
        // idle recorder asks again.
        if (isWifiConnected()) {
            isOnRecording(1, 2);
        }
        // The receiver is dropped whenever this screen hands off to another one, so it is
        // registered again on each return.
        if (homePressReceiver == null) {
            initBroadcast();
        }
    }

    @Override
    protected void init() {
        // homeWifi and appWifi are taken only once Wi-Fi is connected, so appWifi holds the SSID
        // of the network this screen starts on. Without a connection, a progress dialog stays up
        // and a timer polls every 500 ms until one appears.
        if (!isWifiConnected()) {
            showProgressDialog();
            final Timer timer = newTimer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isWifiConnected()) {
                        progressDialog.dismiss();
                        timer.cancel();
                        // Read inside the timer task, so these fields are set from the timer's
                        // thread on the first connected tick.
                        homeWifi = PreferenceUtil.getString("last_wifi", "null");
                        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();
                    }
                }
            }, 0, 500);
        } else {
            homeWifi = PreferenceUtil.getString("last_wifi", "null");
            appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();
        }
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        // Order matters: showDialog's first button runs the action and the second only dismisses.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close. Only the extra "reason"
     * equal to "homekey" is acted on, and only once while homeFlag is true. Repeated Home presses
     * do nothing until onResume (or, with Wi-Fi off, its delayed reconnect) sets homeFlag back.
     */
    private void initBroadcast() {
        homePressReceiver = new BroadcastReceiver() {
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(
                            SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            if (homeFlag) {
                                // When VLCApplication.isNull equals "null", Wi-Fi is simply turned
                                // off. Otherwise getNetworkId picks homeWifi, since homeFlag is
                                // still true here, and that network is enabled and saved.
                                if (VLCApplication.isNull.equals("null")) {
                                    VLCApplication.wifiManager.setWifiEnabled(false);
                                } else {
                                    VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                                    VLCApplication.wifiManager.saveConfiguration();
                                }
                                // Cleared last so that the lookup above still chose homeWifi;
                                // onResume later reads false as its cue to reconnect.
                                homeFlag = false;
                            }
                        }
                    }
                }
            }
        };
        // Registered for this system action only; onReceive still checks the action and the reason
        // extra itself.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver, homeFilter);
    }

    /**
     * Reads the recorder's state and posts one of two caller-chosen codes to checkHandler: on when
     * the second Status entry is 1, off for any other value. Callers pair them as (1,2), (3,4) up
     * to (13,14), so odd codes mean recording and even codes mean idle. Malformed JSON only logs
     * and a network error only toasts, so neither posts a code.
     */
    private void isOnRecording(final int on, final int off) {
        StringRequest stringrequest = new StringRequest(Request.Method.GET,
                Constant.CHECK_STATE,
                new Response.Listener<String>() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject fun = object.getJSONObject("Function");
                            JSONArray status = fun.getJSONArray("Status");
                            // Index 1 is the second element of the Status array; a shorter array
                            // throws JSONException, which is only logged.
                            int recording = status.getInt(1);
                            if (recording == 1) {
                                checkHandler.sendEmptyMessage(on);
                            } else {
                                checkHandler.sendEmptyMessage(off);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                });
        // Volley runs the request off the main thread and by default delivers both listeners back
        // on the main thread, which is why they can touch views and toasts directly.
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * Asks the recorder to start recording. Status 0 counts as success and flips the indicators to
     * the recording layout, the same one checkHandler case 1 shows; any other value shows the
     * start-failed toast.
     */
    private void startRecording() {
        StringRequest stringrequest = new StringRequest(Request.Method.GET,
                Constant.START_MOVIE_RECORD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject fun = object.getJSONObject("Function");
                            // Here Status is a single integer, unlike the array read in
                            // isOnRecording.
                            int status = fun.getInt("Status");
                            if (status == 0) {
                                videoclose.setVisibility(View.INVISIBLE);
                                videostart.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(MainActivity.this, R.string.kaisiluxiangshibai, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringrequest);
    }

    @Override
    protected void initEvents() {
        // Odd codes arrive when the recorder is recording, even codes when it is idle. For quality
        // (7/8), subsection (9/10), QiTaSet (11/12) and SdCard (13/14), recording asks to stop
        // through showDialog, while idle opens the screen at once. Time (5/6) always asks, and
        // only flag 2 stops first. Play (3/4) never asks: it opens the player, starting recording
        // first when idle.
        checkHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        videoclose.setVisibility(View.INVISIBLE);
                        videostart.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        videostart.setVisibility(View.INVISIBLE);
                        videoclose.setVisibility(View.VISIBLE);
                        showDialog(getString(R.string.tishi_xinxi), getString(R.string.onluxiang), 1);
                        break;
                    case 3:
                        // getWifiSsid selects the player: 1 opens VideoPlayer, 2 opens
                        // VideoPlayer_V3, and any other value opens nothing although the receiver
                        // is still dropped.
                        if (VLCApplication.getWifiSsid() == 1) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), VideoPlayer.class);
                            intent.putExtra("flag", "true");
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                        } else if (VLCApplication.getWifiSsid() == 2) {
                            Intent intent_v3 = new Intent();
                            intent_v3.setClass(getApplicationContext(), VideoPlayer_V3.class);
                            intent_v3.putExtra("flag", "true");
                            startActivity(intent_v3);
                            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                        }
                        // Leaving for the player, so the Home listener is removed; onResume
                        // registers it again on return.
                        if (homePressReceiver != null) {
                            unregisterReceiver(homePressReceiver);
                            homePressReceiver = null;
                        }
                        break;
                    case 4:
                        // Idle recorder: recording is started first, and the player opens only
                        // from that request's success callback.
                        startVideoAndInVideo();
                        if (homePressReceiver != null) {
                            unregisterReceiver(homePressReceiver);
                            homePressReceiver = null;
                        }
                        break;
                    case 5:
                        showDialog(getString(R.string.tishi_xinxi), getString(R.string.time_setting_msg_stop), 2);
                        break;
                    case 6:
                        showDialog(getString(R.string.tishi_xinxi), getString(R.string.time_setting_msg), 3);
                        break;
                    case 7:
                        showDialog(getString(R.string.tishi_xinxi), getString(R.string.shipinghuazhitishi), 4);
                        break;
                    case 8:
                        inActivity(VideoQuality.class);
                        break;
                    case 9:
                        showDialog(getString(R.string.tishi_xinxi), getString(R.string.subsectiontishi), 5);
                        break;
                    case 10:
                        inActivity(VideoSubsection.class);
                        break;
                    case 11:
                        showDialog(getString(R.string.tishi_xinxi), getString(R.string.qitaset_tishi), 6);
                        break;
                    case 12:
                        inActivity(QiTaSet.class);
                        break;
                    case 13:
                        showDialog(getString(R.string.tishi_xinxi), getString(R.string.jiluyiwenjian), 7);
                        break;
                    case 14:
                        inActivity(SdCard.class);
                        break;
                }

            }
        };
        // Handles stopVideo results: 0 when the stop reply carried a non-zero Status, otherwise
        // the follow-up code passed to stopVideo. Code 1 continues to the clock sync, and 2 to 5
        // open the screen the dialog was guarding.
        stopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Toast.makeText(MainActivity.this, R.string.stopvideoshibai, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        videostart.setVisibility(View.INVISIBLE);
                        videoclose.setVisibility(View.VISIBLE);
                        // With getWifiSsid 1 the main thread pauses 500 ms between the stop and
                        // the date request; other values send the date at once.
                        if (VLCApplication.getWifiSsid() == 1) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        setDateTime();
                        break;
                    case 2:
                        inActivity(VideoQuality.class);
                        break;
                    case 3:
                        inActivity(VideoSubsection.class);
                        break;
                    case 4:
                        inActivity(QiTaSet.class);
                        break;
                    case 5:
                        inActivity(SdCard.class);
                        break;
                }
            }
        };
    }

    /**
     * Every navigation through here drops the Home receiver, so pressing Home inside the opened
     * screen does not trigger this screen's Wi-Fi switch.
     */
    private void inActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        if (homePressReceiver != null) {
            unregisterReceiver(homePressReceiver);
            homePressReceiver = null;
        }
    }

    /**
     * The first button dismisses and runs the action chosen by flag: 1 starts recording and 3
     * syncs the clock. Flag 2 stops recording with follow-up 1 (clock sync), and flags 4 to 7 stop
     * it with flag minus 2, so flag 6 gives stopVideo(4) and then QiTaSet. Any other flag, and the
     * second button, only dismiss.
     */
    private void showDialog(final String title, String message, final int flag) {
        final NormalDialog dialog = new NormalDialog(this);
        dialog.title(title);
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(message)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        // Touching outside cannot close it, so one of the two buttons must be pressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        switch (flag) {
                            case 1:
                                startRecording();
                                break;
                            case 2:
                                stopVideo(1);
                                break;
                            case 3:
                                setDateTime();
                                break;
                            case 4:
                                stopVideo(2);
                                break;
                            case 5:
                                stopVideo(3);
                                break;
                            case 6:
                                stopVideo(4);
                                break;
                            case 7:
                                stopVideo(5);
                                break;
                        }
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                }
        );
    }

    @Override
    protected void loadData() {
    }

    public void play(View view) {
        // Codes 3 and 4 both lead to the player, with recording started first when the recorder is
        // idle.
        isOnRecording(3, 4);
    }

    /**
     * Starts recording and, on Status 0, opens the same player checkHandler case 3 would pick from
     * getWifiSsid; a non-zero Status shows the start-failed toast and opens nothing.
     */
    private void startVideoAndInVideo() {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.START_MOVIE_RECORD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject fun = object.getJSONObject("Function");
                            int status = fun.getInt("Status");
                            if (status == 0) {
                                if (VLCApplication.getWifiSsid() == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(), VideoPlayer.class);
                                    intent.putExtra("flag", "true");
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                                } else if (VLCApplication.getWifiSsid() == 2) {
                                    Intent intent_v3 = new Intent();
                                    intent_v3.setClass(getApplicationContext(), VideoPlayer_V3.class);
                                    intent_v3.putExtra("flag", "true");
                                    startActivity(intent_v3);
                                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                                }
                            } else {
                                Toast.makeText(MainActivity.this, R.string.kaisiluxiangshibai, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringrequest);
    }

    @Override
    protected void onDestroy() {
        // The field is nulled wherever the receiver was already unregistered, so this check keeps
        // it from being unregistered twice.
        if (homePressReceiver != null) {
            unregisterReceiver(homePressReceiver);
        }
        super.onDestroy();
    }

    /**
     * Reports only whether Wi-Fi is connected, not which network; it is called both on the main
     * thread and from timer threads.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Chooses which SSID to look for: appWifi when isNull equals "null" or homeFlag is false,
     * otherwise homeWifi. Returns the first configured network whose SSID contains that text, or
     * -1 when none matches, none is configured or that SSID is not known yet (Wi-Fi not connected).
     */
    private int getNetworkId() {
        int id = -1;
        if (VLCApplication.isNull.equals("null")) {
            lastWifi = appWifi;
        } else if (homeFlag) {
            lastWifi = homeWifi;
        } else {
            lastWifi = appWifi;
        }
        // getConfiguredNetworks can return null, which the check below turns into the -1 result.
        List<WifiConfiguration> exist = VLCApplication.wifiManager.getConfiguredNetworks();
        if (lastWifi != null && exist != null && exist.size() != 0) {
            // Stops at the first configured entry whose SSID contains lastWifi as a substring, so
            // with lastWifi "Cam" an entry "Cam_2" listed before "Cam" would be chosen.
            for (int i = 0; i < exist.size(); i++) {
                WifiConfiguration existing = exist.get(i);
                if (existing.SSID != null) {
                    if (existing.SSID.contains(lastWifi)) {
                        id = existing.networkId;
                        break;
                    }
                }
            }
        }
        return id;
    }

    /**
     * Each call creates a new dialog and overwrites the field, so the timers dismiss only the most
     * recent one.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * language and phone both open their screens through inActivity with no recording check first.
     */
    public void language(View view) {
        inActivity(SetLanguage.class);
    }

    /**
     * Turns Wi-Fi on and opens the system network picker with two settings extras, then drops the
     * Home receiver like any other hand-off.
     */
    public void wifi(View view) {
        VLCApplication.wifiManager.setWifiEnabled(true);
        Intent intent = new Intent();
        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("wifi_enable_next_on_connect", true);
        startActivity(intent);
        if (homePressReceiver != null) {
            unregisterReceiver(homePressReceiver);
            homePressReceiver = null;
        }
    }

    public void time(View view) {
        // Codes 5 and 6 both end in a confirm dialog, but only when recording (5) does confirming
        // stop recording before the clock is set.
        isOnRecording(5, 6);
    }

    /**
     * Sends the phone's date and, on Status 0, chains to setDVRTime for the time, so a failure in
     * the first step stops with a toast before the time is sent. The date and time are read from
     * the clock separately, one request apart.
     */
    private void setDateTime() {
        String date = getPhoneDate();
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.SET_DATE + date,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject fun = object.getJSONObject("Function");
                            int status = fun.getInt("Status");
                            if (status == 0) {
                                setDVRTime();
                            } else {
                                Toast.makeText(MainActivity.this, R.string.setdate, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringrequest);
    }

    private String getPhoneDate() {
        // Four-digit year, then two-digit month and day joined by hyphens, appended directly to
        // Constant.SET_DATE.
        SimpleDateFormat formatterdate = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String date = formatterdate.format(curDate);
        return date;
    }

    /**
     * Second half of the clock sync: sends the time and reports the outcome in a one-button
     * dialog, with the ok_set text on Status 0 and the settime text otherwise.
     */
    private void setDVRTime() {
        String time = getPhoneTime();
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.SET_TIME + time,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject fun = object.getJSONObject("Function");
                            int status = fun.getInt("Status");
                            if (status == 0) {
                                final NormalDialog dialog = new NormalDialog(MainActivity.this);
                                dialog.title(getString(R.string.tishi_xinxi));
                                dialog.content(getString(R.string.ok_set))
                                        .btnNum(1)
                                        .cornerRadius(5)
                                        .contentGravity(Gravity.CENTER)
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
                                            }
                                        });
                            } else {
                                final NormalDialog dialog = new NormalDialog(MainActivity.this);
                                dialog.title(getString(R.string.tishi_xinxi));
                                dialog.content(getString(R.string.settime))
                                        .btnNum(1)
                                        .cornerRadius(5)
                                        .contentGravity(Gravity.CENTER)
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
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringrequest);
    }

    private String getPhoneTime() {
        // 24-hour clock with leading zeros, so 9:05:07 in the evening is sent as 21:05:07.
        SimpleDateFormat formattertime = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formattertime.format(curDate);
        return time;
    }

    /**
     * Assigned in initEvents, which must run before any recorder reply arrives, since the response
     * callbacks post to them.
     */
    private Handler checkHandler;
    private Handler stopHandler;

    /**
     * Asks the recorder to stop. Status 0 posts the caller's code (1 to 5) to stopHandler, and
     * anything else posts 0, which shows the stop-failed toast, so 0 cannot serve as a follow-up
     * code.
     */
    private void stopVideo(final int on) {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.STOP_MOVIE_RECORD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject fun = object.getJSONObject("Function");
                            int status = fun.getInt("Status");
                            if (status == 0) {
                                stopHandler.sendEmptyMessage(on);
                            } else {
                                stopHandler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringrequest);
    }

    public void quality(View view) {
        // quality, subsection and qiTaSet differ only in their code pair: the odd code asks to
        // stop recording, the even code opens the screen.
        isOnRecording(7, 8);
    }

    public void subsection(View view) {
        isOnRecording(9, 10);
    }

    public void qiTaSet(View view) {
        isOnRecording(11, 12);
    }

    public void sdCard(View view) {
        // Checks card presence first: only Value 1 continues to the recording check with codes 13
        // and 14, and any other value shows the no-card toast.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, Constant.CARD_STATE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONObject fun = object.getJSONObject("Function");
                            // This reply carries Value instead of Status.
                            int state = fun.getInt("Value");
                            if (state == 1) {
                                checkStateAndInCard();
                            } else {
                                Toast.makeText(MainActivity.this, R.string.nocard, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringrequest);
    }

    private void checkStateAndInCard() {
        isOnRecording(13, 14);
    }

    @Override
    public void onBackPressed() {
        // Exit needs two Back presses at most 2000 ms apart. Presses at 0 ms and 1500 ms exit,
        // while presses at 0 ms and 2500 ms only show the toast again and restart the window from
        // 2500 ms.
        if (isFirst) {
            Toast toast = Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT);
            toast.show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime <= 2000) {
                // Before exiting, Wi-Fi is restored as on Home: turned off when isNull equals
                // "null", otherwise the network getNetworkId picks for the current homeFlag is
                // enabled and saved.
                if (VLCApplication.isNull.equals("null")) {
                    VLCApplication.wifiManager.setWifiEnabled(false);
                } else {
                    VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                    VLCApplication.wifiManager.saveConfiguration();
                }
                // Ends the whole process at once instead of finishing the activity.
                System.exit(1);
            } else {
                Toast toast = Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT);
                toast.show();
                lastTime = System.currentTimeMillis();
            }
        }
    }

    public void phone(View view) {
        inActivity(MyPhone.class);
    }
}
