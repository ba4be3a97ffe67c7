/*
 * Checks SetLanguage in one activity whose steps build on each other, so their order matters. At
 * start the Chinese switch is on and disabled. Tapping the English row opens a confirmation
 * dialog, and Yes stores en under language, switches the string resources, flips the switches and
 * starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. Tapping Chinese and cancelling changes
 * nothing, while confirming stores cn and brings the Chinese strings back.
 */
package com.example.administrator.dazhi_dvr.module.language.ui;

import android.content.Intent;

import com.example.administrator.dazhi_dvr.MainActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.Screen;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.example.administrator.dazhi_dvr.MainActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetLanguage switches Chinese / English and returns to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SetLanguageTest {

    @Test
    public void switchesLanguageAndReturnsToMain() {
        SetLanguage screen = Robolectric.buildActivity(SetLanguage.class).setup().get();
        ShSwitchView chinese = screen.findViewById(R.id.chinese);
        ShSwitchView english = screen.findViewById(R.id.english);
        // The current language's switch is on and disabled, so it can't be turned off directly.
        assertTrue(chinese.isOn());
        assertFalse(chinese.isEnabled());
        screen.findViewById(R.id.bt_english).performClick();
        // The dialog's texts come in view-tree order: title, message, then the two buttons.
        assertEquals(Arrays.asList("Language setting", "Set the language to English", "Yes", "Cancel"),
                Screen.dialogTexts());
        press("Yes");
        assertEquals("en", PreferenceUtil.getString("language", null));
        // Reading R.string.queding checks that the app's resources changed language, not just the
        // stored preference.
        assertEquals("OK", screen.getString(R.string.queding));
        assertTrue(chinese.isEnabled());
        assertFalse(chinese.isOn());
        // This consumes the started intent, so the one read at the end can only come from the
        // Chinese confirm.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        screen.findViewById(R.id.bt_chinese).performClick();
        press("取消");   // cancel: the switch goes back off, nothing changes
        assertFalse(chinese.isOn());
        assertEquals("en", PreferenceUtil.getString("language", null));
        screen.findViewById(R.id.bt_chinese).performClick();
        // After the earlier switch the dialog's own strings are still Chinese, so the buttons are
        // found by their Chinese text.
        assertTrue(Screen.dialogTexts().contains("将语言设置为简体中文"));
        press("确定");
        assertEquals("cn", PreferenceUtil.getString("language", null));
        // The resources are back to Chinese, and the English switch is off again.
        assertEquals("确定", screen.getString(R.string.queding));
        assertFalse(english.isOn());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
