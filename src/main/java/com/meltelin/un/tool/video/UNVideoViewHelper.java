/*
 * Wraps a GlViewDec render view. The constructor adds the view to a RelativeLayout, filling and
 * centred in it, and decodeFrame passes each frame's bytes and length straight to drawFrame.
 */
package com.meltelin.un.tool.video;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Puts the render view into the caller's layout (under its other children) and hands it the
 * stream's frames, which UNTool passes in from its receiving thread.
 */
public class UNVideoViewHelper {

    public GlViewDec mRenderView;

    public UNVideoViewHelper(Context context, RelativeLayout parent) {
        mRenderView = new GlViewDec(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 puts the view first in child order, so the parent's other children draw over the
        // video.
        parent.addView(mRenderView, 0, lp);
    }

    /**
     * UNTool calls this on its receiving thread, not the UI thread.
     */
    public void decodeFrame(byte[] data, int len) {
        mRenderView.drawFrame(data, len);
    }
}
