/*
 * Stand-in for the device core library's ObjectLogUtils: writes to android.util.Log under the
 * global tag while CoreUtil's log switches are on.
 */
package com.transsion.core.log;

import android.util.Log;

import com.transsion.core.CoreUtil;

public class ObjectLogUtils {
    private final String tag;

    private ObjectLogUtils(String tag) {
        this.tag = tag;
    }

    public void i(Object msg) {
        if (CoreUtil.isLogOn()) Log.i(tag, String.valueOf(msg));
    }

    public void w(Object msg) {
        if (CoreUtil.isLogOn()) Log.w(tag, String.valueOf(msg));
    }

    public void e(Object msg) {
        if (CoreUtil.isLogOn()) Log.e(tag, String.valueOf(msg));
    }

    public void json(String json) {
        i(json);
    }

    public static class Builder {
        private String tag = "";

        public Builder setGlobalTag(String globalTag) {
            tag = globalTag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean on) {
            return this;
        }

        public Builder setBorderSwitch(boolean on) {
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(tag);
        }
    }
}
