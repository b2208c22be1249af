/*
 * Holds the library's process-wide settings in static fields: server host and path names, cache
 * limits, upload permissions, session state and the step callback. The URL builders choose between
 * a local base URL and the test or production host. For uploads they also consider a per-tid URL
 * or a global URL from the config classes. If the config strings are unset when a URL is built,
 * string concatenation puts the text null into it.
 */
package com.transsion.athena.data;

import android.os.Bundle;
import android.text.TextUtils;

import app.athena.util.AthenaUtil;

import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.entry.config.TidConfigBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide settings. The config* values are filled by AthenaWorker's MSG_INIT handling.
 */
public class AthenaSettings {
    public static final String CONFIG_DIR = "athena";
    public static volatile boolean enabled = true;
    public static volatile boolean initialized = false;
    public static boolean debug = false;
    public static String configT, configO, configC, configG, configU, configFd, configFe, configFc;
    public static byte[] encryptKey;
    /**
     * 10 MB; RecordBatchSender.checkCache trims the batch folder to this size.
     */
    public static long maxCacheSize = 10 * 1024 * 1024L;
    /**
     * RecordDatabase drops a new record once its store file already holds this many.
     */
    public static int maxCacheCount = 1000;

    private static String channel = "";
    private static boolean test = false;
    private static String dataPath = "";
    /**
     * Points every request at a server on this machine instead of the configured hosts.
     */
    private static String localBaseUrl = "";
    private static boolean forbidUpload = false;
    private static List<Integer> forceUploadList = new ArrayList<>();
    private static volatile boolean blocked = false;

    private static String sessionId = "";
    private static int sessionTid;
    private static Bundle sessionBundle;
    private static long lastActiveTime;
    /**
     * The default is 10 minutes, as in PushConfig.
     */
    private static long sessionTimeout = 10 * 60 * 1000L;
    private static boolean sessionDisabled = false;

    /**
     * The default callback only logs each step; setStepCallback replaces it for every later step.
     */
    private static StepCallBack stepCallback = new StepCallBack() {
        @Override
        public void step(long tid, int code, String msg) {
            AthenaUtil.logger.i("step tid:" + tid + " code:" + code + " " + msg);
        }
    };

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String value) {
        channel = value;
    }

    public static void setTest(boolean isTest) {
        test = isTest;
    }

    public static void setDataPath(String path) {
        dataPath = path;
    }

    public static void setLocalBaseUrl(String url) {
        localBaseUrl = url;
    }

    private static String getBaseUrl() {
        // A non-empty local base URL takes precedence over both hosts, so test mode has no effect
        // while it is set.
        if (!TextUtils.isEmpty(localBaseUrl)) {
            return localBaseUrl;
        }
        // Test mode picks configT as the host; otherwise configO is used.
        return "https://" + (test ? configT : configO);
    }

    public static String getConfigUrl() {
        return getBaseUrl() + configG;
    }

    public static String getDeviceInfoUrl() {
        return getBaseUrl() + configC;
    }

    public static String getUploadUrl(long tid) {
        TidConfigBean bean = AppConfig.getInstance().findConfigByTid(tid);
        if (bean != null && !TextUtils.isEmpty(bean.getUrl())) {
            return bean.getUrl();
        }
        if (!TextUtils.isEmpty(GlobalConfig.getInstance().getGlobalUrl())) {
            return GlobalConfig.getInstance().getGlobalUrl();
        }
        return getBaseUrl() + (TextUtils.isEmpty(dataPath) ? configU : dataPath);
    }

    public static void setForbidUpload(boolean forbid) {
        forbidUpload = forbid;
    }

    public static void setForceUploadList(List<Integer> list) {
        // The list is kept by reference, so the caller's later changes to it take effect here.
        forceUploadList = list;
    }

    public static boolean isTidAllowed(long tid) {
        // Uploads are allowed unless forbidden; when forbidden, only tids in the force-upload list
        // pass.
        return !forbidUpload || isAnonymousTid(tid);
    }

    public static boolean isAnonymousTid(long tid) {
        // The long tid is cast to int before the lookup, so a tid beyond the int range is compared
        // by its low 32 bits.
        return forceUploadList.contains((int) tid);
    }

    public static boolean isBlocked() {
        return blocked;
    }

    public static void setBlocked(boolean block) {
        blocked = block;
    }

    public static boolean isDebugPropertyEnabled() {
        return debug;
    }

    public static StepCallBack getStepCallback() {
        return stepCallback;
    }

    public static void setStepCallback(StepCallBack callback) {
        stepCallback = callback;
    }

    public static void onUpload() {
        stepCallback.step(0, 107, "upload");
    }

    public static long getPageInterval() {
        return 500;
    }

    public static String getScode() {
        return sessionId;
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    public static boolean isScodeDisabled() {
        return sessionDisabled;
    }

    public static void setSessionDisabled(boolean disabled) {
        sessionDisabled = disabled;
    }

    public static int getSessionTid() {
        return sessionTid;
    }

    public static void setSessionTid(int tid) {
        sessionTid = tid;
    }

    public static Bundle getSessionBundle() {
        return sessionBundle;
    }

    public static void setSessionBundle(Bundle bundle) {
        sessionBundle = bundle;
    }

    public static long getLastActiveTime() {
        return lastActiveTime;
    }

    public static void setLastActiveTime(long time) {
        lastActiveTime = time;
    }

    public static long getSessionTimeout() {
        return sessionTimeout;
    }

    public static void setSessionTimeout(long timeout) {
        sessionTimeout = timeout;
    }
}
