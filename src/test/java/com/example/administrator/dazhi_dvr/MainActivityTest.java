/*
 * Drives MainActivity and the other screens under Robolectric against the StandInCamera reached
 * through the JVM's HTTP proxy. It checks the dialogs, toasts, started activities, camera
 * recording state and Wi-Fi networks that follow from each action. Every test starts and ends with
 * the camera idle and a card inserted. launch waits for the screen's first reaction to the camera,
 * and press and next act on the latest dialog and the next started activity. Asynchronous results
 * are polled with Screen.until within fixed time limits.
 */
package com.example.administrator.dazhi_dvr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.language.ui.SetLanguage;
import com.example.administrator.dazhi_dvr.module.phone.ui.MyPhone;
import com.example.administrator.dazhi_dvr.module.phone.ui.Phone_PhotoPlay;
import com.example.administrator.dazhi_dvr.module.quality.ui.VideoQuality;
import com.example.administrator.dazhi_dvr.module.recording.ui.SetGravityInduction;
import com.example.administrator.dazhi_dvr.module.recording.ui.SetRecording;
import com.example.administrator.dazhi_dvr.module.recording.ui.VideoPlayer;
import com.example.administrator.dazhi_dvr.module.recording.ui.VideoPlayer_V3;
import com.example.administrator.dazhi_dvr.module.sd.ui.MultiSelectDowload;
import com.example.administrator.dazhi_dvr.module.sd.ui.SdCard;
import com.example.administrator.dazhi_dvr.module.set.ui.QiTaSet;
import com.example.administrator.dazhi_dvr.module.set.ui.SetVolume;
import com.example.administrator.dazhi_dvr.module.subsection.ui.VideoSubsection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.VLCApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.example.administrator.dazhi_dvr.AppStartTest.id;
import static com.example.administrator.dazhi_dvr.AppStartTest.lastJoined;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: recording state, live view, time, Wi-Fi, the Home key, Back twice; its recording branches, card and network errors. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Running before and after each test means that a test which leaves recording on, removes the
     * card or changes the proxy port does not affect the next one.
     */
    @Before
    @After
    public void idleWithCard() throws IOException {
        System.setProperty("http.proxyPort", String.valueOf(HostApp.camera.port()));
        HostApp.camera.setCardIn(true);
        camera(Constant.STOP_MOVIE_RECORD);
    }

    /** A command sent to the camera as the app sends it (through the JVM's proxy, to the stand-in). */
    static void camera(String url) throws IOException {
        // readAllBytes reads the whole response so the request finishes before returning; an
        // IOException fails the test.
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }

    /** Clicks the button labelled label in the dialog shown last. */
    public static void press(String label) {
        // Text matching is case-insensitive containment, so the last matching view is clicked; an
        // IndexOutOfBoundsException follows if none matches.
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        // Idling the main looper runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the main screen and waits for the camera's answer to its recording check. */
    private void launch() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The wait ends on the first of these: a dialog, the recording indicator, or a toast
        // within 3 s.
        assertTrue(Screen.until(() -> !Screen.dialogTexts().isEmpty() || shown(R.id.videostart)
                || ShadowToast.shownToastCount() > 0, 3000));
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean asks(int message) {
        return Screen.until(() -> Screen.dialogTexts().contains(main.getString(message)), 3000);
    }

    private String next() {
        // peek waits without consuming, then get consumes, so the next call sees the activity
        // started after this one; it returns null when none starts within 3 s.
        Screen.until(() -> shadowOf(main).peekNextStartedActivity() != null, 3000);
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void resumeReadsRecordingAndOffersToStartIt() {
        launch();
        assertTrue(asks(R.string.onluxiang));
        press(main.getString(R.string.queding));
        assertTrue(Screen.until(() -> shown(R.id.videostart), 3000));
        assertFalse(shown(R.id.videoclose));
        assertTrue(HostApp.camera.isRecording());
        // The camera is now recording, so a new launch shows the indicator and offers nothing.
        launch();   // recording: shown as such, nothing offered
        assertTrue(shown(R.id.videostart));
        assertTrue(Screen.dialogTexts().isEmpty());
    }

    @Test
    public void playStartsRecordingThenOpensPlayerOfTheFamily() {
        launch();
        // Declines the recording offer that launch brings up.
        press(main.getString(R.string.quxiao));
        main.play(null);
        assertEquals(VideoPlayer_V3.class.getName(), next());
        assertTrue(HostApp.camera.isRecording());
        // On an ACV_DVR SSID, play opens VideoPlayer instead of VideoPlayer_V3.
        HostApp.wifi(main, "ACV_DVR_7", true, true);
        main.play(null);
        assertEquals(VideoPlayer.class.getName(), next());
    }

    @Test
    public void timeStopsRecordingThenSetsDateAndTime() throws IOException {
        // The camera's clock is set to an old date and a time six hours ahead, so only a real
        // reset brings it within 60 s of now.
        camera(Constant.SET_DATE + "2001-01-01");
        camera(Constant.SET_TIME + LocalTime.now().plusHours(6).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        camera(Constant.START_MOVIE_RECORD);
        launch();
        main.time(null);
        assertTrue(asks(R.string.time_setting_msg_stop));
        press(main.getString(R.string.queding));
        assertTrue(asks(R.string.ok_set));
        assertFalse(HostApp.camera.isRecording());
        assertTrue(shown(R.id.videoclose));
        assertTrue(Math.abs(Duration.between(LocalDateTime.now(), HostApp.camera.clock()).getSeconds()) < 60);
    }

    @Test
    public void settingWhileRecordingAsksToStopFirst() throws IOException {
        camera(Constant.START_MOVIE_RECORD);
        launch();
        main.quality(null);
        assertTrue(asks(R.string.shipinghuazhitishi));
        // Cancel keeps the camera recording and opens nothing.
        press(main.getString(R.string.quxiao));
        assertTrue(HostApp.camera.isRecording());
        assertNull(shadowOf(main).peekNextStartedActivity());
        main.quality(null);
        assertTrue(asks(R.string.shipinghuazhitishi));
        press(main.getString(R.string.queding));
        assertEquals(VideoQuality.class.getName(), next());
        assertFalse(HostApp.camera.isRecording());
        // With the camera idle, no confirmation is asked.
        main.quality(null);   // idle: opens at once
        assertEquals(VideoQuality.class.getName(), next());
        assertTrue(Screen.dialogTexts().isEmpty());
    }

    @Test
    public void sdCardWithoutCardOpensNothing() {
        // With the card out, sdCard shows the nocard toast instead of opening a screen.
        HostApp.camera.setCardIn(false);
        launch();
        press(main.getString(R.string.quxiao));
        main.sdCard(null);
        assertTrue(Screen.until(() -> ShadowToast.shownToastCount() > 0, 3000));
        assertEquals(main.getString(R.string.nocard), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void unreachableCameraShowsConnectionFailed() {
        System.setProperty("http.proxyPort", "1");   // nothing listens on 127.0.0.1:1
        launch();
        assertEquals(main.getString(R.string.lianjieshibai), ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.dialogTexts().isEmpty());
    }

    @Test
    public void wifiOpensSystemPicker() {
        launch();
        press(main.getString(R.string.quxiao));
        // Wi-Fi is switched off first, so the check shows that wifi() switches it back on.
        VLCApplication.wifiManager.setWifiEnabled(false);
        main.wifi(null);
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(VLCApplication.wifiManager.isWifiEnabled());
    }

    private void home() {
        // Imitates the system's Home-key broadcast; idling delivers it to registered receivers.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeKeyLeavesCameraNetworkAndReturnRejoinsIt() {
        // Saves HOME, quoted, as the network to go back to.
        PreferenceUtil.commitString("last_wifi", "\"" + HostApp.HOME + "\"");
        launch();
        press(main.getString(R.string.quxiao));
        // started on the camera's network: Home switches Wi-Fi off, the return switches it on and rejoins
        home();
        assertFalse(VLCApplication.wifiManager.isWifiEnabled());
        controller.pause().resume();
        assertTrue(VLCApplication.wifiManager.isWifiEnabled());
        // Takes the last ProgressDialog shown, which must still be open while the camera is
        // rejoined.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        assertTrue(progress.isShowing());
        int camera = id(System.getProperty("ssid", "CDR-STANDIN"));
        // lastJoined() is checked for null before the comparison unboxes it.
        assertTrue(Screen.until(() -> lastJoined() != null && lastJoined() == camera && !progress.isShowing(), 7000));
        // started on the home network: Home goes back to it, the return rejoins the camera
        VLCApplication.isNull = "last_wifi";
        home();
        assertEquals(id(HostApp.HOME), (int) lastJoined());
        controller.pause().resume();
        assertEquals(camera, (int) lastJoined());
        assertTrue(asks(R.string.onluxiang));
    }

    @Test
    public void homeBeforeWifiConnectsKeepsTheApp() {
        // Wi-Fi is on but not connected, so Home has no network to return to.
        HostApp.wifi(RuntimeEnvironment.getApplication(), System.getProperty("ssid", "CDR-STANDIN"), true, false);
        VLCApplication.isNull = "last_wifi";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        home();   // no network known yet: nothing to go back to
        assertFalse(main.isFinishing());
        assertEquals(-1, (int) lastJoined());
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads Timer-N by default, so this collects the threads of
        // every live Timer.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void homeOnEveryScreenWithWifiSwitchedOffRejoinsCameraAndItsWaitEndsWithTheScreen() {
        Set<Thread> timersBefore = timerThreads();
        PreferenceUtil.commitString("last_wifi", "\"" + HostApp.HOME + "\"");
        ArrayList<String> none = new ArrayList<>();
        // Empty lists for the screens that read multi_list or photo_list from their Intent.
        Intent extras = new Intent().putExtra("multi_list", none).putExtra("photo_list", none);
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, VideoQuality.class,
                VideoSubsection.class, QiTaSet.class, SetVolume.class, SetRecording.class, SetGravityInduction.class,
                SetLanguage.class, SdCard.class, MultiSelectDowload.class, MyPhone.class, Phone_PhotoPlay.class)) {
            screens.add(Robolectric.buildActivity(screen, extras).setup());
        }
        VLCApplication.isNull = "last_wifi";   // started on the home network: Home goes back to it
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        int home = id(HostApp.HOME);
        int camera = id(System.getProperty("ssid", "CDR-STANDIN"));
        assertTrue(shadowOf(VLCApplication.wifiManager).isNetworkEnabled(home));
        // away, the user switches Wi-Fi off; back on each screen, Wi-Fi goes on and 5 s later the camera is joined
        HostApp.wifi(RuntimeEnvironment.getApplication(), System.getProperty("ssid", "CDR-STANDIN"), false, false);
        VLCApplication.wifiManager.disableNetwork(home);
        VLCApplication.wifiManager.disableNetwork(camera);
        screens.forEach(screen -> screen.pause().resume());
        // The 7 s limit covers the 5 s delay before the camera is joined.
        assertTrue(Screen.until(() -> shadowOf(VLCApplication.wifiManager).isNetworkEnabled(camera), 7000));
        // One more second passes, and HOME must still not have been enabled.
        Screen.until(() -> false, 1000);
        assertFalse(shadowOf(VLCApplication.wifiManager).isNetworkEnabled(home));
        // Wi-Fi never connects: each screen's polling ends with the screen
        screens.forEach(screen -> screen.pause().stop().destroy());
        // Once every screen is destroyed, no Timer thread started during the test may remain after
        // 2 s.
        assertTrue(Screen.until(() -> timersBefore.containsAll(timerThreads()), 2000));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        launch();
        press(main.getString(R.string.quxiao));
        main.onBackPressed();
        assertEquals(main.getString(R.string.zaiantuichu), ShadowToast.getTextOfLatestToast());
        SecurityManager before = System.getSecurityManager();
        // The manager allows every permission but turns System.exit into a SecurityException that
        // carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {   // System.exit(1) throws instead of ending the JVM
            // lastTime is set 3 s back, outside the 2 s window, so the first press shows the toast
            // again and the second, within the window, exits with status 1.
            ReflectionHelpers.setField(main, "lastTime", System.currentTimeMillis() - 3000);   // 3 s ago
            main.onBackPressed();   // too late: the toast again
            main.onBackPressed();
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 1", exit.getMessage());
            assertEquals(2, ShadowToast.shownToastCount());
        } finally {
            // The previous manager is restored even when the exit did not happen.
            System.setSecurityManager(before);
        }
        // Leaving the app also switches Wi-Fi off.
        assertFalse(VLCApplication.wifiManager.isWifiEnabled());
    }
}
