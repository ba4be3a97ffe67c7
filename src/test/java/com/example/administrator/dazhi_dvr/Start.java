/*
 * Launches the app under Robolectric with native graphics and reports what a user would see, as a
 * JUnit method that asserts nothing and only prints. The default path builds Welcome2 and waits
 * for it to start an activity. It then builds MainActivity from that same intent, waits for a
 * dialog, and prints the Wi-Fi SSID, the camera's recording state, the screen and dialog texts and
 * the screenshot path. The sdk path polls the sid view until its text contains CDR-.
 */
package com.example.administrator.dazhi_dvr;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meltelin.un.tool.example.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (README): HostApp plays the phone's part and starts the stand-in camera; this
 * launches Welcome2 as the launcher would, lets it hand over to MainActivity, prints what the main
 * screen shows and saves target/main.png. With -Dstart=sdk it launches the SDK example StartActivity,
 * waits for the camera's UID and saves target/start_sdk.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        if ("sdk".equals(System.getProperty("start"))) {
            Activity sdk = Robolectric.buildActivity(StartActivity.class).setup().get();
            TextView sid = sdk.findViewById(com.meltelin.un.tool.R.id.sid);
            // until's result is ignored, so after 10 s the text is printed as it stands.
            Screen.until(() -> sid.getText().toString().contains("CDR-"), 10000);
            System.out.println("StartActivity shows: " + sid.getText());
            System.out.println("Screenshot: " + Screen.screenshot(sdk, "start_sdk"));
            return;
        }
        Activity welcome = Robolectric.buildActivity(Welcome2.class).setup().get();
        // peekNextStartedActivity only looks, and getNextStartedActivity on the next line takes
        // the intent off the queue.
        Screen.until(() -> shadowOf(welcome).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        System.out.println("Welcome2 hands over to " + next.getComponent().getShortClassName());
        // Building from next gives MainActivity the same extras and flags that Welcome2 set.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The wait ends when any dialog with text is showing, or after 5 s.
        Screen.until(() -> !Screen.dialogTexts().isEmpty(), 5000);
        System.out.println("Wi-Fi: " + HostApp.wifiManager.getConnectionInfo().getSSID()
                + ", camera recording: " + HostApp.camera.isRecording());
        System.out.println("MainActivity shows: " + Screen.texts(main.getWindow().getDecorView()));
        System.out.println("Dialog: " + Screen.dialogTexts());
        System.out.println("Screenshot: " + Screen.screenshot(main, "main"));
    }
}
