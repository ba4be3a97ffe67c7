/*
 * Drives Phone_PhotoPlay and PlayerActivity under Robolectric and checks which source each one
 * loads, judged by the extras it is given. photos() and play() build an activity through setup()
 * and store its pager, or the shadow of its video view, in fields that pictures() and name() then
 * read, so each reader must run after its matching builder. Pictures load asynchronously, so image
 * checks poll with Screen.until. Video playback is advanced by calling the shadow's prepared and
 * completion listeners by hand. HostApp.wifi switches the camera family partway through a test and
 * stays switched for the rest of that test.
 */
package com.example.administrator.dazhi_dvr.module.phone.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.administrator.dazhi_dvr.HostApp;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import static com.example.administrator.dazhi_dvr.module.phone.ui.MyPhoneTest.P0;
import static com.example.administrator.dazhi_dvr.module.phone.ui.MyPhoneTest.P1;
import static com.example.administrator.dazhi_dvr.module.phone.ui.MyPhoneTest.SOS;
import static com.example.administrator.dazhi_dvr.module.phone.ui.MyPhoneTest.V0;
import static com.example.administrator.dazhi_dvr.module.phone.ui.MyPhoneTest.phoneFiles;
import static com.example.administrator.dazhi_dvr.module.phone.ui.MyPhoneTest.sd;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.loaded;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.picture;
import static com.example.administrator.dazhi_dvr.module.sd.ui.SdCardTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone_PhotoPlay and PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayAndPlayerTest {

    /**
     * putExtra returns the same Intent, so callers chain further extras onto the result.
     */
    private static Intent intent(Class<?> screen, String key, Serializable value) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
    }

    /**
     * Rebound by every photos() call, so pictures() always looks at the most recently built
     * screen.
     */
    private ViewPager pager;

    /** Whether every page the pager holds shows a loaded picture. */
    private boolean pictures() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (!picture((ImageView) pager.getChildAt(i))) {
                return false;
            }
        }
        // An empty pager counts as not loaded, so a wait on pictures() keeps polling until at
        // least one page is attached instead of passing at once.
        return pager.getChildCount() > 0;
    }


    private Phone_PhotoPlay photos(Intent intent) {
        // setup() runs create, start and resume, so the pager already has its adapter when the
        // assertions run.
        Phone_PhotoPlay play = Robolectric.buildActivity(Phone_PhotoPlay.class, intent).setup().get();
        pager = play.findViewById(R.id.look_photo);
        return play;
    }

    @Test
    public void photoPagerShowsLocalAndCameraPhotos() throws IOException {
        phoneFiles();
        // Two names with photo_position 1: the adapter reports 2 and the pager opens on the
        // second.
        photos(intent(Phone_PhotoPlay.class, "photo_list", new ArrayList<>(Arrays.asList(P0, P1)))
                .putExtra("photo_position", 1));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // With only two items both pages stay attached, so the wait also requires exactly two
        // children before it succeeds.
        assertTrue(Screen.until(() -> pictures() && pager.getChildCount() == 2, 5000));
        assertTrue(loaded("file://" + sd("DVRphoto/" + P1)));

        // from the camera (tag 1), then refreshed
        Phone_PhotoPlay play = photos(intent(Phone_PhotoPlay.class, "photo_list",
                new ArrayList<>(Arrays.asList("20240101_121200.JPG"))).putExtra("tag", 1));
        // tag 1 makes the screen fetch the name from the camera instead of the phone's DVRphoto
        // folder, as the URL checked next shows.
        assertTrue(Screen.until(() -> pictures(), 5000));
        assertTrue(loaded("http://192.168.1.254:8080/mnt/extsd/photo/20240101_121200.JPG"));
        // Called directly with no view, as a click would call it; the refresh dialog must close by
        // itself and the picture must stay shown.
        play.refreshPhoto(null);
        assertTrue(Screen.until(() -> Screen.dialogTexts().isEmpty(), 5000));
        assertTrue(pictures());

        // a photo the camera doesn't have: the failure image, and refresh closes its dialog too
        play = photos(intent(Phone_PhotoPlay.class, "photo_list", new ArrayList<>(Arrays.asList("GONE.JPG")))
                .putExtra("tag", 1));
        // The camera has no such file, so the page never shows a loaded picture; refreshing still
        // opens exactly one dialog and then closes it.
        play.refreshPhoto(null);
        assertEquals(Arrays.asList(str(R.string.refresh_photo)), Screen.dialogTexts());
        assertTrue(Screen.until(() -> Screen.dialogTexts().isEmpty(), 5000));
        assertFalse(pictures());
    }

    @Test
    public void familyOneCameraPhoto() {
        // Switching to an ACV_DVR network changes the camera photo path to the CARDV/PHOTO layout,
        // while the same tag 1 is used.
        HostApp.wifi(RuntimeEnvironment.getApplication(), "ACV_DVR_01", true, true);
        photos(intent(Phone_PhotoPlay.class, "photo_list", new ArrayList<>(Arrays.asList("20240101_121100.JPG")))
                .putExtra("tag", 1));
        assertTrue(Screen.until(() -> pictures(), 5000));
        assertTrue(loaded("http://192.168.1.254/CARDV/PHOTO/20240101_121100.JPG"));
    }

    private PlayerActivity player;
    /**
     * Shadow of the player's VideoView, through which the test reads the path that was set and
     * fires the listeners the activity registered.
     */
    private ShadowVideoView video;

    private void play(Intent intent) {
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        video = shadowOf((VideoView) player.findViewById(R.id.player_video_view));
    }

    private String name() {
        return ((TextView) player.findViewById(R.id.player_name)).getText().toString();
    }

    @Test
    public void playerPlaysAListInTurn() {
        // phone 1 plays names from the phone's DVRvideo folder; playback starts at the first name
        // with the loading view shown.
        play(intent(PlayerActivity.class, "video_list_play", new ArrayList<>(Arrays.asList(V0, SOS))).putExtra("phone", 1));
        assertEquals(sd("DVRvideo/" + V0).getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(V0, name());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_loading).getVisibility());
        // Firing the registered prepared listener by hand is what hides the loading view.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.player_loading).getVisibility());
        // Each completion moves to the next name and updates the title.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(sd("DVRvideo/" + SOS).getPath(), video.getVideoPath());
        assertEquals(SOS, name());
        // A completion on the last name leaves SOS playing: the list does not wrap back to V0.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(sd("DVRvideo/" + SOS).getPath(), video.getVideoPath());

        // names on the camera, by family: CDR- (video and sos folders), then ACV_DVR (CARDV/MOVIE)
        play(intent(PlayerActivity.class, "video_list_play", new ArrayList<>(Arrays.asList(V0, SOS))));
        assertEquals("http://192.168.1.254:8080/mnt/extsd/video/" + V0, video.getVideoPath());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("http://192.168.1.254:8080/mnt/extsd/sos/" + SOS, video.getVideoPath());
        HostApp.wifi(RuntimeEnvironment.getApplication(), "ACV_DVR_01", true, true);
        play(intent(PlayerActivity.class, "video_list_play", new ArrayList<>(Arrays.asList(V0))));
        assertEquals("http://192.168.1.254/CARDV/MOVIE/" + V0, video.getVideoPath());

        // The ACV_DVR family is still in effect here, yet a video_play URL is played exactly as
        // given and its last path segment becomes the shown name.
        String url = "http://192.168.1.254:8080/mnt/extsd/video/" + V0;
        play(intent(PlayerActivity.class, "video_play", url));
        assertEquals(url, video.getVideoPath());
        assertEquals(V0, name());
        // The close button finishes the activity.
        player.findViewById(R.id.player_close).performClick();
        assertTrue(player.isFinishing());
    }
}
