/*
 * Runs all event storage, uploads and config requests for the SDK on one worker thread, as a
 * singleton. The constructor starts the thread and posts an init message. Init sets up settings
 * and the encryption key, then creates the UploadController that the other messages need. enqueue
 * may be called from any thread; it caps the number of waiting tracks and posts each one for
 * handleMessage to save. handleMessage then batches uploads behind a delay. After most messages,
 * flushIfNeeded decides whether an app config or the global config should be requested next.
 */
package com.transsion.ga;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import app.athena.upload.RecordBatchSender;
import app.athena.upload.UploadManager;
import app.athena.util.AthenaUtil;
import app.crypto.storage.CryptoUtils;
import app.athena.store.prefs.PreferenceStore;

import com.transsion.athena.data.AppIdRegistry;
import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.data.upload.UploadController;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.core.CoreUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Singleton. Every message is handled in turn on one HandlerThread, and uploadController and
 * flushScheduled are only touched from handleMessage.
 */
@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class AthenaWorker implements Handler.Callback {
    private static final int MSG_CHECK_PUSH = 298;
    private static final int MSG_DELAY = 300;
    private static final int MSG_ADD = 302;
    private static final int MSG_INIT = 303;
    /**
     * The two config update messages are not sent from this class. Their obj must be the config
     * String.
     */
    private static final int MSG_UPDATE_APP_CONFIG = 304;
    private static final int MSG_UPDATE_GLOBAL_CONFIG = 305;

    private static AthenaWorker instance = null;
    private static final Object instanceLock = new Object();

    /**
     * The constructor runs inside the lock, so the worker thread and the init message are created
     * only once.
     */
    public static AthenaWorker getInstance() {
        synchronized (instanceLock) {
            if (null == instance) {
                instance = new AthenaWorker();
            }
        }
        return instance;
    }

    private Handler handler;

    private UploadController uploadController;

    /**
     * uploadController stays null until MSG_INIT is handled. Until then flushIfNeeded returns early.
     */
    private AthenaWorker() {
        HandlerThread handlerThread = new HandlerThread("Athena Worker");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        // The upload manager is given this same handler, so its work is queued in line with this
        // worker's messages.
        uploadManager = new UploadManager(handler);
        // The cache directory is created under the app files directory at construction time,
        // before any message is handled.
        cacheDir = CoreUtil.getContext().getFilesDir() + File.separator + "cache" + File.separator;
        File cacheFile = new File(cacheDir);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        // Sent as an ordinary message. enqueue posts each track at the front of the queue, so
        // tracks posted before init is handled are processed ahead of it.
        handler.sendEmptyMessage(MSG_INIT);
    }

    private UploadManager uploadManager = null;

    public UploadManager getUploadManager() {
        return uploadManager;
    }

    private String cacheDir;

    private void flushIfNeeded() {
        // Checks run in order: the SDK must be enabled, init must have run, and keys must be
        // present. Only then does it pick between the global config and an app config.
        if (!AthenaSettings.enabled) {
            return;
        }
        if (null == uploadController) {
            return;
        }
        // Without upload keys, only the config requests run.
        if (GlobalConfig.getInstance().keyBytes.size() == 0) {
            uploadController.requestNextConfig();
            return;
        }
        int pushStatus = GlobalConfig.getInstance().getPushStatus();
        // Push status 1 or 2 means the global config is due. Otherwise at most one app config is
        // requested per call, for the first registered appId that has none.
        boolean globalConfigDue = pushStatus == 1 ||
                pushStatus == 2;

        if (!globalConfigDue) {
            // request the config of the first app id that has none yet
            for (Integer appId :
                    AppIdRegistry.getAppIds()) {
                if (AppConfig.getInstance().findConfigByAppId(appId) == null) {
                    uploadController.requestAppConfig(appId);
                    break;
                }
            }
        } else {
            // The null check keeps this safe; uploadManager is always set in the constructor
            // before any message is handled.
            if (uploadManager != null) {
                // Skipped while a global config request is running.
                if (!uploadManager.isQueryBusy()) {
                    uploadController.requestGlobalConfig();
                }
            }
        }
    }

    /**
     * Set to true for the whole of handleMessage and read by isIdle, which may run on another
     * thread.
     */
    private boolean busy = false;

    synchronized void enqueue(Track track) {
        // Tracks beyond 5000 waiting messages are dropped without notice. The count falls again
        // only when MSG_ADD is handled, under the same monitor.
        if (queueSize < 5000L) {
            queueSize++;
            Message msg = handler.obtainMessage();
            msg.what = MSG_ADD;
            msg.obj = track;
            // Posting at the front means waiting tracks are handled newest first, and ahead of any
            // delayed or queued flush or config messages.
            handler.sendMessageAtFrontOfQueue(msg);
        }
    }

    private int queueSize = 0;

    private boolean flushScheduled = false;

    void scheduleFlush() {
        // Removing the earlier MSG_DELAY collapses repeated calls into one flush. With the default
        // delay, that flush fires 1000 ms after the last call.
        handler.removeMessages(MSG_DELAY);
        Message msg = handler.obtainMessage();
        msg.what = MSG_DELAY;
        handler.sendMessageDelayed(msg, flushDelay);
    }

    /**
     * A static counter used only to log every hundredth track handled.
     */
    private static int handledCount = 0;

    @Override
    public boolean handleMessage(Message msg) {
        busy = true;

        switch (msg.what) {
            case MSG_INIT:
                CoreUtil.setDebug(AthenaSettings.debug);
                CoreUtil.setLogForceOpen(AthenaSettings.debug);
                AthenaUtil.logger.i("Athena SDK Version is 1.2.19.09");

                // Each byte of the embedded hex data is replaced by 222 minus its value, and the
                // result is parsed as JSON below. If any of the eight keys is missing, getString
                // throws and the rest of the block is skipped, including the key setup.
                byte[] s0 = CryptoUtils.hexToBytes("63D4BEBEBC6ABCA4BC7A6BB16A796B6AB06B767D72726A6C65B07B6F71BCB2D4BEBEBC6FBCA4BC7A6BB06B767D72726A6C65B07B6F71BCB2D4BEBEBC7BBCA4BCAF726F777B6F7078AF68ACAF696E726F7D7A7B6F7078BCB2D4BEBEBC77BCA4BCAF726F777B6F7078AF68ADAF6B797B6C796ABCB2D4BEBEBC69BCA4BCAF7D6A7679707DAF7B76797B736E6F75706AAF68ADAF696E726F7D7ABCB2D4BEBEBC787BBCA4BC68AEAC7BBCB2D4BEBEBC787ABCA4BC68AEAC7ABCB2D4BEBEBC7879BCA4BC68AEAC79BCD461");
                for (int index = 0; index < s0.length; index++) {
                    s0[index] = (byte) (222 - (char) s0[index]);
                }
                // Built with the platform default charset.
                String result = new String(s0);
                try {
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        AthenaSettings.configT = jsonObject.getString("t");
                        AthenaSettings.configO = jsonObject.getString("o");
                        AthenaSettings.configC = jsonObject.getString("c");
                        AthenaSettings.configG = jsonObject.getString("g");
                        AthenaSettings.configU = jsonObject.getString("u");
                        AthenaSettings.configFd = jsonObject.getString("fd");
                        AthenaSettings.configFe = jsonObject.getString("fe");
                        AthenaSettings.configFc = jsonObject.getString("fc");
                        // The key is stored in preferences as hex. It is generated only when none
                        // is stored, so every later run reuses the same key.
                        String key = PreferenceStore.getInstance(CoreUtil.getContext()).getString("athena_ea");
                        if (TextUtils.isEmpty(key)) {
                            key = CryptoUtils.generateKeyHex();
                            PreferenceStore.getInstance(CoreUtil.getContext()).putString("athena_ea", key);
                        }
                        AthenaSettings.encryptKey = CryptoUtils.hexToBytes(key);
                    }
                } catch (Exception ignored) {
                }

                // uploadController is created even when the parsing above failed.
                uploadController = new UploadController();
                // The first config request or check runs right after the controller exists.
                flushIfNeeded();
                break;

            case MSG_UPDATE_APP_CONFIG:
                String content = (String) msg.obj;
                AthenaUtil.logger.i("get Push Json:" + content);
                AthenaUtil.logger.json(content);
                // The content is stored before flushIfNeeded, so the app config lookups there see
                // the new data.
                AppConfig.getInstance().setServerData(content);
                flushIfNeeded();
                break;
            case MSG_UPDATE_GLOBAL_CONFIG:
                content = (String) msg.obj;
                AthenaUtil.logger.json(content);
                // The last push time is updated only for non-empty content with non-empty
                // keyBytes. updateFromServer runs either way.
                if (!TextUtils.isEmpty(content) && GlobalConfig.getInstance().keyBytes.size() > 0) {
                    GlobalConfig.getInstance().setLastPushTime(System.currentTimeMillis());
                }
                GlobalConfig.getInstance().updateFromServer(content);
                flushIfNeeded();
                break;
            case MSG_DELAY:
                // Checks the cache, uploads, then lets flushIfNeeded request configs. This runs
                // once per scheduleFlush burst.
                RecordBatchSender.checkCache();
                uploadController.upload(-1);
                flushIfNeeded();
                break;
            case MSG_CHECK_PUSH:
                uploadController.upload(-1);
                // Clearing the flag lets the next MSG_ADD schedule another delayed upload.
                flushScheduled = false;
                break;
            case MSG_ADD:
                // flushIfNeeded runs before the save, so config requests keep moving as tracks
                // arrive.
                flushIfNeeded();
                Track track = (Track) msg.obj;
                if (handledCount % 100 == 0) {
                    AthenaUtil.logger.i("----Count = " + handledCount);
                }
                handledCount++;
                AthenaSettings.getStepCallback().step(track.getTid(), 102, "tid:" + track.getTid());
                uploadController.saveData(track);
                // The decrement uses the same monitor as enqueue, so the count stays consistent
                // with threads that are adding tracks.
                synchronized (this) {
                    queueSize--;
                }

                // With a 1000 ms delay, the first track schedules MSG_CHECK_PUSH, later tracks
                // within that second are only saved, and then one upload sends them. With a delay
                // of 0 or less, each track uploads at once.
                if (!flushScheduled) {
                    if (flushDelay > 0) {
                        handler.removeMessages(MSG_CHECK_PUSH);
                        Message message = handler.obtainMessage();
                        message.what = MSG_CHECK_PUSH;
                        handler.sendMessageDelayed(message, flushDelay);
                        flushScheduled = true;
                    } else {
                        uploadController.upload(-1);
                    }
                }
                break;
        }
        busy = false;
        // Returning false lets the Handler's own handleMessage run too; with a plain Handler, that
        // does nothing.
        return false;
    }

    /**
     * The default is 1000 ms. It is read only on the worker thread, though setFlushDelay may
     * change it from any thread.
     */
    private int flushDelay = 1000;

    void setFlushDelay(int delay) {
        flushDelay = delay;
    }

    public boolean isIdle() {
        return !busy;
    }
}
