/*
 * Checks the VideoQuality screen's two switches against the camera and the stored quality
 * preference, using the SettingSteps helpers for dialogs, taps, commands and going offline. Each
 * change is checked in three places: the switch states, camera setting 2002 and the quality
 * preference.
 */
package com.example.administrator.dazhi_dvr.module.quality.ui;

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

/** VideoQuality, 1080p / 720p. */
@RunWith(RobolectricTestRunner.class)
public class VideoQualityTest {

    private VideoQuality screen;
    private ShSwitchView v1080, v720;

    /**
     * Runs before and after each test, so the camera and its settings are reset even when a test
     * fails midway.
     */
    @Before
    @After
    public void camera() throws Exception {
        reset();
    }

    private void open() {
        screen = Robolectric.buildActivity(VideoQuality.class).setup().get();
        v1080 = screen.findViewById(R.id.video1080);
        v720 = screen.findViewById(R.id.video720);
    }

    @Test
    public void picks720() {
        open();
        // The current choice is on and disabled, so it cannot be picked again.
        assertTrue(v1080.isOn() && !v1080.isEnabled());
        screen.findViewById(R.id.bt_720).performClick();
        assertTrue(dialog(screen.getString(R.string.shezhichenggon)));
        assertEquals("1", HostApp.camera.setting(2002));
        assertEquals("video720", PreferenceUtil.getString("quality", null));
        // A successful change swaps the pair: 720 is on, and 1080 is off but tappable again.
        assertTrue(v720.isOn() && !v1080.isOn() && v1080.isEnabled());
        tap(screen.getString(R.string.queding));
        // The new choice becomes disabled only once queding closes the dialog.
        assertFalse(v720.isEnabled());
    }

    @Test
    public void refusedWhileRecordingThenOffline() throws Exception {
        open();
        // While the camera records, the change is refused.
        send(Constant.START_MOVIE_RECORD);
        screen.findViewById(R.id.bt_720).performClick();
        assertTrue(dialog(screen.getString(R.string.shezhishibai)));
        tap(screen.getString(R.string.queding));
        // After the refusal the 720 switch is back off and still tappable, and neither the camera
        // nor the preference has changed.
        assertTrue(!v720.isOn() && v720.isEnabled());
        assertNull(PreferenceUtil.getString("quality", null));
        assertEquals("0", HostApp.camera.setting(2002));

        send(Constant.STOP_MOVIE_RECORD);
        // Without a link the tap shows the lianjieshibai toast instead of a dialog and leaves
        // everything as it was.
        offline(() -> {
            screen.findViewById(R.id.bt_720).performClick();
            assertTrue(toast(screen.getString(R.string.lianjieshibai)));
        });
        assertTrue(!v720.isOn() && v720.isEnabled());
        assertNull(PreferenceUtil.getString("quality", null));
        assertEquals("0", HostApp.camera.setting(2002));
    }
}
