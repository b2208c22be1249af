/*
 * Stand-in for the device core library's CoreUtil (the library can't be had here): keeps the
 * application context and the log switches.
 */
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;
    private static boolean debug;
    private static boolean logForceOpen;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInit() {
        return context != null;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setLogForceOpen(boolean open) {
        logForceOpen = open;
    }

    public static boolean isLogOn() {
        return debug || logForceOpen;
    }
}
