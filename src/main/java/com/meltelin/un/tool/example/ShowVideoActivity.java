/*
 * Shows one camera's live stream. The helper is created once over the show_video layout; each
 * resume registers it with UNTool for the session of StartActivity.unDevice and starts the video,
 * and each pause removes it and stops the video. While no device is set, both steps do nothing.
 */
package com.meltelin.un.tool.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.meltelin.un.tool.R;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;

/**
 * Streams StartActivity.unDevice into a UNVideoViewHelper while shown; stops when it is not.
 */
public class ShowVideoActivity extends Activity {

    private UNVideoViewHelper videoHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video);
        // The generic findViewById takes RelativeLayout from the constructor's parameter, so the
        // show_video view must be a RelativeLayout or this line throws a ClassCastException.
        videoHelper = new UNVideoViewHelper(this, findViewById(R.id.show_video));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (StartActivity.unDevice != null) {
            UNTool.getInstance().sendStartVideoStream(videoHelper, StartActivity.unDevice.getSid());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (StartActivity.unDevice != null) {
            // Stopping removes the helper from UNTool, so frames that arrive afterwards are
            // dropped rather than drawn into a paused view.
            UNTool.getInstance().sendStopVideoStream(StartActivity.unDevice.getSid());
        }
    }
}
