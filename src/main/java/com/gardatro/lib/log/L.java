package com.gardatro.lib.log;

import android.util.Log;

public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    // Callers pass exception messages, which may be null; Log refuses a null message.
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
