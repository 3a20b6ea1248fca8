/*
 * Thin wrappers over android.util.Log. String.valueOf passes a null message on as the text "null".
 */
package com.ralroza.sansui.utils;

import android.util.Log;

/**
 * 日志工具, writing through android.util.Log; e(msg) uses the tag "MyLog".
 */
public class MyLog {
    private static final String TAG = "MyLog";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
