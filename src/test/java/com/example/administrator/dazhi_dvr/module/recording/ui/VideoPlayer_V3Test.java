/*
 * Drives VideoPlayer_V3 against a camera reached over the network, from the search for the device
 * through streaming, recording, photo taking, sizing and rotation. open() builds the screen and
 * waits for frames, and startRecording() puts the camera into recording. Every wait goes through
 * waitFor, which advances the main looper so the screen's delayed retries run. The activity and
 * HostApp.camera are shared between helpers through fields. tearDown destroys the activity and
 * stops any recording so the next test starts idle. HTTP failures are produced by pointing
 * http.proxyPort at a port nothing listens on.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.Screen;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.module.sd.ui.SdCard;
import com.meltelin.un.tool.video.GlViewDec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VideoPlayer_V3 finds the CDR- camera over the SDK link, streams it, records, shoots, sizes, turns. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayer_V3Test {

    /**
     * Kept so tearDown can drive the screen to destroy; null when a test never opened it.
     */
    private ActivityController<VideoPlayer_V3> controller;
    private VideoPlayer_V3 a;

    /** Opens the screen as MainActivity does and waits (the search runs 1 s on) until frames reach the view. */
    private GlViewDec open() {
        controller = Robolectric.buildActivity(VideoPlayer_V3.class, new Intent().putExtra("flag", "true")).setup();
        a = controller.get();
        GlViewDec render = (GlViewDec) ((ViewGroup) a.findViewById(R.id.show_video_v3)).getChildAt(0);
        // Success needs both decoded frames on the renderer and the loading progress gone, all
        // within 8000 ms.
        assertTrue(waitFor(() -> render.getFrameCount() > 0
                && a.findViewById(R.id.video_loading_progress_v3).getVisibility() == View.GONE, 8000));
        return render;
    }

    /** Screen.until, letting the app's delayed messages (search retries) come due meanwhile. */
    private static boolean waitFor(BooleanSupplier cond, long ms) {
        // Each poll moves the main looper's clock forward 100 ms, so a message posted 1 s ahead
        // runs after about ten polls.
        return Screen.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return cond.getAsBoolean();
        }, ms);
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Searches the whole tree and clicks every TextView whose text matches, not only the first
     * one.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private void startRecording() {
        // Either button may show first. Here video_stop_v3 is the one that starts recording, and
        // video_start_v3 the one that stops it.
        assertTrue(waitFor(() -> shown(R.id.video_stop_v3) || shown(R.id.video_start_v3), 3000));
        // Tapped only when the camera is idle, so calling this on a camera that is already
        // recording does not stop it.
        if (!HostApp.camera.isRecording()) {
            a.findViewById(R.id.video_stop_v3).performClick();
        }
        assertTrue(waitFor(() -> HostApp.camera.isRecording() && shown(R.id.video_start_v3), 3000));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (HostApp.camera.isRecording()) {
            // Stops any recording left behind by a failing test directly on the camera, so the
            // next test begins idle; opening and closing the stream is enough to send the request.
            new URL(Constant.STOP_MOVIE_RECORD).openStream().close();
        }
    }

    @Test
    public void streamsRecordsWithClockAndBlinkingMarkThenCloses() {
        open();
        startRecording();
        TextView time = a.findViewById(R.id.time_v3);
        // The clock must read 0:1 with the recording mark shown; plain Screen.until is used here,
        // so this wait does not advance the looper itself.
        assertTrue(Screen.until(() -> "0:1".equals(time.getText().toString()) && shown(R.id.on_videotape_v3), 3000));
        a.findViewById(R.id.video_start_v3).performClick();
        // Stopping hides both the mark and the stop button and brings back video_stop_v3.
        assertTrue(waitFor(() -> !HostApp.camera.isRecording() && shown(R.id.video_stop_v3), 3000));
        assertFalse(shown(R.id.on_videotape_v3));
        assertFalse(shown(R.id.video_start_v3));
        // close is a text inside head_v3 and is found by its text.
        clickText(a.findViewById(R.id.head_v3), a.getString(R.string.close));
        assertTrue(a.isFinishing());
    }

    @Test
    public void photoStopsRecordingShootsAndReturnsToVideoModeOrToastsWhenUnreachable() throws Exception {
        open();
        startRecording();
        // Switching to photo mode mid-recording shows the shoot button, the way back to video
        // mode, and the paizhaotext label.
        a.findViewById(R.id.photo_state_v3).performClick();
        assertTrue(shown(R.id.take_photo_v3) && shown(R.id.video_state_v3));
        assertEquals(a.getString(R.string.paizhaotext), ((TextView) a.findViewById(R.id.video_text_v3)).getText());
        File photos = new File(HostApp.camera.folder(), "CARDV/PHOTO");
        // Listing the folder before and after lets the test count exactly the photos this tap
        // made.
        List<String> before = Arrays.asList(photos.list());
        View shoot = a.findViewById(R.id.take_photo_v3);
        shoot.performClick();
        // The shoot button is disabled while the shot runs and enabled again only together with
        // the paizhaochenggon dialog.
        assertFalse(shoot.isEnabled());
        assertTrue(waitFor(() -> Screen.dialogTexts().contains(a.getString(R.string.paizhaochenggon))
                && shoot.isEnabled(), 5000));
        List<String> added = new ArrayList<>(Arrays.asList(photos.list()));
        added.removeAll(before);
        assertEquals(1, added.size());
        assertTrue(added.get(0).toLowerCase().endsWith(".jpg"));
        // After the shot the camera is neither recording nor in photo mode.
        assertFalse(HostApp.camera.isRecording());
        assertFalse(HostApp.camera.isPhotoMode());
        // Dismissed so the later checks do not see this dialog.
        ShadowDialog.getLatestDialog().dismiss();

        String port = System.getProperty("http.proxyPort");
        int closed;
        // A free port is taken and released at once, so nothing listens on it and every request
        // sent through the proxy fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            ShadowToast.reset();
            shoot.performClick();
            assertTrue(waitFor(() -> a.getString(R.string.lianjieshibai).equals(ShadowToast.getTextOfLatestToast())
                    && shoot.isEnabled(), 5000));
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests without a link.
            System.setProperty("http.proxyPort", port);
        }
        // The failed shot added no file: the count is still exactly one more than before.
        assertEquals(before.size() + 1, photos.list().length);
    }

    @Test
    public void cardAndSettingsAskToStopRecordingFirst() {
        open();
        startRecording();
        // Called directly while recording: the screen first asks with jiluyiwenjian, and queding
        // then stops the recording and opens SdCard.
        a.videoSdCard_v3(null);
        assertTrue(waitFor(() -> Screen.dialogTexts().contains(a.getString(R.string.jiluyiwenjian)), 3000));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.queding));
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 3000));
        assertEquals(SdCard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(HostApp.camera.isRecording());
        assertTrue(shown(R.id.video_stop_v3));

        // Recording has stopped, so settings opens SetRecording at once, with no dialog.
        a.findViewById(R.id.video_settings_v3).performClick();
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 3000));
        assertEquals(SetRecording.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Screen.dialogTexts().isEmpty());
    }

    @Test
    public void sizeCyclesThroughSixModesAndWrapsAndTurningKeepsTheMode() {
        GlViewDec render = open();
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels, h = dm.heightPixels;
        TextView size = a.findViewById(R.id.size_text_v3);
        assertEquals(w, render.getLayoutParams().width);
        // The default mode uses the full width and a height of h / 2.95 truncated; for example, a
        // height of 800 gives 271.
        assertEquals((int) (h / 2.95), render.getLayoutParams().height);
        int[] labels = {R.string.video_player_fit_horizontal, R.string.video_player_fit_vertical,
                R.string.video_player_16x9, R.string.video_player_4x3, R.string.video_player_original,
                R.string.video_player_best_fit};
        // Expected sizes for each tap, in order. The sixth equals the starting size, so six taps
        // wrap back to best fit.
        int[][] sizes = {{w, h / 3}, {(int) (w * 2.95), h}, {w, (int) (h / 3.16)}, {w, (int) (h / 2.37)},
                {(int) (w / 1.69), (int) (h / 4.97)}, {w, (int) (h / 2.95)}};
        for (int i = 0; i < labels.length; i++) {
            size.performClick();
            assertEquals(a.getString(labels[i]), size.getText().toString());
            assertEquals(sizes[i][0], render.getLayoutParams().width);
            assertEquals(sizes[i][1], render.getLayoutParams().height);
        }

        // rotate requests landscape, but Robolectric does not turn the screen, so the test
        // delivers a landscape configuration itself.
        clickText(a.findViewById(R.id.head_v3), a.getString(R.string.rotate));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The width takes the old height and the height takes the smallest width, as a turned
        // portrait screen would.
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = land.smallestScreenWidthDp;
        controller.configurationChange(land);
        // The same instance means the screen handled the change itself instead of being recreated,
        // which is how it keeps its size mode.
        assertTrue(controller.get() == a);
        assertFalse(shown(R.id.head_v3) || shown(R.id.foot_v3));
        assertEquals(a.getString(R.string.video_player_best_fit), size.getText().toString());
        // dm was measured before turning, so the expected size comes from the portrait width; for
        // 480 pixels, 480 / 1.07 gives 448.
        assertEquals((int) (dm.widthPixels / 1.07), render.getLayoutParams().width);
        assertEquals(dm.heightPixels, render.getLayoutParams().height);
    }

    @Test
    public void leavingBeforeTheCameraIsFoundDoesNotCrash() {
        // unDevice is static, so earlier tests may leave a found device behind; clearing it makes
        // this run start before any device is known.
        VideoPlayer_V3.unDevice = null; // a fresh app: no camera found yet
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, not only from the test's own thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Robolectric.buildActivity(VideoPlayer_V3.class, new Intent().putExtra("flag", "true"))
                    .setup().pause().stop().destroy();
            // Passes only if no crash arrives within 500 ms after the screen is destroyed.
            assertFalse(Screen.until(() -> !crashes.isEmpty(), 500));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void aFailedConnectAfterOneCameraWasFoundSearchesAgainAndStreams() throws Exception {
        controller = Robolectric.buildActivity(VideoPlayer_V3.class, new Intent().putExtra("flag", "true")).setup();
        a = controller.get();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the first search goes out
        Thread.sleep(150); // the camera has answered it; then it goes off before the connect
        // Stopping the camera between its answer and the connect makes the connect fail.
        HostApp.camera.stop();
        Thread.sleep(400);
        ShadowLooper.idleMainLooper(); // one camera found: the connect goes nowhere
        // A new camera on the same folder is stored in HostApp.camera, so tearDown and later tests
        // use it.
        HostApp.camera = StandInCamera.start(HostApp.camera.folder());
        GlViewDec render = (GlViewDec) ((ViewGroup) a.findViewById(R.id.show_video_v3)).getChildAt(0);
        // Frames arriving within 10 s show that the screen searched again and connected to the new
        // camera.
        assertTrue(waitFor(() -> render.getFrameCount() > 0, 10000));
    }
}
