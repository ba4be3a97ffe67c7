/*
 * Application class for test runs. Before VLCApplication's own onCreate it starts the
 * StandInCamera once per JVM, arranges the Wi-Fi state, registers free space for external storage,
 * and wires a FileDownloadService into Robolectric's bindService. The static wifi helper also
 * drives the tests: each call sets the Wi-Fi switch, the connected SSID and the connectivity
 * state, saves HOME and ssid if missing, and makes them the only scan results.
 */
package com.example.administrator.dazhi_dvr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.videolan.libvlc.VLCApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run (Robolectric plays the phone): before the app's own onCreate it starts the
 * stand-in camera, puts the phone on the camera's Wi-Fi (SSID from -Dssid, default a CDR- camera), gives
 * its storage free space and hands FileDownloader its service, as Android would. Named in robolectric.properties.
 */
public class HostApp extends VLCApplication {

    /**
     * Every wifi call saves this network and lists it as in range.
     */
    public static final String HOME = "HomeNet";
    /**
     * Static so the one camera serves every test's new application instance within the JVM.
     */
    public static StandInCamera camera;

    @Override
    public void onCreate() {
        try {
            if (camera == null) {
                camera = StandInCamera.start(null);
            }
        } catch (IOException e) {
            // onCreate cannot throw a checked exception, so a failed start is rethrown unchecked
            // and stops the run.
            throw new RuntimeException(e);
        }
        // The SSID can be chosen with the system property ssid; otherwise CDR-STANDIN is used.
        wifi(this, System.getProperty("ssid", "CDR-STANDIN"), true, true);
        // The three values passed for the storage directory are block count, free blocks and
        // available blocks, all 100000.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // When a previous test left an app context, its binding is released first, so the
        // downloader binds to this run's service.
        if (FileDownloadHelper.getAppContext() != null) {
            FileDownloader.getImpl().unBindService(); // the last run's app and service
        }
        // The service is built by Robolectric, and its binder is registered so bindService for
        // that component returns it directly.
        FileDownloadService service = Robolectric.buildService(
                FileDownloadService.SeparateProcessService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, FileDownloadService.SeparateProcessService.class),
                service.onBind(new Intent()));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // The app's own start-up runs last, after Wi-Fi, storage and downloader are ready.
        super.onCreate();
    }

    /** Wi-Fi on or off, connected or not to ssid; saved and in range: the home network and ssid. */
    public static void wifi(Context context, String ssid, boolean enabled, boolean connected) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype 0, available true, and connected
        // as given.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        List<ScanResult> scan = new ArrayList<>();
        for (String name : new String[]{HOME, ssid}) {
            // A network is saved only when it is missing, so its network id stays the same across
            // calls and id() keeps finding it.
            if (wifi.getConfiguredNetworks().stream().noneMatch(c -> c.SSID.equals("\"" + name + "\""))) {
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = "\"" + name + "\"";
                wifi.addNetwork(config);
            }
            ScanResult result = new ScanResult();
            result.SSID = name;
            scan.add(result);
        }
        // The scan list is replaced on each call, so only HOME and ssid are ever in range.
        shadowOf(wifi).setScanResults(scan);
    }
}
