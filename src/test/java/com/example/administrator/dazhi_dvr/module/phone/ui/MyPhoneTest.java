/*
 * Tests MyPhone's two list tabs against files in the phone's external storage, copied from the
 * camera's folder, and the buttons that lead to the camera's card. Before each test, phoneFiles
 * puts into each of DVRvideo and DVRphoto two real items, one .temp file and one file named like
 * the other folder's type. Then open builds MyPhone and waits for two rows per list, so the lists
 * must leave out the other two. Tests drive rows and dialogs with the SdCardTest helpers and read
 * started intents with next. cameraBack then puts the card back in and sends par=0.
 */
package com.example.administrator.dazhi_dvr.module.phone.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.MainActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.Screen;
import com.example.administrator.dazhi_dvr.module.sd.ui.SdCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.camera;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.choose;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.click;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.leaveBeforeAnswer;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.next;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.str;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.tap;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyPhone's tabs over the phone's own DVRvideo and DVRphoto, and its way to the camera's card. */
@RunWith(RobolectricTestRunner.class)
public class MyPhoneTest {

    /**
     * A name holding SOS marks a locked clip: its row shows phone_lock_video, while V0's row has
     * it GONE.
     */
    static final String V0 = "20240101_120000.MOV", SOS = "20240101_120600_SOS.MOV";
    static final String P0 = "20240101_121000.JPG", P1 = "20240101_121100.JPG";
    private MyPhone phone;
    private ListView videos, photos;

