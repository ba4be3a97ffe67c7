/*
 * Tests the VideoSubsection screen's loop-segment switches under Robolectric: with the camera
 * answering, while a refusal is arranged, and with no connection. Each test first arranges the
 * camera and preferences through SettingSteps, the network or the stored "subsection" value, and
 * only then opens the screen, because the screen reads them when it is set up. Results are checked
 * in three places: the switch states, the stored "subsection" preference, and the camera's setting
 * 2003 as HostApp.camera reports it.
 */
package com.example.administrator.dazhi_dvr.module.subsection.ui;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.Screen;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.example.administrator.dazhi_dvr.module.SettingSteps.*;
import static org.junit.Assert.*;

/** VideoSubsection, loop segment 1/2/3/5/10 min (family 2 reads it back with cmd=3033). */
@RunWith(RobolectricTestRunner.class)
public class VideoSubsectionTest {

    /**
     * Set by open() so that a test can look up more views on the same activity later.
     */
    private VideoSubsection screen;

    @Before
    @After
    public void camera() throws Exception {
        reset();
    }

    private ShSwitchView open(int id) {
        // setup() takes the activity through create, start and resume, so its read-back has
        // already begun when the switch is returned.
        screen = Robolectric.buildActivity(VideoSubsection.class).setup().get();
        return screen.findViewById(id);
    }

    @Test
    public void readsTwoBackThenPicksTen() throws Exception {
        // Sent before open() so that it is already in place when the screen reads back on
        // creation.
        send(Constant.SUBSECTION_2);
        ShSwitchView two = open(R.id.two);
        // the read-back turns "two" on, which sends it again; that first answer shows no dialog
        assertTrue(Screen.until(() -> "two".equals(PreferenceUtil.getString("subsection", null)), 5000));
        // The selected switch is both on and disabled, so it can't be tapped off again.
        assertTrue(two.isOn() && !two.isEnabled());
        assertTrue(Screen.dialogTexts().isEmpty());

        // The choice is made through the bt_ten button, not by toggling the switch.
        screen.findViewById(R.id.bt_ten).performClick();
        assertTrue(dialog(screen.getString(R.string.shezhichenggon)));
        assertEquals("4", HostApp.camera.setting(2003));
        assertEquals("ten", PreferenceUtil.getString("subsection", null));
        ShSwitchView ten = screen.findViewById(R.id.ten);
        // Choosing ten turns two off and enables it again, while ten stays enabled until the
        // dialog is confirmed.
        assertTrue(ten.isOn() && !two.isOn() && two.isEnabled());
        tap(screen.getString(R.string.queding));
        assertFalse(ten.isEnabled());
    }

    @Test
    public void family1ShowsStoredChoiceAndRefusalTurnsItOff() throws Exception {
        HostApp.wifi(RuntimeEnvironment.getApplication(), "ACV_DVR_01", true, true);
        PreferenceUtil.commitString("subsection", "five");
        ShSwitchView five = open(R.id.five);
        // Here "five" comes from the preference stored just before opening, and it is shown on and
        // locked.
        assertTrue(five.isOn() && !five.isEnabled());

        // Sent before the tap so that the choice of one ends in the failure dialog.
        send(Constant.START_MOVIE_RECORD);
        screen.findViewById(R.id.bt_one).performClick();
        assertTrue(dialog(screen.getString(R.string.shezhishibai)));
        tap(screen.getString(R.string.queding));
        ShSwitchView one = screen.findViewById(R.id.one);
        // After the refusal no switch is on, not even the stored five, yet the preference and
        // setting 2003 keep their earlier values.
        assertTrue(!one.isOn() && one.isEnabled() && !five.isOn());
        assertEquals("five", PreferenceUtil.getString("subsection", null));
        assertEquals("2", HostApp.camera.setting(2003));
    }

    @Test
    public void offlineReadBackAndChoice() throws Exception {
        offline(() -> {
            ShSwitchView ten = open(R.id.ten);
            assertTrue(toast(screen.getString(R.string.lianjieshibai)));
            assertFalse(((ShSwitchView) screen.findViewById(R.id.three)).isOn());
            screen.findViewById(R.id.bt_ten).performClick();
            // A count of 2 means the tap gave a second toast on top of the one from opening.
            assertTrue(Screen.until(() -> ShadowToast.shownToastCount() == 2, 5000));
            assertTrue(!ten.isOn() && ten.isEnabled());
        });
        // Offline, nothing was ever stored and setting 2003 keeps the value 2 that it started
        // with.
        assertNull(PreferenceUtil.getString("subsection", null));
        assertEquals("2", HostApp.camera.setting(2003));
    }
}
