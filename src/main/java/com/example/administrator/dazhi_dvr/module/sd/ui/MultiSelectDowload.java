/*
 * Downloads a chosen list of dash-camera files (videos when the intent's tag is 1, photos
 * otherwise) over HTTP with FileDownloader. Each file gets one list row with a thumbnail,
 * progress, sizes and a start/pause/delete button. Each row is built once and starts its own task
 * when bound, and its listener and click handler share the button's tag as the row's state. An
 * out-of-space error pauses every task and posts to the handler, which shows a disk-full dialog. A
 * Home-key receiver switches or turns off Wi-Fi and clears homeFlag, and onResume then reconnects
 * through getNetworkId and sets homeFlag back.
 */
package com.example.administrator.dazhi_dvr.module.sd.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.VLCApplication;

//button tag: 1 = ready to start; 2 = downloading (can pause); 3 = downloaded (can delete)

public class MultiSelectDowload extends BaseActivity {

    private ListView multiListView;
    private List<String> multiLists;
    private Handler handler;
    /**
     * Set from the intent; 1 selects video paths and the /DVRvideo/ folder, and any other value
     * selects photo paths and /DVRphoto/.
     */
    private int tag;
    private ProgressDialog progressDialog;
    private BroadcastReceiver homePressReceiver;
    /**
     * True until the Home key has been handled; it decides whether onResume reconnects and which
     * SSID getNetworkId looks for.
     */
    private boolean homeFlag = true;
    private String homeWifi;
    private String lastWifi;
    private String appWifi;
    private CommonAdapter adapter;
    /**
     * thumbnail_url, filePath and fileTag are activity fields rewritten by every convert call, so
     * they hold only the values of the row bound last.
     */
    private String thumbnail_url;
    private String filePath;
    private String fileTag;

    @Override
    protected int setViewId() {
        return R.layout.multi_select_dowload;
    }

    @Override
    protected void findView() {
        multiListView = findViewById(R.id.multi_listview);
    }

