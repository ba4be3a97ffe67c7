package com.meltelin.un.tool.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for the SDK's GL video renderer (it decodes and draws with native code and OpenGL):
 * a plain SurfaceView that decodes each JPEG frame with BitmapFactory, draws the last one on the
 * holder's canvas when the surface is valid, and counts the frames it got.
 */
public class GlViewDec extends SurfaceView {

    private volatile int frameCount;
    private volatile Bitmap lastFrame;

    public GlViewDec(Context context) {
        super(context);
    }

    public void drawFrame(byte[] data, int len) {
        frameCount++;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, len);
        if (bitmap == null) {
            return;
        }
        lastFrame = bitmap;
        SurfaceHolder holder = getHolder();
        Surface surface = holder.getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    public Bitmap getLastFrame() {
        return lastFrame;
    }
}
