/*
 * Lazy singleton wrapping an LruCache of bitmaps. The cache's capacity and each entry's size are
 * both counted in KB, so eviction keeps the total within an eighth of the VM's maximum memory.
 */
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's bitmap memory cache, sized to an eighth of the VM's memory; VLCApplication.onLowMemory
 * empties it.
 */
public class BitmapCache {

    private static BitmapCache mInstance;
    private final LruCache<String, Bitmap> mMemCache;

    public static synchronized BitmapCache getInstance() {
        if (mInstance == null) {
            mInstance = new BitmapCache();
        }
        return mInstance;
    }

    private BitmapCache() {
        // 单位KB
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB VM limit gives 262144 KB, so the capacity is 32768 KB. A 64x64
        // ARGB_8888 bitmap (16384 bytes) counts as 16, and any bitmap under 1 KB counts as 0.
        mMemCache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public synchronized void clear() {
        mMemCache.evictAll();
    }
}