    @Override
    protected void init() {
        // Falls back to the string "null" when the preference is absent.
        homeWifi = PreferenceUtil.getString("last_wifi", "null");
        // SSID connected when this screen opens; onResume reconnects to it.
        appWifi = VLCApplication.wifiManager.getConnectionInfo().getSSID();
        //get intent data
        Intent intent = getIntent();
        tag = intent.getIntExtra("tag", 0);
        // File names only; convert builds each remote URL and local path from them.
        multiLists = (List<String>) intent.getSerializableExtra("multi_list");
        adapter = new CommonAdapter(MultiSelectDowload.this, multiLists, R.layout.multi_item) {
            // Each file keeps its own row, bound once: its download starts once and its listener
            // writes only to that row, however the list is scrolled.
            private final View[] rows = new View[multiLists.size()];

            @Override
            public int getItemViewType(int position) {
                // Views of this type are not recycled by the ListView, which keeps each cached row
                // tied to its own position.
                return IGNORE_ITEM_VIEW_TYPE;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (rows[position] == null) {
                    // Passing null instead of convertView inflates a fresh row, so convert, and
                    // with it the download start, runs once per position.
                    rows[position] = super.getView(position, null, parent);
                }
                return rows[position];
            }

            @Override
            public void convert(ViewHolder helper, final int position, Object item) {
                if (tag == 1) {
                    //video thumbnail
                    if (VLCApplication.getWifiSsid() == 1) {
                        // Server layouts are chosen by getWifiSsid() returning 1 or 2, and each
                        // uses its own URL scheme.
                        thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/" + multiLists.get(position) + "?custom=1&cmd=4001";
                    } else if (VLCApplication.getWifiSsid() == 2) {
                        // Takes the name up to its first dot, e.g. "SOS_0001.MP4" gives
                        // "SOS_0001", and that name goes to the sos thumbnail folder because it
                        // contains "SOS".
                        String baseName = multiLists.get(position).substring(0, multiLists.get(position).indexOf("."));
                        if (multiLists.get(position).contains("SOS")){
                            thumbnail_url = "http://192.168.1.254:8080/mnt/extsd/sos/.thumb/" + baseName + "_net.jpg";
                        }else {
                            thumbnail_url = "http://192.168.1.254:8080/mnt/extsd/video/.thumb/" + baseName + "_net.jpg";
                        }
                    }
                } else {
                    //picture thumbnail
                    if (VLCApplication.getWifiSsid() == 1) {
                        thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/" + multiLists.get(position) + "?custom=1&cmd=4001";
                    } else if (VLCApplication.getWifiSsid() == 2) {
                        //.JPG split
                        String baseName = multiLists.get(position).substring(0, multiLists.get(position).indexOf("."));
                        thumbnail_url = "http://192.168.1.254:8080/mnt/extsd/photo/.thumb/" + baseName + "_net.jpg";
                    }
                }
                if (tag == 1) {
                    //video
                    fileTag = "/DVRvideo/";
                    if (VLCApplication.getWifiSsid() == 1) {
                        filePath = "http://192.168.1.254/CARDV/MOVIE/" + multiLists.get(position);
                    } else if (VLCApplication.getWifiSsid() == 2) {
                        if (multiLists.get(position).contains("SOS")){
                            filePath = "http://192.168.1.254:8080/mnt/extsd/sos/" + multiLists.get(position);
                        }else {
                            filePath = "http://192.168.1.254:8080/mnt/extsd/video/" + multiLists.get(position);
                        }
                    }
                } else {
                    fileTag = "/DVRphoto/";
                    if (VLCApplication.getWifiSsid() == 1) {
                        filePath = "http://192.168.1.254/CARDV/PHOTO/" + multiLists.get(position);
                    } else if (VLCApplication.getWifiSsid() == 2) {
                        filePath = "http://192.168.1.254:8080/mnt/extsd/photo/" + multiLists.get(position);
                    }
                }
                // These calls fill the row's views; the listener below keeps writing to them
                // through the captured finals.
                helper.setImageByUrl(R.id.multi_image, thumbnail_url, MultiSelectDowload.this);
                helper.setText(R.id.multi_name, multiLists.get(position));
                final ProgressBar progressBar = helper.getView(R.id.multi_progressbar);
                final RadioButton button = helper.getView(R.id.multi_button);
                final TextView fileSize = helper.getView(R.id.multi_file_size);
                final TextView allSize = helper.getView(R.id.multi_all_size);
                final TextView multiState = helper.getView(R.id.multi_state);
                // FileDownloader identifies the task by URL, and setPath below saves it under the
                // SD path plus the video or photo folder and the file name.
                final BaseDownloadTask baseDownloadTask = FileDownloader.getImpl().create(filePath);
                // The task is created and started once per file, as its row is bound only once,
                // and the listener writes to that row's views. The button's tag is set only by
                // these callbacks and by the click handler.
                baseDownloadTask.setPath(BitmapUtils.getSDPath() + fileTag + multiLists.get(position))
                        .setListener(new FileDownloadListener() {
                            //wait to download
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                // No tag is set yet while waiting, so a click would return early
                                // anyway.
                                button.setClickable(false);
                                button.setButtonDrawable(R.mipmap.waiting_for_download);
                                multiState.setText(R.string.multi_wait_dowload);
                            }

                            //downloading
                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                // Both values are in bytes, so the bar fills in proportion to the
                                // file.
                                progressBar.setMax(totalBytes);
                                progressBar.setProgress(soFarBytes);
                                button.setClickable(true);
                                button.setButtonDrawable(R.mipmap.pause_download);
                                button.setTag(2);
                                multiState.setText(R.string.now_download);
                                // Bytes to MB rounded half-up to two places; e.g. 1,572,864 bytes
                                // gives 1.5, shown "1.5MB" because doubleValue drops trailing
                                // zeros.
                                double mb = (totalBytes / 1024.0) / 1024.0;
                                BigDecimal allBig = new BigDecimal(mb);
                                double allDou = allBig.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                allSize.setText(allDou + "MB");

                                // Integer division; 524,288 bytes shows "512KB", and from
                                // 1,048,576 bytes on the text switches to MB, e.g. "1.0MB".
                                int kbSize = soFarBytes / 1024;
                                if (kbSize < 1024) {
                                    fileSize.setText(kbSize + "KB");
                                } else {
                                    double sizeB = (soFarBytes / 1024.0) / 1024.0;
                                    BigDecimal size = new BigDecimal(sizeB);
                                    double sizeBig = size.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    fileSize.setText(sizeBig + "MB");
                                }
                            }

                            //download complete
                            @Override
                            protected void completed(BaseDownloadTask task) {
                                // When FileDownloader reuses a file already at the path, only the
                                // button changes; the bar and size text keep their current values.
                                if (!task.isReusedOldFile()) {
                                    progressBar.setProgress(task.getTotalBytes());
                                    double fileSie = (task.getTotalBytes() / 1024.0) / 1024.0;
                                    BigDecimal sizeBig = new BigDecimal(fileSie);
                                    double sizeData = sizeBig.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    fileSize.setText(sizeData + "MB");
                                    button.setClickable(true);
                                    button.setButtonDrawable(R.mipmap.delete_download);
                                    button.setTag(3);
                                    multiState.setText(R.string.xiazaiwancheng);
                                } else {
                                    //file already exists
                                    button.setClickable(true);
                                    button.setButtonDrawable(R.mipmap.delete_download);
                                    button.setTag(3);
                                }
                            }

                            //pause
                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            //error
                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                // An out-of-space error pauses every task, not just this one, and
                                // asks the handler to show the disk-full dialog. Any other error
                                // shows on this row, whose button then starts it again.
                                if (e instanceof FileDownloadOutOfSpaceException) {
                                    FileDownloader.getImpl().pauseAll();
                                    // The handler shows the same dialog whatever the message's
                                    // what value is.
                                    handler.sendEmptyMessage(3);
                                } else {
                                    button.setClickable(true);
                                    button.setButtonDrawable(R.mipmap.start_download);
                                    button.setTag(1);
                                    multiState.setText(R.string.xiazaishibai);
                                }

                            }

                            //warn
                            @Override
                            protected void warn(BaseDownloadTask task) {
                            }
                        }).start();
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tag values: 2 is set while progress arrives, 3 when the file is
                        // complete, and 1 after a pause, a delete or an error. Before the first
                        // of these there is no tag and nothing to act on.
                        if (button.getTag() == null) {
                            return;
                        }
                        // This local shadows the activity's tag field; here it is the button
                        // state, not the video/photo flag.
                        int tag = (int) button.getTag();
                        switch (tag) {
                            case 1:
                                //start
                                baseDownloadTask.reuse();
                                baseDownloadTask.start();
                                break;
                            case 2:
                                //pause
                                baseDownloadTask.pause();
                                // The bar and sizes are left as they are, so the row keeps showing
                                // the bytes done before the pause.
                                button.setButtonDrawable(R.mipmap.start_download);
                                button.setTag(1);
                                multiState.setText(R.string.download_pause);
                                break;
                            case 3:
                                //delete
                                File removeFile = new File(BitmapUtils.getSDPath() + fileTag + multiLists.get(position));
                                if (removeFile.isFile()) {
                                    removeFile.delete();
                                }
                                removeFile.exists();
                                // The views and the tag are reset whether or not the delete
                                // succeeded; tag 1 lets the next click download the file again.
                                fileSize.setText("0KB");
                                allSize.setText("0KB");
                                progressBar.setProgress(0);
                                button.setButtonDrawable(R.mipmap.start_download);
                                button.setTag(1);
                                multiState.setText(R.string.finish_delete);
                                Toast.makeText(MultiSelectDowload.this, R.string.filedelete, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
            }
        };
        multiListView.setAdapter(adapter);
        initBroadcast();
    }

    private void initBroadcast() {
        homePressReceiver = new BroadcastReceiver() {
            // ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra, and "homekey" marks a Home-key
            // press.
            String SYSTEM_DIALOG_REASON_KEY = "reason";
            String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            //home button pressed
                            if (homeFlag) {
                                // When VLCApplication.isNull equals "null" Wi-Fi is turned off;
                                // otherwise getNetworkId, called while homeFlag is still true,
                                // picks homeWifi.
                                if (VLCApplication.isNull.equals("null")) {
                                    //close wifi
                                    VLCApplication.wifiManager.setWifiEnabled(false);
                                } else {
                                    //switch to last wifi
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
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Unregistered in onDestroy.
        registerReceiver(homePressReceiver, homeFilter);
    }

    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True only when the Wi-Fi network is actually connected, not merely enabled.
        return networkInfo.isConnected();
    }

    /**
     * Returns the id of the first configured network whose SSID contains lastWifi, or -1 if none
     * matches or the list is null or empty.
     */
    private int getNetworkId() {
        int netId = -1;
        if (VLCApplication.isNull.equals("null")) {
            lastWifi = appWifi;
        } else {
            // Before Home is handled it looks for homeWifi; afterwards, from onResume, it looks
            // for appWifi, so callers must get the order of the flag change right.
            if (homeFlag) {
                lastWifi = homeWifi;
            } else {
                lastWifi = appWifi;
            }
        }
        List<WifiConfiguration> wifiList = VLCApplication.wifiManager.getConfiguredNetworks();
        if (wifiList != null && wifiList.size() != 0) {
            for (int i = 0; i < wifiList.size(); i++) {
                WifiConfiguration configuration = wifiList.get(i);
                // contains, not equals, so a quoted SSID such as "\"Cam\"" still matches Cam.
                if (configuration.SSID != null && configuration.SSID.contains(lastWifi)) {
                    netId = configuration.networkId;
                    break;
                }
            }
        }
        return netId;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_connect_wifi));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the Home receiver has switched networks.
        if (!homeFlag) {
            if (VLCApplication.wifiManager.isWifiEnabled()) {
                showProgressDialog();
                // homeFlag is still false here, so getNetworkId returns the appWifi network.
                VLCApplication.wifiManager.enableNetwork(getNetworkId(), true);
                VLCApplication.wifiManager.saveConfiguration();
                if (!isWifiConnected()) {
                    final Timer timer = newTimer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Polls every 500 ms and stops once connected, dismissing the dialog.
                            if (isWifiConnected()) {
                                progressDialog.dismiss();
                                timer.cancel();
                            }
                        }
                    }, 0, 500);
                } else {
                    progressDialog.dismiss();
                }
                homeFlag = true;
            } else {
                showProgressDialog();
                // Turning Wi-Fi on is not immediate, so the reconnect waits 5000 ms.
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
                        // One-shot: the delayed task cancels its own timer after running.
                        connectWifi.cancel();
                    }
                }, 5000);
            }
        }
    }

    @Override
    protected void initEvents() {
        // The error callback posts here when storage runs out; any message opens the disk-full
        // dialog.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final NormalDialog dialog = new NormalDialog(MultiSelectDowload.this);
                dialog.title(getString(R.string.tishi_xinxi));
                dialog.content(getString(R.string.cipanbuzu))
                        .btnNum(1)
                        .cornerRadius(5)
                        .contentGravity(Gravity.CENTER)
                        .btnTextSize(15.5f, 15.5f)
                        .widthScale(0.85f)
                        .bgColor(Color.parseColor("#383838"))
                        .contentTextColor(Color.parseColor("#ffffff"))
                        .btnTextColor(Color.parseColor("#ffffff"))
                        .dividerColor(Color.parseColor("#222222"))
                        .btnPressColor(Color.parseColor("#2B2B2B"))
                        .btnText(getString(R.string.zhidaole))
                        .show();
                // Only the single button closes the dialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });

            }
        };
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homePressReceiver);
        // Pauses every FileDownloader task, not only the ones started here.
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * Takes a View, as click handlers do; finishing leads to onDestroy, which pauses the
     * downloads.
     */
    public void closeMulti(View view){
        finish();
    }
}
