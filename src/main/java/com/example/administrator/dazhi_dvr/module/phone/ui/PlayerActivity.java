/*
 * Plays one or more videos in a VideoView, one after another. init turns the intent extras into a
 * list of paths or URLs, and loadData starts the entry at current. The completion listener then
 * moves to the next entry until the list ends. A loading bar shows from each start until the
 * player is prepared, and the screen stays on only while the activity is resumed.
 */
package com.example.administrator.dazhi_dvr.module.phone.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

/**
 * 视频播放: "video_play" is one path or URL; "video_list_play" is a list of names played one
 * after another, files in <SD>/DVRvideo with "phone"=1, otherwise files on the camera.
 */
public class PlayerActivity extends BaseActivity {

    private VideoView videoView;
    private ProgressBar loading;
    private TextView playerName;
    private List<String> pathList;
    /**
     * Index into pathList of the entry now playing; it starts at 0 and only ever grows.
     */
    private int current;

    @Override
    protected int setViewId() {
        return R.layout.player;
    }

    @Override
    protected void findView() {
        videoView = findViewById(R.id.player_video_view);
        loading = findViewById(R.id.player_loading);
        playerName = findViewById(R.id.player_name);
    }

    @Override
    protected void init() {
        pathList = new ArrayList<>();
        Intent intent = getIntent();
        String videoPlay = intent.getStringExtra("video_play");
        List<String> names = (List<String>) intent.getSerializableExtra("video_list_play");
        // A single path takes priority: when video_play is set, the list extra is not read.
        if (videoPlay != null) {
            pathList.add(videoPlay);
        } else {
            // phone defaults to 0, so without this extra every name is treated as a camera file.
            int phone = intent.getIntExtra("phone", 0);
            for (int i = 0; i < names.size(); i++) {
                pathList.add(getPath(names.get(i), phone));
            }
        }
        videoView.setMediaController(new MediaController(this));
    }

    /**
     * 本地文件或记录仪文件的地址, built as VideoList builds its play URL
     */
    private String getPath(String name, int phone) {
        String path = null;
        // Example: name A.MP4 with phone 1 gives the SD path plus /DVRvideo/A.MP4. On camera
        // family 2, a name containing SOS goes to the sos folder and any other name to video. When
        // phone is not 1 and getWifiSsid() is neither 1 nor 2, path stays null.
        if (phone == 1) {
            path = BitmapUtils.getSDPath() + "/DVRvideo/" + name;
        } else if (VLCApplication.getWifiSsid() == 1) {
            path = "http://192.168.1.254/CARDV/MOVIE/" + name;
        } else if (VLCApplication.getWifiSsid() == 2) {
            if (name.contains("SOS")) {
                path = "http://192.168.1.254:8080/mnt/extsd/sos/" + name;
            } else {
                path = "http://192.168.1.254:8080/mnt/extsd/video/" + name;
            }
        }
        return path;
    }

    @Override
    protected void initEvents() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
            }
        });
        // 播放完一个接着播放下一个
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the last entry, playback simply stops; nothing loops back to the start.
                if (current < pathList.size() - 1) {
                    current++;
                    playVideo();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        playVideo();
    }

    private void playVideo() {
        String path = pathList.get(current);
        // The title is the text after the last slash, such as A.MP4, for any path getPath builds.
        playerName.setText(path.substring(path.lastIndexOf("/") + 1));
        // The loading bar is shown again for every entry, and onPrepared hides it once the new
        // source is ready.
        loading.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.setKeepScreenOn(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.setKeepScreenOn(false);
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * 关闭 (android:onClick in player.xml)
     */
    public void colsePlayer(View view) {
        this.finish();
    }
}
