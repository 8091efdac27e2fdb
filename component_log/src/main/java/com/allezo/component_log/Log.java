/*
 * Thin static facade over android.util.Log: the tagged forms pass straight through, and each
 * untagged i, w and e form delegates to its tagged overload with DEFAULT_TAG, so all of them reach
 * the same system log.
 */
package com.allezo.component_log;

/**
 * Static logging through android.util.Log; the forms without a tag log under DEFAULT_TAG.
 */
public class Log {
    /**
     * Tag used by every untagged call.
     */
    public static final String DEFAULT_TAG = "allezo";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String msg, Throwable tr) {
        e(DEFAULT_TAG, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
