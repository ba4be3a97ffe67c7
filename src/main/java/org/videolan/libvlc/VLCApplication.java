/*
 * Sets up process-wide state when the app starts and tries to put the device on a camera's Wi-Fi
 * network. onCreate configures the image loader, the Volley queue and the download and preference
 * helpers, then applies the saved language, then runs wifiOperation. wifiOperation reads the
 * current Wi-Fi state and picks a configured camera network through getNetworkId. It then fills
 * the static IP and VIDEO_URL fields that other code reads. Static getters expose the application
 * instance and its resources once onCreate has finished.
 */
package org.videolan.libvlc;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VLCApplication extends Application {

    public final static String TAG = "VLC/VLCApplication";
    /**
     * Shared by the static getWifiSsid and the instance methods; it is set in onCreate, so static
     * calls made before that hit a null reference.
     */
    public static WifiManager wifiManager;
    /**
     * Starts as the preference key text and is set to "null" by every wifiOperation branch except
     * the one where a non-camera network is connected.
     */
    public static String isNull = "last_wifi";
    /**
     * getNetworkId overwrites this with each saved configuration's SSID, which the platform stores
     * in quotes. The later wifiOperation branches read whatever value it was left holding to pick
     * IP and VIDEO_URL.
     */
    private String ssid = "null";
    private static VLCApplication instance;
    public static RequestQueue queue;
    /**
     * Both stay null until wifiOperation finds a camera SSID. In the Wi-Fi-disabled path they are
     * assigned on the Timer thread, up to about four seconds after onCreate returns.
     */
    public static String IP;
    public static String VIDEO_URL ;

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
        // Shown images are cached in memory and on disk, decoded as 16-bit RGB_565 to halve memory
        // versus ARGB_8888, and faded in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophotos)
                .showImageOnFail(R.drawable.photo_error)
                .showImageForEmptyUri(R.drawable.photo_error).cacheOnDisc(true)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        // Caps bitmaps decoded for the memory cache at 480x800 and loads with five threads; init
        // must run before any ImageLoader display call.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(480, 800).threadPoolSize(5).build();

        ImageLoader.getInstance().init(config);
        queue = Volley.newRequestQueue(this);
        // Must run before the PreferenceUtil.getString call below and before wifiOperation writes
        // through PreferenceUtil.
        PreferenceUtil.init(this);
        FileDownloader.init(getApplicationContext());

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // Only the exact value "en" selects English; the default "cn" and any other value select
        // Simplified Chinese.
        if (PreferenceUtil.getString("language", "cn").equals("en")) {
            configuration.locale = Locale.ENGLISH;
            resources.updateConfiguration(configuration, dm);
        } else {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(configuration, dm);
        }
        wifiOperation();

        // 多语言配置部分
        String localeString = PreferenceManager.getDefaultSharedPreferences(this).getString("set_locale", "");
        // This runs after the language block above, so a non-empty set_locale value overrides it.
        // For example, "zh-TW" gives Traditional Chinese, "zh-HK" gives China, and "fr-CA" gives
        // plain "fr".
        if (localeString != null && !localeString.equals("")) {
            Locale locale;
            if (localeString.equals("zh-TW"))
                locale = Locale.TRADITIONAL_CHINESE;
            else if (localeString.startsWith("zh"))
                locale =  Locale.CHINA;
            else if (localeString.equals("pt-BR"))
                locale =  new Locale("pt", "BR");
            else if (localeString.equals("bn-IN") || localeString.startsWith("bn"))
                locale =  new Locale("bn", "IN");
            else {
                // Keeps only the language part before the first hyphen, because the one-argument
                // Locale constructor takes a language code only.
                if (localeString.contains("-"))
                    localeString = localeString.substring(0,localeString.indexOf('-'));
                locale = new Locale(localeString);
            }
            /* Sets the default locale */
            Locale.setDefault(locale);
            // Create a new configuration
            Configuration localeConfig = new Configuration();
            // Set locale
            localeConfig.locale = locale;
            // Update the config
            getBaseContext().getResources().updateConfiguration(localeConfig, getBaseContext().getResources().getDisplayMetrics());

        }
        // Set last, so getAppContext and getAppResources return null to any code that calls them
        // while onCreate is still running.
        instance = this;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "System is running low on memory");

        // Frees cached bitmaps held by the BitmapCache singleton so the system is less likely to
        // kill the process.
        BitmapCache.getInstance().clear();
    }
    public static Context getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }

    // 1: ACV_DVR / DAZA DVR / Z900_ camera, 2: CDR- camera, 0: any other network
    public static int getWifiSsid() {
        // getSSID returns the name wrapped in quotes, so the checks use contains rather than
        // equals. If no network is connected, none of the markers match and the method returns 0.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();

        if (ssid.contains("ACV_DVR") || ssid.contains("DAZA DVR") || ssid.contains("Z900_")) {
            return 1;
        } else if (ssid.contains("CDR-")) {
            return 2;
        }
        return 0;
    }

    /**
     * 判断Wifi是否开启
     */
    private boolean isWifiOpened() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * 判断Wifi是否连接
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Returns the id of the first saved configuration whose SSID has a camera marker and also
     * appears in the latest scan results, or -1 if none do. An empty or null saved list returns -1
     * at once.
     */
    private int getNetworkId() {
        int networkId = -1;
        List<WifiConfiguration> existingConfigs = wifiManager
                .getConfiguredNetworks();
        if (existingConfigs == null || existingConfigs.size() == 0) {
            return networkId;
        } else {
            for (int i = 0; i < existingConfigs.size(); i++) {
                WifiConfiguration existingConfig = existingConfigs.get(i);
                ssid = existingConfig.SSID;
                if (ssid.contains("CDR-") || ssid.contains("ACV_DVR") || ssid.contains("DAZA DVR") || ssid.contains("Z900_")) {
                    List<ScanResult> scanResults = wifiManager
                            .getScanResults();
                    for (int j = 0; j < scanResults.size(); j++) {
                        // Saved configurations keep the SSID in quotes while scan results do not,
                        // so quotes are added before comparing. For example, a scan SSID of CDR-1
                        // becomes "\"CDR-1\"" and matches the stored value.
                        String scanSsid = "\"" + scanResults.get(j).SSID + "\"";
                        if (scanSsid.equals(ssid)) {
                            networkId = existingConfig.networkId;
                            break;
                        }
                    }
                    // Stops at the first camera network in range; otherwise the loop goes on to
                    // the next saved configuration.
                    if (networkId != -1) {
                        return networkId;
                    }
                }

            }
            return networkId;
        }
    }

    /**
     * Branches on Wi-Fi state: enabled and on a camera, enabled on another network, enabled but
     * not connected, or disabled. Every branch that finds a camera sets IP to the camera address
     * and VIDEO_URL by camera family.
     */
    private void wifiOperation() {
        if (isWifiOpened()) {
            if (isWifiConnected()) {

                // When already on a camera, the SSID is read fresh here, so the ssid field is not
                // used in this branch.
                if (getWifiSsid() == 1 || getWifiSsid() == 2) {
                    isNull = "null";
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();
                    if (ssid.contains("ACV_DVR") || ssid.contains("DAZA DVR") || ssid.contains("Z900_")) {
                        IP = "192.168.1.254";
                        VIDEO_URL = "rtsp://192.168.1.254/XXXX.mov";
                        if (ssid.contains("Z900_")) {
                            VIDEO_URL = "http://192.168.1.254:8192/";
                        }
                    }  else if (ssid.contains("CDR-")) {
                        IP = "192.168.1.254";
                        VIDEO_URL = "rtsp://192.168.1.254/live";
                    }

                } else {
                    // Saves the network the device was on before switching, so it can be found
                    // again under the "last_wifi" preference.
                    String lastWifi = wifiManager.getConnectionInfo().getSSID();
                    PreferenceUtil.commitString("last_wifi", lastWifi);
                    wifiManager.enableNetwork(getNetworkId(), true);
                    wifiManager.saveConfiguration();
                    Log.e("lll", "lll");
                    if (ssid.contains("ACV_DVR") || ssid.contains("DAZA DVR") || ssid.contains("Z900_")) {
                        IP = "192.168.1.254";
                        VIDEO_URL = "rtsp://192.168.1.254/XXXX.mov";
                        if (ssid.contains("Z900_")) {
                            VIDEO_URL = "http://192.168.1.254:8192/";
                        }
                    } else if (ssid.contains("CDR-")) {
                        IP = "192.168.1.254";
                        VIDEO_URL = "rtsp://192.168.1.254/live";
                    }
                }

            } else {
                // No network is connected, so it tries the best in-range saved camera at once.
                isNull = "null";

                wifiManager.enableNetwork(getNetworkId(), true);
                wifiManager.saveConfiguration();

                if (ssid.contains("ACV_DVR") || ssid.contains("DAZA DVR") || ssid.contains("Z900_")) {
                    IP = "192.168.1.254";
                    VIDEO_URL = "rtsp://192.168.1.254/XXXX.mov";
                    if (ssid.contains("Z900_")) {
                        VIDEO_URL = "http://192.168.1.254:8192/";
                    }
                } else if (ssid.contains("CDR-")) {
                    IP = "192.168.1.254";
                    VIDEO_URL = "rtsp://192.168.1.254/live";
                }

            }

        } else {
            // A Timer runs the enable step off the main thread, because it sleeps while the radio
            // turns on.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isNull = "null";
                    wifiManager.setWifiEnabled(true);
                    try {
                        // Gives the Wi-Fi radio time to start; scan results and saved
                        // configurations read by getNetworkId may be empty until it is up.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    wifiManager.enableNetwork(getNetworkId(), true);
                    wifiManager.saveConfiguration();

                    if (ssid.contains("ACV_DVR") || ssid.contains("DAZA DVR") || ssid.contains("Z900_")) {
                        IP = "192.168.1.254";
                        VIDEO_URL = "rtsp://192.168.1.254/XXXX.mov";
                        if (ssid.contains("Z900_")) {
                            VIDEO_URL = "http://192.168.1.254:8192/";
                        }
                    } else if (ssid.contains("CDR-")) {
                        IP = "192.168.1.254";
                        VIDEO_URL = "rtsp://192.168.1.254/live";
                    }
                    // Ends the Timer's background thread once this single run is done.
                    timer.cancel();
                }
            }, 0);
        }
    }


}
