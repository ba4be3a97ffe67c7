/*
 * Shows a swipeable, zoomable gallery of photos, each loaded either from the dash camera over HTTP
 * or from the local DVRphoto folder. It also restores the phone's Wi-Fi around a home press. When
 * the system reports that dialogs were closed because of the home key, it either turns Wi-Fi off
 * or switches to a saved network and clears homeFlag. When the activity resumes with homeFlag
 * cleared, it reconnects to the network it was opened on and shows a progress dialog until the
 * connection is up. homeFlag is the state shared by the receiver, getNetworkId and onResume, and
 * each of them reads it.
 */
package com.example.administrator.dazhi_dvr.module.phone.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.phone.adapter.PhotoPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.VLCApplication;

/**
 * homeFlag is true from entry until a home press. It is false from the home press until onResume
 * sets it true again, either directly or from the delayed timer task.
 */
public class Phone_PhotoPlay extends BaseActivity {
    private ViewPager photoViewPager;
    private PhotoPagerAdapter adapter;
    /**
     * Parallel to list: the same index gives a page's view and the URI that was loaded into it,
     * which refreshPhoto relies on.
     */
    private List<String> pathList;
    private List<View> list;
    private String path;
    private boolean homeFlag = true;
    private BroadcastReceiver homePressReceiver;

    /**
     * Written by each getNetworkId call, just before it is used to pick a configured network.
     */
    private String lastWifi;
    private ProgressDialog progressDialog;
    private ProgressDialog photoDialog;

