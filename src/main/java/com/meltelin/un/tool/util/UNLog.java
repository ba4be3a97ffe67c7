/*
 * Maps a numeric level to android.util.Log: 0 is debug, 1 is info, 2 is warning, and any other
 * value, including negative ones, is logged as an error.
 */
package com.meltelin.un.tool.util;

import android.util.Log;

/**
 * The SDK's log: level 0 debug, 1 info, 2 warning, 3 (and above) error.
 */
public class UNLog {

    public static void debug_print(int level, String tag, String msg) {
        switch (level) {
            case 0:
                Log.d(tag, msg);
                break;
            case 1:
                Log.i(tag, msg);
                break;
            case 2:
                Log.w(tag, msg);
                break;
            default:
                Log.e(tag, msg);
                break;
        }
    }
}
