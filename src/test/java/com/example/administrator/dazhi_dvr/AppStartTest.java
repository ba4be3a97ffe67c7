/*
 * Runs VLCApplication's start-up branches against Wi-Fi states set up through HostApp.wifi and
 * Robolectric's shadows. It checks the statics the start-up sets (IP, VIDEO_URL, isNull and
 * getWifiSsid), the saved last network and which saved network was enabled. create runs only
 * VLCApplication.onCreate after resetting those statics, so each call sees exactly the Wi-Fi state
 * arranged just before it. id and lastJoined are shared with MainActivityTest.
 */
package com.example.administrator.dazhi_dvr;

import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.util.LruCache;

import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.BitmapCache;
import org.videolan.libvlc.VLCApplication;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (VLCApplication's Wi-Fi branches, Welcome2), low memory, the SSID families. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * This is the application class named for Robolectric, so it is a HostApp; the cast reaches
     * VLCApplication's statics and methods.
     */
    private final VLCApplication app = (VLCApplication) RuntimeEnvironment.getApplication();

    /** VLCApplication.onCreate once more on the running app, without HostApp's part (it resets the Wi-Fi). */
    private void create() throws Throwable {
        // Resets the statics the tests assert on, so a value left by an earlier run cannot make a
        // check pass.
        VLCApplication.isNull = "last_wifi";
        VLCApplication.IP = null;
        VLCApplication.VIDEO_URL = null;
        // findSpecial with HostApp as the caller class calls VLCApplication.onCreate non-virtually
        // on app. That skips HostApp's override, which would call wifi again and overwrite the
        // network each test has just arranged.
        MethodHandles.privateLookupIn(HostApp.class, MethodHandles.lookup())
                .findSpecial(VLCApplication.class, "onCreate", MethodType.methodType(void.class), HostApp.class)
                .invoke(app);
    }

    /** The saved network's id. */
    static int id(String ssid) {
        // Saved SSIDs are stored in quotes, so the name is quoted before comparing; get() throws
        // NoSuchElementException when the network is not saved.
        return VLCApplication.wifiManager.getConfiguredNetworks().stream()
                .filter(c -> c.SSID.equals("\"" + ssid + "\"")).findFirst().get().networkId;
    }

    static Integer lastJoined() {
        // Returns the network id from the shadow's last enabled pair, or null when the shadow has
        // recorded none.
        android.util.Pair<Integer, Boolean> last = shadowOf(VLCApplication.wifiManager).getLastEnabledNetwork();
        return last == null ? null : last.first;
    }

    @Test
    public void welcomeHandsOverToMainUnlessLeft() {
        Welcome2 welcome = Robolectric.buildActivity(Welcome2.class).create().get();
        long created = System.currentTimeMillis();
        // The splash must finish within 4 s, and not before 1.4 s have passed since creation.
        assertTrue(Screen.until(() -> welcome.isFinishing(), 4000));
        assertTrue(System.currentTimeMillis() - created >= 1400);
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The second splash is left with Back and destroyed; 2 s later it must not have started
        // any activity.
        ActivityController<Welcome2> left = Robolectric.buildActivity(Welcome2.class).setup();
        left.get().onBackPressed();   // Back during the splash
        left.pause().stop().destroy();
        Screen.until(() -> false, 2000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void onCameraNetworkSetsAddressesOfItsFamily() throws Throwable {
        // Each row holds the SSID, the family code getWifiSsid must return, and the video address
        // expected for that family.
        String[][] cases = {{"ACV_DVR_01", "1", "rtsp://192.168.1.254/XXXX.mov"},
                {"DAZA DVR 2", "1", "rtsp://192.168.1.254/XXXX.mov"}, {"Z900_3", "1", "http://192.168.1.254:8192/"},
                {"CDR-4", "2", "rtsp://192.168.1.254/live"}};
        for (String[] c : cases) {
            HostApp.wifi(app, c[0], true, true);
            create();
            // c[0] is the assertion message, so a failing row is named by its SSID.
            assertEquals(c[0], Integer.parseInt(c[1]), VLCApplication.getWifiSsid());
            assertEquals("192.168.1.254", VLCApplication.IP);
            assertEquals(c[2], VLCApplication.VIDEO_URL);
            assertEquals("null", VLCApplication.isNull);
            // The phone is already on the camera network, so no saved network is enabled.
            assertNull(lastJoined());
        }
    }

    @Test
    public void onOtherNetworkStoresItAndJoinsSavedCamera() throws Throwable {
        HostApp.wifi(app, "DAZA DVR 7", true, true);
        // The phone is connected to HOME while DAZA DVR 7 is saved and in the scan list, so
        // start-up saves HOME and enables the camera network.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID(HostApp.HOME);
        shadowOf(VLCApplication.wifiManager).setConnectionInfo(home);
        create();
        assertEquals(0, VLCApplication.getWifiSsid());
        // The last network is stored with its SSID quotes.
        assertEquals("\"" + HostApp.HOME + "\"", PreferenceUtil.getString("last_wifi", null));
        assertEquals(id("DAZA DVR 7"), (int) lastJoined());
        assertEquals("rtsp://192.168.1.254/XXXX.mov", VLCApplication.VIDEO_URL);
        assertEquals("last_wifi", VLCApplication.isNull);
        // wifi saves Z900_8 alongside the networks saved before, and replaces the scan list with
        // HOME and Z900_8.
        HostApp.wifi(app, "Z900_8", true, true);   // a Z900 camera in range: its own live address
        shadowOf(VLCApplication.wifiManager).setConnectionInfo(home);
        create();
        assertEquals(id("Z900_8"), (int) lastJoined());
        assertEquals("http://192.168.1.254:8192/", VLCApplication.VIDEO_URL);
        // With an empty scan list, no camera is in range.
        shadowOf(VLCApplication.wifiManager).setScanResults(new ArrayList<>());   // no camera in range
        create();
        assertEquals(-1, (int) lastJoined());   // no saved network joined
    }

    @Test
    public void wifiOffIsSwitchedOnAndCameraJoined() throws Throwable {
        // Wi-Fi is off and disconnected. The camera is joined later, so the test waits up to 7 s
        // for IP to be set.
        HostApp.wifi(app, "CDR-5", false, false);
        create();
        assertTrue(Screen.until(() -> VLCApplication.IP != null, 7000));
        assertTrue(VLCApplication.wifiManager.isWifiEnabled());
        assertEquals(id("CDR-5"), (int) lastJoined());
        assertEquals("rtsp://192.168.1.254/live", VLCApplication.VIDEO_URL);
        assertEquals("null", VLCApplication.isNull);
    }

    @Test
    public void lowMemoryClearsBitmapCache() {
        // The private cache field is read by reflection because BitmapCache has no getter for it.
        LruCache<String, Bitmap> cache = ReflectionHelpers.getField(BitmapCache.getInstance(), "mMemCache");
        cache.put("photo", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(cache.get("photo"));
    }
}
