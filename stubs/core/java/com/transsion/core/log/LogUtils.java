/*
 * Stand-in for the device core library's LogUtils: one shared logger.
 */
package com.transsion.core.log;

public class LogUtils {
    private static final ObjectLogUtils LOG = new ObjectLogUtils.Builder().setGlobalTag("LogUtils").create();

    public static void i(String msg) {
        LOG.i(msg);
    }
}
