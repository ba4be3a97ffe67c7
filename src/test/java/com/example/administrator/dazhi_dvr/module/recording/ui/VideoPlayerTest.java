/*
 * Checks that VideoPlayer, opened with flag "true", plays the live stream for the camera family
 * VLCApplication reports, and that the activity's pause and resume stop and restart it.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.example.administrator.dazhi_dvr.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.videolan.libvlc.VLCApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VideoPlayer plays the live stream VLCApplication chose for a family-1 camera while shown. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @After
    public void tearDown() {
        // The ssid property is process-wide, so it is cleared for later tests.
        System.clearProperty("ssid");
    }

    @Test
    public void playsFamilyOneLiveUrlWhileShown() {
        System.setProperty("ssid", "ACV_DVR_TEST");
        // The application's onCreate runs again after the property is set, and
        // VLCApplication.getWifiSsid then reports 1.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(1, VLCApplication.getWifiSsid());
        ActivityController<VideoPlayer> c = Robolectric.buildActivity(VideoPlayer.class,
                new Intent().putExtra("flag", "true")).setup();
        VideoPlayer a = c.get();
        VideoView video = a.findViewById(R.id.live_video_view);
        View loading = a.findViewById(R.id.live_loading);
        assertEquals("rtsp://192.168.1.254/XXXX.mov", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Firing the prepared listener by hand is what hides the loading view.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, loading.getVisibility());
        // Pausing the activity stops the video, and resuming starts it again.
        c.pause();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        c.resume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // colseVideoPlayer(null) finishes the activity; the controller is then driven to destroy
        // so nothing stays running.
        a.colseVideoPlayer(null);
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }
}