    private String appWifi; //从软件进入时的WiFi
    private String homeWifi; //上次保存的WiFi

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_play;
    }

    @Override
    protected void findView() {
        photoViewPager = findViewById(R.id.look_photo);
    }

    @Override
    protected void initEvents() {


    }

    @Override
    protected void init() {
        // If nothing was saved, homeWifi is the literal string "null".
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();

        pathList = new ArrayList<>();
        list = new ArrayList<>();
        Intent intent = getIntent();
        // The "photo_list" extra must be present, because its size is read below without a null
        // check.
        List<String> photo_lists = (List<String>) intent.getSerializableExtra("photo_list");
        int photo_position = intent.getIntExtra("photo_position", 0);
        int tag = intent.getIntExtra("tag", 0);
        // One GestureImageView is built per file name up front, so page index equals index into
        // photo_lists.
        for (int i = 0; i < photo_lists.size(); i++) {
            final GestureImageView gestureImageView = new GestureImageView(this);
            // Zoom is capped at 2x with no rotation, and the image is fitted inside the view so
            // that either its width or its height fills it.
            gestureImageView.getController().getSettings()
                    .setMaxZoom(2f)
                    .setPanEnabled(true)
                    .setZoomEnabled(true)
                    .setDoubleTapEnabled(true)
                    .setRotationEnabled(false)
                    .setOverscrollDistance(0f, 0f)
                    .setOverzoomFactor(2f)
                    .setFillViewport(false)
                    .setFitMethod(Settings.Fit.INSIDE)//宽度或者高度充满即可
                    .setGravity(Gravity.CENTER);
            // A tag of 1 means the names refer to files on the camera, and any other value means
            // files in the local DVRphoto folder.
            if (tag == 1) {  //网络的图片
                if (VLCApplication.getWifiSsid() == 1) {  //第一种设备
                    path = "http://192.168.1.254/CARDV/PHOTO/" + photo_lists.get(i);
                } else if (VLCApplication.getWifiSsid() == 2) { //第二种设备
                    path = "http://192.168.1.254:8080/mnt/extsd/photo/" + photo_lists.get(i);
                }
            } else { //本地的图片
                path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(i);
            }
            // ImageLoader fills the view asynchronously, so the pager can be set up before any
            // image arrives.
            ImageLoader.getInstance().displayImage(path, gestureImageView);
            list.add(gestureImageView);
            pathList.add(path);
        }
        adapter = new PhotoPagerAdapter(list);
        photoViewPager.setAdapter(adapter);
        // Opens on the page the caller picked, or page 0 without the extra.
        photoViewPager.setCurrentItem(photo_position);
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
                // A home press is recognised as ACTION_CLOSE_SYSTEM_DIALOGS carrying reason
                // "homekey"; other reasons, such as the recent-apps key, are ignored.
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            // Only the first home press acts; later ones are skipped until
                            // onResume sets homeFlag back to true.
                            if (homeFlag) {
                                if (VLCApplication.isNull.equals("null")) {
                                    VLCApplication.wifiManager.setWifiEnabled(false);
                                } else {
                                    // homeFlag is still true here, so when isNull is not "null",
                                    // getNetworkId picks the saved homeWifi.
                                    VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                                    VLCApplication.wifiManager.saveConfiguration();
                                }
                                // Setting false after the switch is what tells onResume to
                                // reconnect.
                                homeFlag = false;
                            }

                        }
                    }
                }
            }
        };
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver, homeFilter);
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Returns the id of the first configured network whose SSID contains the chosen name, or -1.
     * Example: isNull "null" gives appWifi; otherwise homeFlag true gives homeWifi and homeFlag
     * false gives appWifi.
     */
    private int getNetworkId() {
        int networkId = -1;

        if (VLCApplication.isNull.equals("null")) {  //如果is_null是 “null” 即从非设备界面进入
            lastWifi = appWifi;
        } else {
            if (homeFlag) { //从软件进入才是true
                lastWifi = homeWifi;
            } else {  //从home进入是false
                lastWifi = appWifi;
            }
        }
        List<WifiConfiguration> wifiConfigurationList = VLCApplication.wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList == null || wifiConfigurationList.size() == 0)
            return -1;
        for (int i = 0; i < wifiConfigurationList.size(); i++) {
            WifiConfiguration wifiConfiguration = wifiConfigurationList.get(i);
            if (wifiConfiguration.SSID == null)
                continue;
            // Uses a substring match, so a longer SSID that contains lastWifi can match first.
            if (wifiConfiguration.SSID.contains(lastWifi)) {
                networkId = wifiConfiguration.networkId;
                break;
            }
        }
        return networkId;
    }

    private void showProgressDialog() {  //进度条
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);  //不能点击空白区域取消
        progressDialog.show();
    }

    private void showPhotoDialog() {  //图片刷新进度条
        photoDialog = new ProgressDialog(this);
        photoDialog.setMessage(getString(R.string.refresh_photo));
        photoDialog.setCanceledOnTouchOutside(false);  //不能点击空白区域取消
        photoDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only acts when returning after a home press; a first start or a normal resume leaves
        // Wi-Fi alone.
        if (!homeFlag) {
            if (VLCApplication.wifiManager.isWifiEnabled()) {   //Wifi是开启的
                showProgressDialog();
                // homeFlag is false at this call, so getNetworkId targets appWifi, the network in
                // use when the activity was opened.
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();
                if (!isWifiConnected()) {
                    // Polls connectivity every 500 ms starting immediately and stops its own timer
                    // once Wi-Fi reports connected.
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
                // Reset right away on this branch, because the network was already chosen above.
                homeFlag = true;
            } else {  //wifi关闭了
                showProgressDialog();
                // Enabling Wi-Fi completes asynchronously, so the reconnect waits 5000 ms. homeFlag
                // stays false until that getNetworkId call, which so takes appWifi.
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
                        // This timer was scheduled for a single run, so cancelling it here
                        // releases its thread.
                        connectWifi.cancel();
                    }
                }, 5000);
            }
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(homePressReceiver);
        super.onDestroy();
    }

    /**
     * 刷新相册界面
     */
    public void refreshPhoto(View view) {
        // Reloads only the page currently shown, using the matching entry of pathList and list.
        showPhotoDialog();
        // The refresh dialog is dismissed on both failure and completion, and the adapter is told
        // to redraw either way.
        ImageLoader.getInstance().displayImage(pathList.get(photoViewPager.getCurrentItem()), (GestureImageView) list.get(photoViewPager.getCurrentItem()), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) { }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                photoDialog.dismiss();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                photoDialog.dismiss();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoadingCancelled(String s, View view) { }
        });
    }
}