    /** The phone holds two downloaded clips and two photos, plus a download's temp file in each folder. */
    /** The phone's external storage (a new temp dir per test). */
    static File sd(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static void phoneFiles() throws IOException {
        sd("DVRvideo").mkdirs();
        sd("DVRphoto").mkdirs();
        // Every video-folder entry, x.MOV.temp and the JPG-named P0 included, gets V0's clip
        // bytes, so only the name decides what the list shows.
        for (String name : new String[]{V0, SOS, "x.MOV.temp", P0}) {
            copy("MOVIE", V0, sd("DVRvideo/" + name));
        }
        // Likewise every photo-folder entry is P0's image, including y.JPG.temp and the MOV-named
        // V0.
        for (String name : new String[]{P0, P1, "y.JPG.temp", V0}) {
            copy("PHOTO", P0, sd("DVRphoto/" + name));
        }
    }

    static void copy(String dir, String name, File to) throws IOException {
        // Files.copy throws if the target already exists, so this works only on storage that is
        // empty for each test.
        Files.copy(new File(HostApp.camera.folder(), "CARDV/" + dir + "/" + name).toPath(), to.toPath());
    }

    @Before
    public void open() throws IOException {
        phoneFiles();
        phone = Robolectric.buildActivity(MyPhone.class).setup().get();
        videos = phone.findViewById(R.id.phone_video_list);
        photos = phone.findViewById(R.id.phone_photo_list);
        // The tests read laid-out rows with getChildAt, so setup waits up to 2 s for both lists to
        // hold two child views.
        Screen.until(() -> videos.getChildCount() == 2 && photos.getChildCount() == 2, 2000);
    }

    @After
    public void cameraBack() throws IOException {
        HostApp.camera.setCardIn(true);
        // Undoes wayToTheCameraCard's card removal and its par=1 commands, so the next test starts
        // from the same camera state.
        camera("2001&par=0");
    }

    /**
     * Returns -1 when name is absent; the tests look rows up by name because the order of the list
     * isn't asserted.
     */
    private static int pos(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A set, so the list's order doesn't matter.
     */
    private static HashSet<Object> items(ListView list) {
        HashSet<Object> items = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void phoneVideosPlayShareAndDelete() {
        assertEquals(new HashSet<>(Arrays.asList(V0, SOS)), items(videos));
        View sosRow = videos.getChildAt(pos(videos, SOS));
        assertEquals(View.VISIBLE, sosRow.findViewById(R.id.phone_lock_video).getVisibility());
        assertEquals(View.GONE, videos.getChildAt(pos(videos, V0)).findViewById(R.id.phone_lock_video).getVisibility());

        // A plain click opens the item dialog: the file name first, then four option strings in
        // the order asserted below.
        click(videos, pos(videos, V0), false);
        assertEquals(Arrays.asList(V0, str(R.string.bofang), str(R.string.shanchu), str(R.string.fenxian),
                str(R.string.quxiao)), Screen.dialogTexts());
        choose(R.string.bofang);
        Intent play = next(phone);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the file's full path on the phone as video_play.
        assertEquals(sd("DVRvideo/" + V0).getPath(), play.getStringExtra("video_play"));

        click(videos, pos(videos, V0), false);
        choose(R.string.fenxian);
        // Sharing starts a chooser, so the ACTION_SEND intent is carried as the started intent's
        // EXTRA_INTENT.
        Intent share = next(phone).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(Uri.fromFile(sd("DVRvideo/" + V0)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(videos, pos(videos, V0), false);
        choose(R.string.shanchu);
        assertTrue(toast(R.string.shanchuchenggon));
        assertFalse(sd("DVRvideo/" + V0).exists());
        // Deleting removes both the file on disk and its row, leaving only SOS.
        assertEquals(new HashSet<>(Arrays.asList(SOS)), items(videos));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calling the main screen's phone handler directly, with a null view, must start MyPhone.
        main.phone(null);
        assertEquals(MyPhone.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void phoneVideosMultiSelect() {
        phone.findViewById(R.id.phone_video_select_play).performClick();
        // With nothing checked, select play only toasts null_multi_select.
        assertTrue(toast(R.string.null_multi_select));
        click(videos, 0, true);
        click(videos, 1, true);
        phone.findViewById(R.id.phone_video_select_play).performClick();
        Intent play = next(phone);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Arrays.asList(videos.getItemAtPosition(0), videos.getItemAtPosition(1)),
                play.getSerializableExtra("video_list_play"));
        assertEquals(1, play.getIntExtra("phone", 0));

        String kept = (String) videos.getItemAtPosition(0), gone = (String) videos.getItemAtPosition(1);
        // A second click in selection mode unchecks row 0, so only row 1 is deleted.
        click(videos, 0, true);
        phone.findViewById(R.id.phone_video_select_delete).performClick();
        assertTrue(toast(R.string.deleteall));
        assertEquals(new HashSet<>(Arrays.asList(kept, "x.MOV.temp", P0)),
                new HashSet<>(Arrays.asList(sd("DVRvideo").list())));
        // Only the first text of the list is compared, since the rows can hold other TextViews.
        assertEquals(Arrays.asList(kept), Screen.texts(videos).subList(0, 1));
        assertEquals(View.GONE, phone.findViewById(R.id.phone_video_deleteProgressBar).getVisibility());
        // the deleted row's selection went with it
        phone.findViewById(R.id.phone_video_select_delete).performClick();
        assertTrue(toast(R.string.null_multi_select));
        assertTrue(sd("DVRvideo/" + kept).exists() && !sd("DVRvideo/" + gone).exists());
    }

    /** A checked row keeps its file when a row above it is deleted from the dialog. */
    @Test
    public void checksFollowTheirRowsAfterADelete() {
        // Row 1 is checked in each list and row 0 is then deleted from its dialog, so the checked
        // file moves up to position 0; play and look must still send that file alone.
        String video = (String) videos.getItemAtPosition(1), photo = (String) photos.getItemAtPosition(1);
        click(videos, 1, true);
        click(photos, 1, true);
        click(videos, 0, false);
        choose(R.string.shanchu);
        click(photos, 0, false);
        choose(R.string.shanchu);
        phone.findViewById(R.id.phone_video_select_play).performClick();
        assertEquals(Arrays.asList(video), next(phone).getSerializableExtra("video_list_play"));
        phone.findViewById(R.id.phone_photo_select_look).performClick();
        assertEquals(Arrays.asList(photo), next(phone).getSerializableExtra("photo_list"));
    }

    @Test
    public void phonePhotosViewShareAndDelete() {
        // Tapping phone_photo turns the pager to page 1, the photo tab.
        ViewPager pager = phone.findViewById(R.id.phone_viewPager);
        phone.findViewById(R.id.phone_photo).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(new HashSet<>(Arrays.asList(P0, P1)), items(photos));

        click(photos, 1, false);
        assertEquals(Arrays.asList(photos.getItemAtPosition(1), str(R.string.chakan), str(R.string.shanchu),
                str(R.string.fenxian), str(R.string.quxiao)), Screen.dialogTexts());
        choose(R.string.chakan);
        Intent view = next(phone);
        assertEquals(Phone_PhotoPlay.class.getName(), view.getComponent().getClassName());
        // The whole list goes as photo_list and the tapped row's position as photo_position, with
        // no tag extra.
        assertEquals(Arrays.asList(photos.getItemAtPosition(0), photos.getItemAtPosition(1)),
                view.getSerializableExtra("photo_list"));
        assertEquals(1, view.getIntExtra("photo_position", 0));
        assertFalse(view.hasExtra("tag"));

        click(photos, pos(photos, P1), false);
        choose(R.string.fenxian);
        Intent share = next(phone).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(sd("DVRphoto/" + P1)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(photos, pos(photos, P1), false);
        choose(R.string.shanchu);
        assertTrue(toast(R.string.shanchuchenggon));
        assertFalse(sd("DVRphoto/" + P1).exists());

        // With P1 deleted, P0 is the only row; after checking it, look sends just P0 and bulk
        // delete empties both the list and the file.
        click(photos, 0, true);
        phone.findViewById(R.id.phone_photo_select_look).performClick();
        view = next(phone);
        assertEquals(Arrays.asList(P0), view.getSerializableExtra("photo_list"));
        phone.findViewById(R.id.phone_photo_select_delete).performClick();
        assertTrue(toast(R.string.deleteall));
        assertEquals(0, photos.getCount());
        assertFalse(sd("DVRphoto/" + P0).exists());
    }

    /** Both tabs lead to the camera's card: no card, recording (stop first, or stay), idle, no camera. */
    @Test
    public void wayToTheCameraCard() throws IOException {
        // With the card out, the button toasts nocard.
        HostApp.camera.setCardIn(false);
        phone.findViewById(R.id.video_phoneTosd).performClick();
        assertTrue(toast(R.string.nocard));
        HostApp.camera.setCardIn(true);

        // After par=1 the button first shows the jiluyiwenjian dialog; queding then opens SdCard
        // and leaves the camera not recording.
        camera("2001&par=1");
        phone.findViewById(R.id.video_phoneTosd).performClick();
        assertTrue(Screen.until(() -> Screen.dialogTexts().contains(str(R.string.jiluyiwenjian)), 5000));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.queding);
        assertEquals(SdCard.class.getName(), next(phone).getComponent().getClassName());
        assertFalse(HostApp.camera.isRecording());

        // The same state from the photo tab, but quxiao closes the dialog, recording goes on and
        // no activity is started.
        camera("2001&par=1");
        phone.findViewById(R.id.photo_phoneTosd).performClick();
        assertTrue(Screen.until(() -> Screen.dialogTexts().contains(str(R.string.jiluyiwenjian)), 5000));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.quxiao);
        assertTrue(Screen.dialogTexts().isEmpty());
        assertTrue(HostApp.camera.isRecording());
        assertNull(shadowOf(phone).getNextStartedActivity());
        // After par=0 the button goes straight to SdCard with no dialog.
        camera("2001&par=0");
        phone.findViewById(R.id.photo_phoneTosd).performClick();
        assertEquals(SdCard.class.getName(), next(phone).getComponent().getClassName());

        String port = System.getProperty("http.proxyPort");
        // A freshly closed port refuses the app's request, so the button toasts lianjieshibai.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            phone.findViewById(R.id.photo_phoneTosd).performClick();
            assertTrue(toast(R.string.lianjieshibai));
        } finally {
            // Restores the proxy port even if the assertion fails, so cameraBack and later tests
            // reach the camera.
            System.setProperty("http.proxyPort", port);
        }
        // left before the camera answered
        leaveBeforeAnswer(MyPhone.class, screen -> {
            screen.findViewById(R.id.video_phoneTosd).performClick();
            screen.findViewById(R.id.photo_phoneTosd).performClick();
        });
    }
}
