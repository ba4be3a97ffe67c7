/*
 * Keeps no player state of its own. The VideoView is pointed at the shared stream URL whenever the
 * screen comes to the front and stopped when it leaves, so coming back reconnects from scratch
 * rather than resuming.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;

import org.videolan.libvlc.VLCApplication;

/**
 * 实时预览 (camera family 1): plays VLCApplication.VIDEO_URL live while the screen is shown.
 */
public class VideoPlayer extends BaseActivity {

    private VideoView videoView;
    private ProgressBar loading;

    @Override
    protected int setViewId() {
        return R.layout.video_player;
    }

    @Override
    protected void findView() {
        videoView = findViewById(R.id.live_video_view);
        loading = findViewById(R.id.live_loading);
    }

    /**
     * Left empty because playback starts from onResume, which also runs after the first creation.
     */
    @Override
    protected void init() {

    }

    @Override
    protected void initEvents() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Left empty for the same reason as init; starting here as well would open the stream twice
     * when the screen is first shown.
     */
    @Override
    protected void loadData() {

    }

    /**
     * 开始播放: the stream is opened again on every resume and stopped on pause
     */
    private void playVideo() {
        loading.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(VLCApplication.VIDEO_URL));
        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playVideo();
        videoView.setKeepScreenOn(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here releases the stream while the screen is hidden; the next onResume sets the
        // URI again.
        videoView.stopPlayback();
        videoView.setKeepScreenOn(false);
    }

    /**
     * 关闭视频播放页面 (android:onClick in video_player.xml)
     */
    public void colseVideoPlayer(View view) {
        this.finish();
    }
}
