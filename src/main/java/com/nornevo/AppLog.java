package com.nornevo;

import android.util.Log;

/** 全应用的日志出口：一行一条 logcat。 */
public final class AppLog {

    public static final String TAG = "nornevo";

    private AppLog() {}

    public static void i(String line) { Log.i(TAG, String.valueOf(line)); }
}
