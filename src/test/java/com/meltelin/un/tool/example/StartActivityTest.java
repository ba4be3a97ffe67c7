/*
 * Runs the SDK example activities against HostApp.camera, whose device side answers with UID. One
 * test walks the full flow: the UID appears after the search, the config shows in the log, video
 * frames reach the renderer, and the QR-code connect result finishes StartActivity. A second test
 * reads a raw 12322 search reply holding two LanSearchInfo records, and a third has the camera
 * vanish between search and connect. Replies arrive on other threads and post to the main thread,
 * so waiting is done through waitFor, which keeps the main looper running.
 */
package com.meltelin.un.tool.example;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.Screen;
import com.meltelin.un.tool.R;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.UNIOCtrlDefs.LanSearchInfo;
import com.meltelin.un.tool.util.UNJni;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.GlViewDec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK example, and the SDK's search reply as its callers read it. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * The UID the camera sends; the test expects it in the sid view and in every search record.
     */
    private static final String UID = "CDR-STANDIN-0001";

    private static boolean waitFor(BooleanSupplier cond, long ms) {
        // Screen.until does the polling; each poll first idles the main looper for 100 ms so that
        // callbacks posted from network threads run before cond is checked.
        return Screen.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return cond.getAsBoolean();
        }, ms);
    }

    @Test
    public void showsUidGetsConfigStreamsAndExitsAfterQrCode() {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity a = c.get();
        TextView sid = a.findViewById(R.id.sid);
        assertTrue(waitFor(() -> UID.equals(sid.getText().toString()), 8000));

        a.findViewById(R.id.get_config).performClick();
        // The config answer is checked only through StartActivity's log lines, by matching its
        // ssid, password and ip text.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("StartActivity").stream()
                .anyMatch(l -> l.msg.contains("ssid=CDR-STANDIN, password=12345678, ip=127.0.0.1")), 3000));

        a.findViewById(R.id.go_video).performClick();
        // Robolectric records the started intent without launching it, so the test builds
        // ShowVideoActivity from that intent itself.
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowVideoActivity.class.getName(), video.getComponent().getClassName());
        ActivityController<ShowVideoActivity> v = Robolectric.buildActivity(ShowVideoActivity.class, video).setup();
        // The renderer is the first child of the show_video container.
        GlViewDec render = (GlViewDec) ((ViewGroup) v.get().findViewById(R.id.show_video)).getChildAt(0);
        assertTrue(waitFor(() -> render.getFrameCount() > 0, 3000));
        // The video activity is torn down before the QR step, so its lifecycle ends before
        // StartActivity goes on.
        v.pause().stop().destroy();

        a.findViewById(R.id.qrcode).performClick();
        ShadowActivity.IntentForResult qr = shadowOf(a).getNextStartedActivityForResult();
        // The QR screen is started for a result with CONNECT_REQUEST_CODE, and the result below is
        // routed back under that code.
        assertEquals(StartActivity.CONNECT_REQUEST_CODE, qr.requestCode);
        ConnectFragmentActivity q = Robolectric.buildActivity(ConnectFragmentActivity.class, qr.intent).setup().get();
        ((EditText) q.findViewById(R.id.wifi_ssid)).setText("CDR-STANDIN");
        // make_qrcode runs after the SSID is entered and should leave a drawable in qrcode_image.
        q.findViewById(R.id.make_qrcode).performClick();
        assertNotNull(((ImageView) q.findViewById(R.id.qrcode_image)).getDrawable());
        q.findViewById(R.id.connect_done).performClick();
        assertTrue(q.isFinishing());
        assertEquals(StartActivity.CONNECT_RESULT_CODE, shadowOf(q).getResultCode());
        // The result is handed back by hand with null data, and StartActivity has to finish on
        // CONNECT_RESULT_CODE alone.
        shadowOf(a).receiveResult(qr.intent, shadowOf(q).getResultCode(), null);
        assertTrue(waitFor(a::isFinishing, 2000));
        c.pause().stop().destroy();
    }

    @Test
    public void searchReplyWithSeveralRecordsIsReadRecordByRecord() throws Exception {
        UNTool tool = UNTool.getInstance();
        AtomicReference<IOCtrlReturnMsg> reply = new AtomicReference<>();
        tool.initTool(RuntimeEnvironment.getApplication());
        // Only 12322 messages are kept, and a later one overwrites an earlier one.
        tool.setCallbackListener(m -> {
            if (m.getIOCTRLType() == 12322) {
                reply.set(m);
            }
        });
        try {
            tool.sendSearchDevice();
            UNJni.jni_searchDevice(); // a second answer within the same search window
            assertTrue(Screen.until(() -> reply.get() != null, 3000));
            int size = LanSearchInfo.getTotalSize();
            // Both answers arrive in a single message whose length is two whole records, not as
            // two separate messages.
            assertEquals(2 * size, reply.get().getLen());
            for (int i = 0; i < 2; i++) {
                // Record i starts at byte i × size, so with size bytes per record the second one
                // starts at offset size.
                LanSearchInfo info = new LanSearchInfo(reply.get().getData(), i * size);
                assertEquals(UID, new String(info.UID, "UTF-8").trim());
                assertEquals("127.0.0.1", new String(info.IP, "UTF-8").trim());
                // The expected port is read the same way as the link port, from un.link.port with
                // 18255 as the default.
                assertEquals((int) Integer.getInteger("un.link.port", 18255), info.port);
            }
        } finally {
            // Done in finally so that the client is shut down even when an assertion fails.
            tool.deInitTool(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void aFailedConnectAfterOneCameraWasFoundSearchesAgain() throws Exception {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        TextView sid = c.get().findViewById(R.id.sid);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the first search goes out
        Thread.sleep(150); // the camera has answered it; then it goes off before the connect
        // Stopped only after its search answer is in, so the activity has already found one
        // camera.
        HostApp.camera.stop();
        // Gives the stop time to take effect before the main looper runs the connect.
        Thread.sleep(400);
        ShadowLooper.idleMainLooper(); // one camera found: the connect goes nowhere
        // A new camera is started on the same folder, so it should answer with the same UID.
        HostApp.camera = StandInCamera.start(HostApp.camera.folder());
        // The UID can appear only if the activity searches again after the failed connect.
        assertTrue(waitFor(() -> UID.equals(sid.getText().toString()), 10000));
        c.pause().stop().destroy();
    }
}
