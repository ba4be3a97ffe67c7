/*
 * Runs MultiSelectDowload against the camera's real files and checks what lands on the phone, what
 * each row shows, and how taps pause, resume and delete. open() builds the screen from a list of
 * names and an optional tag. state() polls a row's state text, because downloads finish on
 * FileDownloader's own threads. The slow-link tests route HTTP through stallingProxy, a local
 * proxy whose answer pipe stops after a set number of bytes. Its sockets are gathered in a list so
 * each test can close them and drop the link.
 */
package com.example.administrator.dazhi_dvr.module.sd.ui;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.P0;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.SOS;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.V0;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.picture;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.str;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MultiSelectDowload downloads the camera's files with FileDownloader for real. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectDowloadTest {

    /**
     * Rebound by each open(), so row() reads the latest screen.
     */
    private ListView rows;

    private MultiSelectDowload open(Integer tag, String... names) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiSelectDowload.class);
        intent.putExtra("multi_list", new ArrayList<>(Arrays.asList(names)));
        // With no tag the names are fetched as photos from CARDV/PHOTO into DVRphoto; with tag 1
        // they are fetched as videos from CARDV/MOVIE into DVRvideo.
        if (tag != null) {
            intent.putExtra("tag", tag);
        }
        MultiSelectDowload activity = Robolectric.buildActivity(MultiSelectDowload.class, intent).setup().get();
        rows = activity.findViewById(R.id.multi_listview);
        return activity;
    }

    private View row(int pos) {
        // This is a child index, not an adapter position: the two agree only while the list shows
        // its first item at the top.
        return rows.getChildAt(pos);
    }

    private boolean state(int pos, int text) {
        // Waits up to 5 s for the row's state text to match.
        return until(() -> str(text).equals(((TextView) row(pos).findViewById(R.id.multi_state)).getText().toString()));
    }

    private static boolean until(BooleanSupplier cond) {
        return Screen.until(cond, 5000);
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static File card(String dir, String name) {
        // Path of a file in the camera's own folder under CARDV.
        return new File(HostApp.camera.folder(), "CARDV/" + dir + "/" + name);
    }

    @Test
    public void downloadsToThePhoneAndDeletes() throws IOException {
        open(1, V0, SOS);
        // Both rows must finish, and the saved bytes must equal the camera's; SOS also comes from
        // MOVIE and lands beside V0.
        assertTrue(state(0, R.string.xiazaiwancheng) && state(1, R.string.xiazaiwancheng));
        File saved = new File(Environment.getExternalStorageDirectory(), "DVRvideo/" + V0);
        assertArrayEquals(bytes(card("MOVIE", V0)), bytes(saved));
        assertArrayEquals(bytes(card("MOVIE", SOS)), bytes(new File(saved.getParentFile(), SOS)));
        // Row texts in order: name, downloaded size, total size, state.
        assertEquals(Arrays.asList(V0, "0.07MB", "0.07MB", str(R.string.xiazaiwancheng)), Screen.texts(row(0)));
        assertTrue(Screen.until(() -> picture(row(0).findViewById(R.id.multi_image)), 5000));

        open(1, V0);   // already on the phone: offered for delete at once
        // The file is already on the phone, so the test waits for the button to carry tag 3 before
        // tapping it.
        assertTrue(until(() -> Integer.valueOf(3).equals(row(0).findViewById(R.id.multi_button).getTag())));
        row(0).findViewById(R.id.multi_button).performClick();
        // Deleting removes the phone copy, shows the filedelete toast and zeroes both sizes; a
        // second tap downloads the file again.
        assertTrue(toast(R.string.filedelete));
        assertFalse(saved.exists());
        assertEquals(Arrays.asList(V0, "0KB", "0KB", str(R.string.finish_delete)), Screen.texts(row(0)));
        row(0).findViewById(R.id.multi_button).performClick();
        assertTrue(state(0, R.string.xiazaiwancheng));
        assertArrayEquals(bytes(card("MOVIE", V0)), bytes(saved));

        open(null, P0);
        assertTrue(state(0, R.string.xiazaiwancheng));
        assertArrayEquals(bytes(card("PHOTO", P0)), bytes(new File(Environment.getExternalStorageDirectory(), "DVRphoto/" + P0)));
    }

    @Test
    public void pausesAndResumes() throws IOException {
        String port = System.getProperty("http.proxyPort");
        List<Closeable> held = new CopyOnWriteArrayList<>();
        // The proxy forwards only 30500 bytes of each answer, fewer than the file holds, so the
        // row stalls partway.
        try (ServerSocket proxy = stallingProxy(30500, held)) {
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            open(1, V0);
            assertTrue(state(0, R.string.now_download));
            // the link has stalled and the row's last progress has been shown (it shows no change for 100 ms)
            String[] shown = {""};
            int[] same = {0};
            assertTrue(until(() -> {
                // same counts consecutive polls with unchanged texts and resets on any change;
                // five unchanged polls in a row after the stall count as settled.
                same[0] = Screen.texts(row(0)).toString().equals(shown[0]) ? same[0] + 1 : 0;
                shown[0] = Screen.texts(row(0)).toString();
                return held.contains(proxy) && same[0] >= 5;
            }));
            ProgressBar bar = row(0).findViewById(R.id.multi_progressbar);
            // Partway means progress strictly between zero and the maximum, the downloaded size in
            // KB and the total in MB.
            assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
            assertTrue(Screen.texts(row(0)).get(1).matches("[0-9]+KB"));
            assertEquals("0.07MB", Screen.texts(row(0)).get(2));
            // Tapping the running row pauses it.
            row(0).findViewById(R.id.multi_button).performClick();
            assertTrue(state(0, R.string.download_pause));
        } finally {
            // Restoring the port and closing every held socket and the server drops the link and
            // ends the proxy's accept loop.
            System.setProperty("http.proxyPort", port);
            for (Closeable c : held) {
                c.close();
            }
        }
        File saved = new File(Environment.getExternalStorageDirectory(), "DVRvideo/" + V0);
        // A paused download leaves no finished file at the target name.
        assertFalse(saved.exists());
        // FileDownloader's thread of the paused download has let go (as a person's second tap finds it)
        assertTrue(until(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace ->
                Arrays.stream(trace).anyMatch(f -> f.getClassName().endsWith(".DownloadLaunchRunnable")))));
        // The proxy is gone, so resuming fetches straight from the camera and runs to completion.
        row(0).findViewById(R.id.multi_button).performClick();
        assertTrue(state(0, R.string.xiazaiwancheng));
        assertArrayEquals(bytes(card("MOVIE", V0)), bytes(saved));
    }

    @Test
    public void fullDiskStopsDownloads() {
        // Registers zero free and zero available blocks for external storage, so the download
        // finds the disk full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        open(1, V0);
        // A full disk shows cipanbuzu and saves nothing; zhidaole then closes the dialog.
        assertTrue(until(() -> Screen.dialogTexts().contains(str(R.string.cipanbuzu))));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DVRvideo/" + V0).exists());
        SdCardTest.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.zhidaole);
        assertTrue(Screen.dialogTexts().isEmpty());
    }

    @Test
    public void scrollingLeavesEachRowWithItsOwnDownload() throws IOException {
        String[] names = new String[6];
        for (int i = 0; i < names.length; i++) {
            // %02d pads the index, so i = 5 gives a name ending in 05.MOV; each name is a copy of
            // V0 on the camera.
            names[i] = String.format("20240102_1200%02d.MOV", i);
            Files.copy(card("MOVIE", V0).toPath(), card("MOVIE", names[i]).toPath());
        }
        try {
            open(1, names);
            assertTrue(state(0, R.string.xiazaiwancheng));
            // Once row 0 has finished, tapping it deletes the phone copy.
            row(0).findViewById(R.id.multi_button).performClick();
            File saved = new File(Environment.getExternalStorageDirectory(), "DVRvideo/" + names[0]);
            assertFalse(saved.exists());
            // the user scrolls to the last file and back, so the list shows its rows again
            rows.setSelection(names.length - 1);
            assertTrue(until(() -> rows.getFirstVisiblePosition() > 0 && rows.getLastVisiblePosition() == names.length - 1));
            rows.setSelection(0);
            assertTrue(until(() -> rows.getFirstVisiblePosition() == 0));
            // The other five must finish while row 0's file stays absent for a second. Scrolling
            // rebinds the row views, and row 0 must neither download again nor lose its
            // finish_delete state.
            assertTrue(until(() -> Arrays.stream(names).skip(1).allMatch(n -> new File(saved.getParentFile(), n).exists())));
            assertFalse(Screen.until(saved::exists, 1000));
            assertEquals(Arrays.asList(names[0], "0KB", "0KB", str(R.string.finish_delete)), Screen.texts(row(0)));
        } finally {
            // Only the camera copies are removed here; the phone copies stay.
            for (String name : names) {
                card("MOVIE", name).delete();
            }
        }
    }

    @Test
    public void aTapBeforeTheFirstAnswerDoesNothing() throws IOException {
        // With limit 0 the answer pipe forwards nothing and marks the stall at once, so the row
        // has received no answer when it is tapped.
        throughStalledLink(0, () -> {
            row(0).findViewById(R.id.multi_button).performClick();   // nothing to pause, start or delete yet
            assertTrue(state(0, R.string.multi_wait_dowload));
        });
    }

    @Test
    public void aLinkDroppedWhileDownloadingLeavesTheRowToStartAgain() throws IOException {
        // throughStalledLink's finally drops the link once the row shows now_download; the row
        // then shows xiazaishibai, and a tap starts the download again without the proxy.
        throughStalledLink(30500, () -> assertTrue(state(0, R.string.now_download)));
        assertTrue(state(0, R.string.xiazaishibai));
        row(0).findViewById(R.id.multi_button).performClick();
        assertTrue(state(0, R.string.xiazaiwancheng));
        assertArrayEquals(bytes(card("MOVIE", V0)), bytes(new File(Environment.getExternalStorageDirectory(), "DVRvideo/" + V0)));
    }

    /** Opens V0's download through a link that stalls after limit bytes, runs then, and drops the link. */
    private void throughStalledLink(int limit, Runnable then) throws IOException {
        String port = System.getProperty("http.proxyPort");
        List<Closeable> held = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = stallingProxy(limit, held)) {
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            open(1, V0);
            // Waits until the proxy has held back an answer, so then runs against a stalled link.
            assertTrue(until(() -> held.contains(proxy)));
            then.run();
        } finally {
            System.setProperty("http.proxyPort", port);
            for (Closeable c : held) {
                c.close();
            }
        }
    }

    /**
     * A proxy to the camera that holds each answer after its first limit bytes (a slow link); held gets
     * the sockets, and the server itself once an answer is held.
     */
    private static ServerSocket stallingProxy(int limit, List<Closeable> held) throws IOException {
        // Port 0 takes any free port, and binding to loopback keeps the proxy local.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket phone = server.accept();
                    // Each phone connection gets its own connection to the camera's port.
                    Socket camera = new Socket(InetAddress.getLoopbackAddress(), HostApp.camera.port());
                    held.add(phone);
                    held.add(camera);
                    // Requests pass through whole; only the answer is cut at limit, and reaching
                    // that limit adds the server to held, which is what the waits watch for.
                    pipe(phone.getInputStream(), camera.getOutputStream(), Long.MAX_VALUE, null);
                    pipe(camera.getInputStream(), phone.getOutputStream(), limit, () -> held.add(server));
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
        return server;
    }

    /**
     * Each pipe runs on its own thread, so both directions flow at once and the accept loop is not
     * blocked.
     */
    private static void pipe(InputStream in, OutputStream out, long limit, Runnable atLimit) {
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            long left = limit;
            try {
                // Reads at most the bytes still allowed, so exactly limit bytes pass; the loop
                // also ends when the source reaches end of stream.
                for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; ) {
                    out.write(buffer, 0, n);
                    left -= n;
                }
                // Only a pipe that reached its limit runs atLimit; the streams are left open, so
                // the phone keeps waiting for the rest.
                if (left == 0) {
                    atLimit.run();
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
    }
}
