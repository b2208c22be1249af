/*
 * Public entry point of the SDK: static setup and settings calls, plus one lazily built instance
 * that accepts events. getInstance checks and registers the appId, then on its first call binds a
 * TrackSender to the AthenaWorker singleton and registers a connectivity receiver. If a channel is
 * already set, it also posts a one-off device event to run eight seconds later. track validates an
 * event and holds it in pendingEvents while the SDK is not initialized. Otherwise it may start a
 * new session, then hands the event and any held events to the sender. CoreUtil must be
 * initialized first, as init and sdkInit do, because getInstance reads its context.
 */
package com.transsion.ga;

import app.athena.upload.RecordBatchSender;
import app.athena.upload.ReportUtils;
import app.athena.util.AthenaUtil;

import com.transsion.athena.data.AthenaSettings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.transsion.athena.data.AppIdRegistry;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.TidConfigBean;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class AthenaAnalytics {
    /**
     * Guards both the creation of instance and every change to pendingEvents.
     */
    private static final Object instanceLock = new Object();
    private TrackSender sender;

    /**
     * Holds events tracked before initialization while the screen is on. They are replayed and
     * cleared after the next event that track sends.
     */
    private ArrayList<PendingEvent> pendingEvents = new ArrayList<>();

    /**
     * By default each key is returned unchanged until setTranslator replaces it.
     */
    private static ITranslator translator = new ITranslator() {
        @Override
        public String translate(String key) {
            return key;
        }
    };

    public interface ITranslator {
        String translate(String key);
    }

    private AthenaAnalytics() {
    }

    private static AthenaAnalytics instance;

    /**
     * Lazy and unsynchronized. getInstance calls it once inside instanceLock, so the sender
     * already exists before any other method reaches it.
     */
    private TrackSender getSender() {
        if (sender == null) {
            sender = new TrackSender(AthenaWorker.getInstance());
        }
        return sender;
    }

    public static void sdkInit(final Context context) {
        CoreUtil.init(context);
        // 1026 has four digits, so it passes the length check in getInstance.
        AthenaAnalytics.getInstance(1026);
    }

    public static void init(Context context, String channel, int appId, boolean debug) {
        // The idle handler is added only when no channel has been set yet and the calling thread
        // has a Looper. Because queueIdle returns true, it stays installed and tries a flush each
        // time that thread's queue goes idle.
        if (TextUtils.isEmpty(AthenaSettings.getChannel()) && Looper.myLooper() != null) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    if (AthenaSettings.initialized && instance != null) {
                        instance.submitPending();
                    }
                    return true;
                }
            });
        }
        if (TextUtils.isEmpty(channel)) {
            // An empty channel is replaced so that the later isEmpty check in getInstance sees a
            // channel and schedules the device event.
            channel = "un set";
        }
        CoreUtil.init(context);
        AthenaSettings.setChannel(channel);
        AthenaSettings.debug = debug;
        AppIdRegistry.add(appId);
        AthenaAnalytics.getInstance(appId);
        // These three calls turn off the net and position jobs and session support, which default
        // to true. Call the setters after init to turn them back on.
        setDoNetJob(false);
        setDoPosJob(false);
        supportSession(false);
    }

    /**
     * 0 means the lifecycle callbacks have not been registered yet.
     */
    private static int pvTid = 0;

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void setPVTid(final int tid) {
        // Callbacks are registered only on the first call. Later calls just change pvTid, which
        // the callbacks read each time an event fires. The context is cast to Application, so
        // CoreUtil must hold an Application context.
        if (0 == pvTid) {
            ((Application) CoreUtil.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                long lastActivityTime = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    // firstLaunch is static, so only the first activity created in the process
                    // produces app_launch.
                    if (firstLaunch) {
                        String className = activity.getComponentName().getShortClassName();
                        int index = className.lastIndexOf('.');
                        // ".ui.MainActivity" becomes "MainActivity". With no dot, lastIndexOf
                        // gives -1 and substring(0) keeps the whole name.
                        className = className.substring(index + 1);
                        TrackData data = new TrackData()
                                .add("purl", className);
                        AthenaAnalytics.getInstance(pvTid).track("app_launch", data, pvTid);
                    }
                    firstLaunch = false;
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // page_enter is sent only if more than the page interval has passed since the
                    // last start or stop. With a 1000 ms interval, a stop at t followed by a start
                    // at t+400 sends nothing.
                    if ((System.currentTimeMillis() - lastActivityTime) > AthenaSettings.getPageInterval()) {
                        String className = activity.getComponentName().getShortClassName();
                        int index = className.lastIndexOf('.');
                        className = className.substring(index + 1);
                        TrackData data = new TrackData()
                                .add("purl", className)
                                .add("burl", lastPage);
                        AthenaAnalytics.getInstance(pvTid).track("page_enter", data, pvTid);
                    }
                    // This is updated even when no event was sent, so a steady run of quick
                    // transitions keeps suppressing events.
                    lastActivityTime = System.currentTimeMillis();
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Uses the same gap rule as onActivityStarted, so lastPage also changes only
                    // when page_exit is actually sent.
                    if ((System.currentTimeMillis() - lastActivityTime) > AthenaSettings.getPageInterval()) {
                        String className = activity.getComponentName().getShortClassName();
                        // As above, ".ui.MainActivity" becomes "MainActivity". That name becomes
                        // lastPage and is sent as burl by later page events.
                        String simpleName = className.substring(className.lastIndexOf('.') + 1);
                        TrackData data = new TrackData()
                                .add("purl", simpleName)
                                .add("burl", lastPage);
                        AthenaAnalytics.getInstance(pvTid).track("page_exit", data, pvTid);
                        if (!simpleName.equals(lastPage)) {
                            lastPage = simpleName;
                        }
                    }
                    lastActivityTime = System.currentTimeMillis();
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        pvTid = tid;
    }

    public static void setDebug(boolean debug) {
        CoreUtil.setDebug(debug);
        CoreUtil.setLogForceOpen(debug);
    }

    public static void setChannel(String channel) {
        AthenaSettings.setChannel(channel);
    }

    public static void setTest(boolean isTest) {
        AthenaSettings.setTest(isTest);
    }

    public static AthenaAnalytics getInstance(final int appId) {
        // The check counts decimal digits: 123 has length 3 and throws, while 1026 has length 4
        // and passes.
        if (String.valueOf(appId).length() < 4) {
            throw new IllegalArgumentException("Length of appId must be large than 4");
        }
        // Every call registers the appId, before the lock and even when the instance already
        // exists.
        AppIdRegistry.add(appId);
        synchronized (instanceLock) {
            if (null == instance) {
                instance = new AthenaAnalytics();
                // Creating the sender builds the AthenaWorker singleton, whose constructor starts
                // the worker thread and posts its init message.
                instance.getSender();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(
                        ConnectivityManager.CONNECTIVITY_ACTION);

                NetworkReceiver netWorkReceiver = new NetworkReceiver();
                CoreUtil.getContext().registerReceiver(netWorkReceiver, intentFilter);
                // The device event is scheduled only when a channel is already set at the moment
                // the instance is first created.
                if (!TextUtils.isEmpty(AthenaSettings.getChannel())) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Runs once on the main looper, 8000 ms after the instance is created.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isEnabled()) {
                                return;
                            }
                            GlobalConfig globalConfig = GlobalConfig.getInstance();
                            if (globalConfig.keyBytes == null || globalConfig.keyBytes.size() == 0) {
                                return;
                            }
                            // After a successful send, setDebugMode(true) is called below, so a
                            // later run with isOnce set returns here.
                            if (globalConfig.isOnce() && globalConfig.isDebugMode()) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("mcc", RegionInfo.getMcc());
                                jsonObject.put("cl", RegionInfo.getCountryLanguage());
                                jsonObject.put("cn", AthenaSettings.getChannel());
                                jsonObject.put("aver", Build.VERSION.RELEASE);
                                jsonObject.put("model", Build.MODEL);
                                jsonObject.put("brand", Build.BRAND);
                                jsonObject.put("aid", DeviceInfo.getAndroidID());
                                // iid is added only when the IMEI is non-empty. The other fields
                                // are always written.
                                if (!TextUtils.isEmpty(DeviceInfo.getIMEI())) {
                                    jsonObject.put("iid", DeviceInfo.getIMEI());
                                }
                                // This goes straight to the sender with tid 2, skipping track's
                                // appId check, its pending queue and its session handling.
                                instance.getSender().sendEvent("device", jsonObject, 2);
                                GlobalConfig.getInstance().setDebugMode(true);
                            } catch (JSONException e) {
                            }
                        }
                    }, 8000);
                }
            }
        }

        return instance;
    }

    public static void setMaxCacheSize(long maxCacheSize) {
        AthenaSettings.maxCacheSize = maxCacheSize;
    }

    /**
     * A tid counts as enabled only after init, with non-empty keyBytes, a config for the tid, and
     * a non-negative push duration.
     */
    public static boolean isTidEnable(int tid) {
        if (!AthenaSettings.initialized) {
            return false;
        }
        if (GlobalConfig.getInstance().keyBytes == null || GlobalConfig.getInstance().keyBytes.size() == 0) {
            return false;
        }
        TidConfigBean configBean = AppConfig.getInstance().findConfigByTid(tid);
        // A negative push duration in the tid's config, such as -1, disables that tid.
        return !(configBean == null || configBean.getTidConfig().getPushDuration() < 0);
    }

    private static String lastPage = "";
    private static boolean firstLaunch = true;

    /**
     * Flushes only when the SDK is enabled, the screen is on and a network is available. Otherwise
     * it returns with nothing scheduled.
     */
    private void submitPending() {
        if (!isEnabled()) {
            return;
        }
        if (!AthenaUtil.isScreenOn()) {
            return;
        }
        if (!AthenaUtil.isNetworkAvailable(CoreUtil.getContext())) {
            return;
        }
        if (getSender() != null && getSender().getWorker() != null) {
            // scheduleFlush replaces any flush already waiting, so repeated calls push the flush
            // back rather than stacking several.
            getSender().getWorker().scheduleFlush();
        }
    }

    public static void submitAll() {
        // Copies the static field into a local so that the null check and the call use the same
        // reference.
        AthenaAnalytics instance = AthenaAnalytics.instance;
        if (instance != null) {
            instance.submitPending();
        }
    }

    public final void destroy() {
    }

    public static void changeSession(int tid, Bundle bundle) {
        if (!AthenaSettings.isTidAllowed(tid)) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        // Stores the id, tid and bundle, so that track can repeat this same session change when
        // the session times out.
        String newSessionId = AthenaUtil.randomId();
        AthenaSettings.setSessionId(newSessionId);
        AthenaUtil.logger.i("new session is " + newSessionId);
        AthenaUtil.logger.i("changeSession:" + AthenaSettings.getSessionTimeout());
        TrackData data = new TrackData(bundle);
        AthenaAnalytics.getInstance(tid).track("session", data, tid);
        AthenaSettings.setSessionTid(tid);
        AthenaSettings.setSessionBundle(bundle);
    }

    public static void enable(boolean enable) {
        AthenaSettings.enabled = enable;
        // Disabling deletes the upload cache and the config directory. Enabling again does not
        // restore them.
        if (!AthenaSettings.enabled) {
            // clear stored data once tracking is disabled
            ReportUtils.clearDirectory(RecordBatchSender.getCacheDir());
            ReportUtils.clearDirectory(CoreUtil.getContext().getFilesDir() + File.separator + AthenaSettings.configFe + File.separator);
        }
    }

    public static void setDataPath(String path) {
        AthenaSettings.setDataPath(path);
    }

    public static void forbidUpload(boolean forbid) {
        AthenaSettings.setForbidUpload(forbid);
    }

    public static String packageNameHash(int tid, String packageName) {
        if (!isEnabled()) {
            return packageName;
        }
        // The hash is applied only while the SDK is enabled and the tid's app config asks for it.
        // Otherwise the name is returned as given.
        if (AppConfig.getInstance().isPkgNameNeedHash(tid)) {
            return AthenaUtil.hashString(packageName);
        }
        return packageName;
    }

    public static void setForceUploadList(ArrayList<Integer> forceUploadList) {
        AthenaSettings.setForceUploadList(forceUploadList);
    }

    private static boolean isEnabled() {
        // Both flags are required, so every call before initialization counts as disabled.
        return AthenaSettings.enabled && AthenaSettings.initialized;
    }

    public static void supportSession(boolean support) {
        // Enabling starts a fresh random session id. Disabling keeps the current id and only sets
        // the disabled flag.
        if (support) {
            AthenaSettings.setSessionId(AthenaUtil.randomId());
        }
        AthenaSettings.setSessionDisabled(!support);
    }

    public static void setMaxCacheCount(final int maxCacheCount) {
        int maxCount = maxCacheCount;
        // Only an upper bound is applied: 5000 is stored as 1000, while 0 or negative values are
        // kept as given.
        if (maxCount > 1000) {
            maxCount = 1000;
        }
        AthenaSettings.maxCacheCount = maxCount;
    }

    public static void setTranslator(ITranslator translate) {
        translator = translate;
    }

    public static ITranslator getTranslator() {
        return translator;
    }

    public final void track(String eventName, TrackData data, int tid) {
        // The first four digits of the tid must match a registered appId, so tid 10261001 is
        // checked as "1026".
        if (!AppIdRegistry.contains(String.valueOf(tid).substring(0, 4)))
            throw new IllegalArgumentException("the appId is not belong the app");
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("event name is null.");
        }
        // Before initialization, a screen-on event is held here. A screen-off event falls through
        // to isEnabled, which is false before init, so it is dropped.
        if (!AthenaSettings.initialized && AthenaUtil.isScreenOn()) {
            synchronized (instanceLock) {
                pendingEvents.add(new PendingEvent(eventName, data, tid));
            }
            return;
        }
        if (!isEnabled()) {
            return;
        }
        if (!AthenaSettings.isTidAllowed(tid)) {
            return;
        }
        if (!CoreUtil.isInit()) {
            return;
        }
        // The timeout applies only after changeSession has stored a bundle. With the 600000 ms
        // default, an event 11 minutes after the last one starts a new session first.
        boolean localSession = AthenaSettings.getSessionBundle() != null;
        if (localSession && (System.currentTimeMillis() - AthenaSettings.getLastActiveTime()) > AthenaSettings.getSessionTimeout()) {
            // The time must be set before changeSession, because that method calls track again.
            // Track then sees a fresh active time and does not change the session a second time.
            AthenaSettings.setLastActiveTime(System.currentTimeMillis());
            AthenaUtil.logger.i("changeSession:" + AthenaSettings.getSessionTimeout());
            changeSession(AthenaSettings.getSessionTid(), AthenaSettings.getSessionBundle());
        } else {
            AthenaSettings.setLastActiveTime(System.currentTimeMillis());
        }
        // A null data object is sent as an empty JSONObject, so the sender always has an object to
        // stamp.
        if (null != data)
            getSender().sendEvent(eventName, data.getJsonObject(), tid);
        else
            getSender().sendEvent(eventName, new JSONObject(), tid);

        // Held events are sent after the current one, in the order they were captured. Each is
        // then stamped with the time it is replayed, not the time it was tracked.
        if (pendingEvents.size() > 0) {
            synchronized (instanceLock) {
                for (PendingEvent pendingEvent : pendingEvents) {
                    if (pendingEvent == null) {
                        continue;
                    }
                    if (pendingEvent.data != null) {
                        getSender().sendEvent(pendingEvent.eventName, pendingEvent.data.getJsonObject(), pendingEvent.tid);
                    } else {
                        getSender().sendEvent(pendingEvent.eventName, new JSONObject(), pendingEvent.tid);
                    }
                }
                pendingEvents.clear();
            }
        }
    }

    public boolean isFree() {
        // Reports the worker's busy flag. The sender always exists here, because getInstance
        // creates it together with the instance.
        return sender.getWorker().isIdle();
    }

    /**
     * Defaults to true, but init sets it to false.
     */
    private static boolean doPosJob = true;

    public static void setDoPosJob(boolean doJob) {
        doPosJob = doJob;
    }

    public static boolean isDoPosJob() {
        return doPosJob;
    }

    /**
     * Defaults to true, but init sets it to false.
     */
    private static boolean doNetJob = true;

    public static void setDoNetJob(boolean doJob) {
        doNetJob = doJob;
    }

    public static boolean isDoNetJob() {
        return doNetJob;
    }

    private static ConfigListener configListener = null;

    public static void setConfigListener(ConfigListener listener) {
        configListener = listener;
    }

    public static ConfigListener getConfigListener() {
        return configListener;
    }

    public interface ConfigListener {
        void onSyncSuccess(List<TidConfigBean> list);
    }

    public void setDelayTime(int delay) {
        // The delay goes to the worker's flush delay. A value of 0 or less makes each added event
        // upload at once instead of being batched.
        getSender().setDelay(delay);
    }

    public void setStepCallback(StepCallBack callback) {
        AthenaSettings.setStepCallback(callback);
    }
}
