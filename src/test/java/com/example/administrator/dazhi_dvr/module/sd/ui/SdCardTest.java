/*
 * Exercises the SD card screen against the camera's card folders, driving the video and photo
 * lists through item dialogs, check boxes and multi-select buttons, then asserting on toasts,
 * started intents and which files remain. saveCard backs up every card file before each test and
 * restoreCard puts them back afterwards, so a delete in one test never reaches the next. The
 * static helpers send camera commands over HTTP, wait through Screen.until, and find and click
 * views; the phone tests share them. Tests that point http.proxyPort at a closed or silent socket
 * restore the previous value in a finally block.
 */
package com.example.administrator.dazhi_dvr.module.sd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.MainActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.Screen;
import com.example.administrator.dazhi_dvr.module.phone.ui.Phone_PhotoPlay;
import com.example.administrator.dazhi_dvr.module.phone.ui.PlayerActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main › SD card (SdCard, VideoList, PhotoList) on the stand-in camera's card. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {

    /**
     * Row indices in the tests rely on this order: V0, V1, then SOS. The SOS file is the one
     * expected to show the lock icon, be refused on delete and be served from the sos folder.
     */
    static final String V0 = "20240101_120000.MOV", V1 = "20240101_120300.MOV", SOS = "20240101_120600_SOS.MOV";
    static final String P0 = "20240101_121000.JPG", P1 = "20240101_121100.JPG", P2 = "20240101_121200.JPG";
    /**
     * Maps each original card file to its backup copy; keepOnly also reads it to rebuild the card
     * from a subset.
     */
    private final Map<File, File> card = new HashMap<>();
    private SdCard sd;
    private ListView videos, photos;

    @Before
    public void saveCard() throws IOException {
        File copy = Files.createTempDirectory("card").toFile();
        for (File f : cardFiles()) {
            // COPY_ATTRIBUTES keeps attributes such as the modification time, so a restored file
            // matches the original and not just its bytes.
            card.put(f, Files.copy(f.toPath(), new File(copy, f.getName()).toPath(), COPY_ATTRIBUTES).toFile());
        }
    }

    @After
    public void restoreCard() throws IOException {
        // Puts the card back in and sends command 2001 with par=0, undoing what
        // noCardCameraGoneOrDeleteRefused and sdCardPlaysDownloadsAndDeletesVideos change, before
        // the files are restored.
        HostApp.camera.setCardIn(true);
        camera("2001&par=0");
        // Everything on the card is deleted first because Files.move without REPLACE_EXISTING
        // fails when the target still exists.
        for (File f : cardFiles()) {
            f.delete();
        }
        for (Map.Entry<File, File> e : card.entrySet()) {
            Files.move(e.getValue().toPath(), e.getKey().toPath());
        }
    }

    // ---- helpers, also used by the phone tests ----

    static File[] cardFiles() {
        // Both folders must exist; listFiles returns null for a missing directory and the copy
        // below would then throw.
        File[] m = new File(HostApp.camera.folder(), "CARDV/MOVIE").listFiles();
        File[] p = new File(HostApp.camera.folder(), "CARDV/PHOTO").listFiles();
        // Concatenates the two listings, movies first, then photos, in the order listFiles
        // returned them.
        File[] all = Arrays.copyOf(m, m.length + p.length);
        System.arraycopy(p, 0, all, m.length, p.length);
        return all;
    }

    static boolean onCard(String name) {
        return Arrays.stream(cardFiles()).anyMatch(f -> f.getName().equals(name));
    }

    /** Sends one command to the camera as the app would (through the proxy to the stand-in). */
    public static void camera(String cmd) throws IOException {
        // The request goes through whatever proxy the http.proxyPort property names at that
        // moment, which is how the failure tests cut the camera off. Reading all bytes makes the
        // command finish before the method returns, and an IOException reaches the caller.
        try (InputStream in = new URL("http://192.168.1.254/?custom=1&cmd=" + cmd).openStream()) {
            in.readAllBytes();
        }
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for the toast with the text of string id. */
    public static boolean toast(int id) {
        // Returns false if no toast with exactly that text appears within 5000 ms.
        return Screen.until(() -> ShadowToast.showedToast(str(id)), 5000);
    }

    /** Picks an item of the last shown NormalListDialog by its text. */
    public static void choose(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first ListView found depth-first in the dialog's window, which is the item
        // list of a NormalListDialog.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (str(item).equals(list.getItemAtPosition(i))) {
                // The click passes a null view and uses the position as the id; only the adapter
                // item's text has to match.
                list.performItemClick(null, i, i);
                // A condition that is already true with a zero timeout serves as a settle step
                // after the click, the same as in tap and click.
                Screen.until(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no item " + str(item));
    }

    /** Clicks the view showing the text of string id under root (e.g. a dialog's button). */
    public static void tap(View root, int id) {
        // Every matching TextView in the tree is clicked, not just the first, so the text should
        // be unique under root.
        if (root instanceof TextView && str(id).equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tap(((ViewGroup) root).getChildAt(i), id);
            }
        }
        Screen.until(() -> true, 0);
    }

    /**
     * Depth-first search that checks root before its children; returns null when no view of the
     * type exists.
     */
    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Clicks row pos of a list (the row, or its check box). */
    public static void click(ListView list, int pos, boolean checkBox) {
        // Waits up to 2000 ms for enough child rows. pos is an adapter position, converted to a
        // child index by subtracting the first visible position, so the row must be on screen.
        Screen.until(() -> list.getChildCount() > pos, 2000);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (checkBox) {
            find(row, CheckBox.class).performClick();
        } else {
            list.performItemClick(row, pos, pos);
        }
        Screen.until(() -> true, 0);
    }

    /** Whether the image view shows a loaded picture (4:3) rather than the square placeholders. */
    public static boolean picture(ImageView view) {
        Drawable d = view.getDrawable();
        // A thumbnail counts as loaded only when it is wider than it is tall: a 640x480 drawable
        // passes, while a 100x100 placeholder or a missing drawable does not.
        return d != null && d.getIntrinsicWidth() > d.getIntrinsicHeight();
    }

    /** Whether the image loader holds a picture it loaded from url. */
    public static boolean loaded(String url) {
        // Looks only in the memory cache, and the URI must match exactly, query included, as
        // familyOnePaths relies on.
        return !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    /** The next activity the screen started (waiting for it), or null. */
    public static Intent next(Activity activity) {
        // peek waits without consuming the intent; getNextStartedActivity then consumes it, so the
        // next call sees the following one. Returns null after 5 s with none.
        Screen.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens screen while the camera holds its answers, lets ask send more, leaves the screen; then the camera goes and all fail. */
    public static <T extends Activity> void leaveBeforeAnswer(Class<T> screen, Consumer<T> ask) throws IOException {
        String port = System.getProperty("http.proxyPort");
        try {
            // The socket is bound but never accepts, so requests through this proxy hang without
            // an answer while it is open.
            try (ServerSocket silent = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
                ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
                ask.accept(controller.get());
                // Gives ask's requests 300 ms to be sent before the screen is paused, stopped and
                // destroyed.
                Screen.until(() -> false, 300);
                controller.pause().stop().destroy();
            }
            // By now the socket is closed, so the pending requests fail. The 1000 ms wait lets
            // those failures arrive while the screen is already destroyed.
            Screen.until(() -> false, 1000);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /**
     * Replaces sd and the list fields with a fresh activity each call, so later helpers act on the
     * newest screen; fails unless both lists reach the expected row counts within 5 s.
     */
    private void open(int videoRows, int photoRows) {
        sd = Robolectric.buildActivity(SdCard.class).setup().get();
        videos = sd.findViewById(R.id.video_list);
        photos = sd.findViewById(R.id.photo_list);
        assertTrue(Screen.until(() -> videos.getCount() == videoRows && photos.getCount() == photoRows, 5000));
    }

    // ---- tests ----

    @Test
    public void sdCardPlaysDownloadsAndDeletesVideos() throws IOException {
        // With par=1 set, opening the SD card shows a confirm dialog first, and the test expects
        // isRecording false once it is confirmed.
        camera("2001&par=1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.sdCard(null);
        assertTrue(Screen.until(() -> Screen.dialogTexts().contains(str(R.string.jiluyiwenjian)), 5000));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.queding);
        assertEquals(SdCard.class.getName(), next(main).getComponent().getClassName());
        assertFalse(HostApp.camera.isRecording());

        open(3, 3);
        assertTrue(Screen.texts(videos).containsAll(Arrays.asList(V0, V1, SOS)));
        // Row 2 is the SOS video; its thumbnail comes from the sos folder's .thumb directory with
        // a _net suffix.
        assertTrue(Screen.until(() -> picture(videos.getChildAt(2).findViewById(R.id.video_img)), 5000));
        assertTrue(loaded("http://192.168.1.254:8080/mnt/extsd/sos/.thumb/20240101_120600_SOS_net.jpg"));
        assertEquals(View.GONE, videos.getChildAt(0).findViewById(R.id.lock_video).getVisibility());
        assertEquals(View.VISIBLE, videos.getChildAt(2).findViewById(R.id.lock_video).getVisibility());

        click(videos, 0, false);
        // The item dialog lists the file name first, then play online, download, delete and
        // cancel.
        assertEquals(Arrays.asList(V0, str(R.string.zaixianbofang), str(R.string.xiazai), str(R.string.shanchu),
                str(R.string.quxiao)), Screen.dialogTexts());
        choose(R.string.zaixianbofang);
        Intent play = next(sd);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://192.168.1.254:8080/mnt/extsd/video/" + V0, play.getStringExtra("video_play"));

        click(videos, 2, false);
        choose(R.string.zaixianbofang);
        assertEquals("http://192.168.1.254:8080/mnt/extsd/sos/" + SOS, next(sd).getStringExtra("video_play"));

        click(videos, 0, false);
        choose(R.string.xiazai);
        Intent download = next(sd);
        assertEquals(MultiSelectDowload.class.getName(), download.getComponent().getClassName());
        // Videos are sent to MultiSelectDowload with tag 1; the photo downloads in
        // photoListViewsDownloadsAndDeletes carry no tag.
        assertEquals(1, download.getIntExtra("tag", 0));

        click(videos, 0, false);
        choose(R.string.shanchu);
        assertTrue(toast(R.string.shanchuchenggon));
        assertFalse(onCard(V0));
        assertEquals(2, videos.getCount());
        // After V0 is deleted, the list reloads with V1 moved up to row 0.
        assertTrue(Screen.until(() -> Screen.texts(videos).get(0).equals(V1), 2000));
    }

    @Test
    public void sosFilesAreRefusedForDelete() {
        open(3, 3);
        click(videos, 2, false);
        choose(R.string.shanchu);
        assertTrue(toast(R.string.notdeletelock));
        // With an SOS file among the checked rows, the whole multi-select delete is refused, not
        // only that file.
        click(videos, 0, true);
        click(videos, 2, true);
        sd.findViewById(R.id.select_delete).performClick();
        assertTrue(toast(R.string.baohan_lock));
        assertEquals(View.GONE, sd.findViewById(R.id.video_deleteProgressBar).getVisibility());
        // Waits 300 ms so that a late delete would show up before the files are checked.
        Screen.until(() -> false, 300);
        assertTrue(onCard(V0) && onCard(SOS));
        assertEquals(3, videos.getCount());
    }

    @Test
    public void multiSelectPlaysDownloadsAndDeletesVideos() {
        open(3, 3);
        sd.findViewById(R.id.select_play).performClick();
        // Play with nothing checked only shows a toast and starts nothing.
        assertTrue(toast(R.string.null_multi_select));
        click(videos, 0, true);
        click(videos, 1, true);
        sd.findViewById(R.id.select_play).performClick();
        Intent play = next(sd);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Checked names are passed in list order under video_list_play.
        assertEquals(Arrays.asList(V0, V1), play.getSerializableExtra("video_list_play"));
        sd.findViewById(R.id.select_dowload).performClick();
        Intent download = next(sd);
        assertEquals(MultiSelectDowload.class.getName(), download.getComponent().getClassName());
        assertEquals(Arrays.asList(V0, V1), download.getSerializableExtra("multi_list"));
        assertEquals(1, download.getIntExtra("tag", 0));

        sd.findViewById(R.id.select_delete).performClick();
        assertTrue(toast(R.string.deleteall));
        assertTrue(Screen.until(() -> videos.getCount() == 1, 5000));
        assertFalse(onCard(V0) || onCard(V1));
        // Only the first row is compared; SOS must remain at the top after V0 and V1 are gone.
        assertEquals(Arrays.asList(SOS), Screen.texts(videos).subList(0, 1));
        assertEquals(View.GONE, sd.findViewById(R.id.video_deleteProgressBar).getVisibility());
    }

    @Test
    public void photoListViewsDownloadsAndDeletes() {
        open(3, 3);
        ViewPager pager = sd.findViewById(R.id.sd_viewPager);
        // The photo tab switches the pager to page 1.
        sd.findViewById(R.id.sd_photo_tab).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Screen.until(() -> picture(photos.getChildAt(0).findViewById(R.id.photo_img)), 5000));

        click(photos, 1, false);
        assertEquals(Arrays.asList(P1, str(R.string.zaixianchakan), str(R.string.xiazai), str(R.string.shanchu),
                str(R.string.quxiao)), Screen.dialogTexts());
        choose(R.string.zaixianchakan);
        Intent view = next(sd);
        assertEquals(Phone_PhotoPlay.class.getName(), view.getComponent().getClassName());
        // Viewing one photo passes the whole list plus the clicked position, so the viewer can
        // page through all of them.
        assertEquals(Arrays.asList(P0, P1, P2), view.getSerializableExtra("photo_list"));
        assertEquals(1, view.getIntExtra("photo_position", 0));
        assertEquals(1, view.getIntExtra("tag", 0));
        click(photos, 1, false);
        choose(R.string.xiazai);
        Intent download = next(sd);
        assertEquals(MultiSelectDowload.class.getName(), download.getComponent().getClassName());
        assertFalse(download.hasExtra("tag"));
        click(photos, 1, false);
        choose(R.string.shanchu);
        assertTrue(toast(R.string.shanchuchenggon));
        assertFalse(onCard(P1));
        assertEquals(2, photos.getCount());

        // After P1 is deleted the rows are P0 and P2, so row 0 is P0 and P2 is what survives the
        // multi-select delete.
        click(photos, 0, true);
        sd.findViewById(R.id.photo_select_look).performClick();
        view = next(sd);
        assertEquals(Arrays.asList(P0), view.getSerializableExtra("photo_list"));
        assertEquals(1, view.getIntExtra("tag", 0));
        sd.findViewById(R.id.photo_select_dowload).performClick();
        download = next(sd);
        assertEquals(Arrays.asList(P0), download.getSerializableExtra("multi_list"));
        assertFalse(download.hasExtra("tag"));
        sd.findViewById(R.id.photo_select_delete).performClick();
        assertTrue(toast(R.string.deleteall));
        assertTrue(Screen.until(() -> photos.getCount() == 1, 5000));
        assertFalse(onCard(P0));
        assertTrue(onCard(P2));
    }

    /** A card holding one file is listed as a single object (OneVideoListInfo), several as an array. */
    @Test
    public void oneFileListings() throws IOException {
        keepOnly(P2);
        // open expects zero video rows and one photo row here.
        open(0, 1);
        click(photos, 0, false);
        assertEquals(P2, Screen.dialogTexts().get(0));
        choose(R.string.zaixianchakan);
        assertEquals(Arrays.asList(P2), next(sd).getSerializableExtra("photo_list"));

        keepOnly(V1);
        open(1, 0);
        click(videos, 0, false);
        assertEquals(V1, Screen.dialogTexts().get(0));
        choose(R.string.shanchu);
        assertTrue(toast(R.string.shanchuchenggon));
        assertFalse(onCard(V1));
        assertEquals(0, videos.getCount());
    }

    /** After a one-file listing, a reload lists several files (the camera recorded meanwhile). */
    @Test
    public void oneFileListingThenSeveral() throws IOException {
        keepOnly(V1);
        open(1, 0);
        click(videos, 0, true);
        // The card gains files between the check and the delete, so the list reloaded after the
        // delete must include them.
        keepOnly(V1, V0, SOS);
        sd.findViewById(R.id.select_delete).performClick();
        assertTrue(Screen.until(() -> Screen.texts(videos).containsAll(Arrays.asList(V0, SOS)), 5000));

        keepOnly(P2);
        open(0, 1);
        click(photos, 0, true);
        keepOnly(P2, P0, P1);
        sd.findViewById(R.id.photo_select_delete).performClick();
        assertTrue(Screen.until(() -> Screen.texts(photos).containsAll(Arrays.asList(P0, P1)), 5000));
    }

    /**
     * Only files known at setup are touched: each is deleted, then copied back from its backup if
     * named. Names not in the backup are ignored, and files added later are not removed.
     */
    private void keepOnly(String... names) throws IOException {
        for (Map.Entry<File, File> e : card.entrySet()) {
            e.getKey().delete();
            if (Arrays.asList(names).contains(e.getKey().getName())) {
                Files.copy(e.getValue().toPath(), e.getKey().toPath(), COPY_ATTRIBUTES);
            }
        }
    }

    @Test
    public void noCardCameraGoneOrDeleteRefused() throws IOException {
        // Without a card, main shows a toast and starts no activity.
        HostApp.camera.setCardIn(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.sdCard(null);
        assertTrue(toast(R.string.nocard));
        assertNull(shadowOf(main).getNextStartedActivity());
        HostApp.camera.setCardIn(true);

        open(3, 3);
        // The file is removed directly from the folder, so the camera's delete fails and the list
        // keeps all three rows.
        new File(HostApp.camera.folder(), "CARDV/MOVIE/" + V0).delete();
        click(videos, 0, false);
        choose(R.string.shanchu);
        assertTrue(toast(R.string.shanchushibai));
        assertEquals(3, videos.getCount());

        String port = System.getProperty("http.proxyPort");
        // Binds a free port and closes it at once, so nothing listens there and every request is
        // refused, giving the connection-failed toast.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            Robolectric.buildActivity(SdCard.class).setup();
            assertTrue(toast(R.string.lianjieshibai));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** A checked row keeps its check and its file when a row above it is deleted from the dialog. */
    @Test
    public void checksFollowTheirRowsAfterADelete() {
        open(3, 3);
        // Checks V1 (video row 1) and P2 (photo row 2), then deletes row 0 of each list through
        // the dialog. V1 moves to row 0 and must still be checked, and row 1 (SOS) must not be.
        click(videos, 1, true);
        click(photos, 2, true);
        click(videos, 0, false);
        choose(R.string.shanchu);
        click(photos, 0, false);
        choose(R.string.shanchu);
        assertTrue(Screen.until(() -> videos.getCount() == 2 && photos.getCount() == 2, 5000));
        assertTrue(find(videos.getChildAt(0), CheckBox.class).isChecked());
        assertFalse(find(videos.getChildAt(1), CheckBox.class).isChecked());
        sd.findViewById(R.id.select_play).performClick();
        assertEquals(Arrays.asList(V1), next(sd).getSerializableExtra("video_list_play"));
        sd.findViewById(R.id.photo_select_look).performClick();
        assertEquals(Arrays.asList(P2), next(sd).getSerializableExtra("photo_list"));
    }

    /** The camera fails a multi-select delete, or answers only after the screen was left. */
    @Test
    public void cameraFailsOrAnswersLate() throws IOException {
        open(3, 3);
        click(videos, 0, true);
        click(photos, 0, true);
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            sd.findViewById(R.id.select_delete).performClick();
            // Both multi-select deletes go through the refused proxy. Both must end with their
            // progress bars hidden and their files still on the card.
            sd.findViewById(R.id.photo_select_delete).performClick();
            assertTrue(toast(R.string.lianjieshibai));
            assertTrue(Screen.until(() -> sd.findViewById(R.id.video_deleteProgressBar).getVisibility() == View.GONE
                    && sd.findViewById(R.id.deleteProgressBar).getVisibility() == View.GONE, 5000));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(onCard(V0) && onCard(P0));

        // A consumer that does nothing just opens and leaves the screen while the initial listing
        // requests hang.
        leaveBeforeAnswer(SdCard.class, screen -> { });
    }

    /** Cameras of family 1 (ACV_DVR...) keep files under /CARDV and delete with ?del=1. */
    @Test
    public void familyOnePaths() {
        // The ACV_DVR network name selects family 1; thumbnails are then loaded from the CARDV
        // paths with a cmd=4001 query, while playback uses the bare path.
        HostApp.wifi(RuntimeEnvironment.getApplication(), "ACV_DVR_01", true, true);
        open(3, 3);
        assertTrue(Screen.until(() -> picture(videos.getChildAt(0).findViewById(R.id.video_img))
                && picture(photos.getChildAt(0).findViewById(R.id.photo_img)), 5000));
        assertTrue(loaded("http://192.168.1.254/CARDV/MOVIE/" + V0 + "?custom=1&cmd=4001"));
        assertTrue(loaded("http://192.168.1.254/CARDV/PHOTO/" + P0 + "?custom=1&cmd=4001"));
        click(videos, 0, false);
        choose(R.string.zaixianbofang);
        assertEquals("http://192.168.1.254/CARDV/MOVIE/" + V0, next(sd).getStringExtra("video_play"));
        click(videos, 0, false);
        choose(R.string.shanchu);
        assertTrue(toast(R.string.shanchuchenggon));
        click(photos, 0, false);
        choose(R.string.shanchu);
        assertTrue(Screen.until(() -> photos.getCount() == 2, 5000));
        click(videos, 0, true);
        sd.findViewById(R.id.select_delete).performClick();
        click(photos, 0, true);
        sd.findViewById(R.id.photo_select_delete).performClick();
        // One single and one multi-select delete per list leave SOS and P2 as the only rows.
        assertTrue(Screen.until(() -> videos.getCount() == 1 && photos.getCount() == 1, 5000));
        assertFalse(onCard(V0) || onCard(V1) || onCard(P0) || onCard(P1));
    }
}
