/*
 * Tests the other-settings screen and its volume screen against the camera. SettingSteps.reset
 * runs before and after every test, and each test opens QiTaSet, drives a switch or button, then
 * checks the dialog or toast text, the camera's numbered setting and the stored preference. send,
 * dialog, tap, toast and offline all come from SettingSteps. formatOnlyWithCard copies the card
 * folders aside and copies them back in finally, because a format empties them.
 */
package com.example.administrator.dazhi_dvr.module.set.ui;

import android.content.Intent;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.MainActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.constant.Constant;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.quality.ui.VideoQuality;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.StandInCamera;

import static com.example.administrator.dazhi_dvr.Screen.dialogTexts;
import static com.example.administrator.dazhi_dvr.module.SettingSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QiTaSet — ADAS, parking monitoring, version, restore defaults, format card, volume (SetVolume). */
@RunWith(RobolectricTestRunner.class)
public class QiTaSetTest {

    private QiTaSet screen;
    private ShSwitchView adas;

    /**
     * One method carries both annotations, so reset runs on each side of every test.
     */
    @Before
    @After
    public void camera() throws Exception {
        reset();
    }

    /**
     * Each call builds a new activity, and adas then refers to that screen's switch.
     */
    private void open() {
        screen = Robolectric.buildActivity(QiTaSet.class).setup().get();
        adas = screen.findViewById(R.id.adas);
    }

    @Test
    public void adasVersionAndVolume() throws Exception {
        open();
        adas.performClick();
        assertTrue(dialog(screen.getString(R.string.shezhichenggon)));
        // The ADAS switch is expected to set camera setting 2020 to "1" and store "on" under the
        // adas preference.
        assertEquals("1", HostApp.camera.setting(2020));
        assertEquals("on", PreferenceUtil.getString("adas", null));
        tap(screen.getString(R.string.queding));

        screen.banBenXinXi(null);
        // The version dialog joins the firmware constant and app version "1.0" with a blank line
        // between.
        assertTrue(dialog(screen.getString(R.string.jiluyibanben) + StandInCamera.FIRMWARE + "\n\n"
                + screen.getString(R.string.appbanben) + "1.0"));

        screen.findViewById(R.id.show_volume).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Robolectric does not launch the started activity, so the captured intent is used to
        // build SetVolume by hand.
        SetVolume volume = Robolectric.buildActivity(SetVolume.class, next).setup().get();
        volume.findViewById(R.id.volume_gao).performClick();
        assertTrue(dialog(screen.getString(R.string.shezhichenggon)));
        assertEquals("2", HostApp.camera.setting(2022));
        assertEquals("high", PreferenceUtil.getString("volume", null));
        // Choosing high is expected to leave the volume_z switch off.
        assertFalse(((ShSwitchView) volume.findViewById(R.id.volume_z)).isOn());
    }

    @Test
    public void formatOnlyWithCard() throws Exception {
        File[] dirs = {new File(HostApp.camera.folder(), "CARDV/MOVIE"), new File(HostApp.camera.folder(), "CARDV/PHOTO")};
        File keep = Files.createTempDirectory("card").toFile();
        for (File dir : dirs) {
            for (File f : dir.listFiles()) {
                // Backups go under keep in subfolders named after each card folder.
                new File(keep, dir.getName()).mkdirs();
                Files.copy(f.toPath(), new File(keep, dir.getName() + "/" + f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        try {
            open();
            HostApp.camera.setCardIn(false);
            screen.formatCard(null);
            assertTrue(toast(screen.getString(R.string.nocard)));
            // Without a card, the confirm dialog must never appear.
            assertTrue(dialogTexts().isEmpty());

            HostApp.camera.setCardIn(true);
            screen.formatCard(null);
            assertTrue(dialog(screen.getString(R.string.isformatcard)));
            // The files are checked before confirming, so the zero count afterwards shows the
            // format emptied both folders.
            assertTrue(dirs[0].list().length > 0);
            tap(screen.getString(R.string.queding));
            assertTrue(toast(screen.getString(R.string.geshihuachenggon)));
            assertEquals(0, dirs[0].list().length + dirs[1].list().length);
        } finally {
            for (File dir : dirs) {
                for (File f : new File(keep, dir.getName()).listFiles()) {
                    // REPLACE_EXISTING lets the restore succeed even when files remain, for
                    // example after a failed format.
                    Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES,
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    @Test
    public void restoreDefaultsRefusedWhileRecordingThenDone() throws Exception {
        // Puts the camera and preferences into a non-default state so a restore can be seen.
        send(Constant.VIDEO_720);
        PreferenceUtil.commitString("quality", "video720");
        PreferenceUtil.commitString("adas", "on");
        open();
        assertTrue(adas.isOn());

        send(Constant.START_MOVIE_RECORD);
        screen.defaultSet(null);
        assertTrue(dialog(screen.getString(R.string.ismoren)));
        tap(screen.getString(R.string.queding));
        assertTrue(toast(screen.getString(R.string.morencuowu)));
        // While recording, the restore is refused: setting 2002 and the quality preference stay as
        // they were.
        assertEquals("1", HostApp.camera.setting(2002));
        assertEquals("video720", PreferenceUtil.getString("quality", null));

        send(Constant.STOP_MOVIE_RECORD);
        screen.defaultSet(null);
        tap(screen.getString(R.string.queding));
        assertTrue(toast(screen.getString(R.string.morenchenggon)));
        assertEquals("0", HostApp.camera.setting(2002));
        assertFalse(adas.isOn());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // On success, MainActivity is started with exactly FLAG_ACTIVITY_CLEAR_TOP as its flags,
        // and a fresh VideoQuality shows 1080 on.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        VideoQuality quality = Robolectric.buildActivity(VideoQuality.class).setup().get();
        assertTrue(((ShSwitchView) quality.findViewById(R.id.video1080)).isOn());
    }

    @Test
    public void adasRefusedWhileRecordingThenOffline() throws Exception {
        open();
        send(Constant.START_MOVIE_RECORD);
        adas.performClick();
        assertTrue(dialog(screen.getString(R.string.shezhishibai)));
        tap(screen.getString(R.string.queding));
        // The switch flips back after the refusal, and that sends "off", which the recording
        // camera refuses as well.
        assertFalse(adas.isOn());
        // turning it back sends "off", which the recording camera refuses too
        assertTrue(dialog(screen.getString(R.string.shezhishibai)));
        assertNull(PreferenceUtil.getString("adas", null));
        assertEquals("0", HostApp.camera.setting(2020));

        send(Constant.STOP_MOVIE_RECORD);
        ShSwitchView parking = screen.findViewById(R.id.parking_monitoring);
        // offline runs the block while the camera cannot be reached. The test expects the parking
        // switch to read on afterwards, with no preference stored and setting 2021 still "0".
        offline(() -> {
            parking.performClick();
            assertTrue(toast(screen.getString(R.string.lianjieshibai)));
        });
        assertTrue(parking.isOn());
        assertNull(PreferenceUtil.getString("parking_monitoring", null));
        assertEquals("0", HostApp.camera.setting(2021));
    }
}
