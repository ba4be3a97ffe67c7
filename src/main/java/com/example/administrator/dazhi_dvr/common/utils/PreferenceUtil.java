/*
 * Wraps one private SharedPreferences store in static methods. init must run first, because the
 * other methods use the field it sets.
 */
package com.example.administrator.dazhi_dvr.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @功能：保存配置 (one SharedPreferences store for the app's settings; VLCApplication calls init first)
 */
public class PreferenceUtil {

    private static final String NAME = "dvr_config";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void commitString(String key, String value) {
        // commit writes synchronously, so the value is stored when the call returns.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * 恢复默认设置时清空所有保存的值
     */
    public static void removeAll() {
        // This clears every key in the store, including the language and last_wifi values that
        // SdCard reads.
        preferences.edit().clear().commit();
    }
}
