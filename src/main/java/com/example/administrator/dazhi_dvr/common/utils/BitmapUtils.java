/*
 * Gives the absolute path of the device's primary external storage, which is the root for the
 * app's local folders.
 */
package com.example.administrator.dazhi_dvr.common.utils;

import android.os.Environment;

/**
 * @功能：手机存储路径 (the phone keeps /DVRvideo and /DVRphoto under it)
 */
public class BitmapUtils {

    /**
     * 外部存储根目录
     */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
