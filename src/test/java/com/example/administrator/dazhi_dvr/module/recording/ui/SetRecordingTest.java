/*
 * Exercises SetRecording's switches and the SetGravityInduction screen it opens, checking each tap
 * against the dialog shown, the camera setting it reaches and the stored preference. The first
 * test walks the successful path and dismisses each dialog with queding before the next tap. The
 * second repeats taps while the camera records and then while it is unreachable; in both cases
 * nothing may change.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.content.Intent;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.example.administrator.dazhi_dvr.module.SettingSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SetRecording — HDR, motion detection, audio, date stamp; › SetGravityInduction (G-sensor). */
@RunWith(RobolectricTestRunner.class)
public class SetRecordingTest {

    private SetRecording screen;

    /**
     * Runs before and after every test so each one starts from the same camera state, even after a
     * failure.
     */
    @Before
    @After
    public void camera() throws Exception {
        reset();
    }

    /**
     * The result type is inferred from the caller, so an id that is not a ShSwitchView fails with
     * a ClassCastException at the call.
     */
    private ShSwitchView view(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void hdrOnAudioOffAndGsensorHigh() {
        screen = Robolectric.buildActivity(SetRecording.class).setup().get();
        ShSwitchView hdr = view(screen, R.id.hdr), audio = view(screen, R.id.audio);
        // Starting state: HDR off, audio on. Each click flips one switch and sends the new value
        // to the camera.
        assertTrue(!hdr.isOn() && audio.isOn());
        hdr.performClick();
        assertTrue(dialog(screen.getString(R.string.shezhichenggon)));
        tap(screen.getString(R.string.queding));
        audio.performClick();
        assertTrue(dialog(screen.getString(R.string.shezhichenggon)));
        assertEquals("1", HostApp.camera.setting(2004));
        assertEquals("0", HostApp.camera.setting(2007));
        assertEquals("on", PreferenceUtil.getString("hdr", null));
        assertEquals("off", PreferenceUtil.getString("audio", null));
        tap(screen.getString(R.string.queding));

        // Robolectric records started activities instead of launching them, so the test builds
        // SetGravityInduction from the recorded intent itself.
        screen.setGravity(null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        SetGravityInduction gravity = Robolectric.buildActivity(SetGravityInduction.class, next).setup().get();
        ShSwitchView mid = view(gravity, R.id.zhong_sensitivity), high = view(gravity, R.id.gao_sensitivity);
        // zhong is the current sensitivity, so its switch is on and cannot be tapped.
        assertTrue(mid.isOn() && !mid.isEnabled());
        gravity.findViewById(R.id.bt_gao).performClick();
        assertTrue(dialog(gravity.getString(R.string.shezhichenggon)));
        assertEquals("3", HostApp.camera.setting(2011));
        assertEquals("gao", PreferenceUtil.getString("sensitivity", null));
        // A successful change moves the on state to gao and makes zhong tappable again; gao
        // becomes disabled only after queding.
        assertTrue(high.isOn() && !mid.isOn() && mid.isEnabled());
        tap(gravity.getString(R.string.queding));
        assertFalse(high.isEnabled());
    }

    @Test
    public void refusedWhileRecordingThenOffline() throws Exception {
        screen = Robolectric.buildActivity(SetRecording.class).setup().get();
        // Built without an intent, unlike in the first test, which opened it through SetRecording.
        SetGravityInduction gravity = Robolectric.buildActivity(SetGravityInduction.class).setup().get();
        send(Constant.START_MOVIE_RECORD);
        // bt_close is refused while recording: setting 2011 keeps its starting value and no
        // sensitivity preference is written.
        gravity.findViewById(R.id.bt_close).performClick();
        assertTrue(dialog(gravity.getString(R.string.shezhishibai)));
        tap(gravity.getString(R.string.queding));
        ShSwitchView close = view(gravity, R.id.close_sensitivity);
        assertTrue(!close.isOn() && close.isEnabled() && !view(gravity, R.id.zhong_sensitivity).isOn());
        assertNull(PreferenceUtil.getString("sensitivity", null));
        assertEquals("2", HostApp.camera.setting(2011));

        ShSwitchView date = view(screen, R.id.date);
        // Turning the date stamp off is refused, and dismissing that dialog puts the switch back
        // on.
        date.performClick();
        assertTrue(dialog(screen.getString(R.string.shezhishibai)));
        tap(screen.getString(R.string.queding));
        assertTrue(date.isOn());
        // turning it back sends "on", which the recording camera refuses too
        assertTrue(dialog(screen.getString(R.string.shezhishibai)));
        assertNull(PreferenceUtil.getString("date", null));
        // After both refusals, setting 2008 keeps its value and no date preference exists.
        assertEquals("1", HostApp.camera.setting(2008));

        send(Constant.STOP_MOVIE_RECORD);
        ShSwitchView motion = view(screen, R.id.motion);
        // Recording has stopped, so only the lost link causes this failure: the motion switch
        // stays on, and neither the preference nor the camera setting changes.
        offline(() -> {
            motion.performClick();
            assertTrue(toast(screen.getString(R.string.lianjieshibai)));
        });
        assertTrue(motion.isOn());
        assertNull(PreferenceUtil.getString("motion", null));
        assertEquals("0", HostApp.camera.setting(2006));
    }
}
