/*
 * Holds process-wide upload settings as a singleton persisted as JSON in global.cfg. The settings
 * are the overall push interval, a threshold, retry and fetch bookkeeping, a debug flag, a device
 * id, a report URL and a list of key strings. The file is read on the first getInstance call.
 * updateFromServer merges server data and also pushes per-tid URLs into AppConfig's entries. Each
 * setter rewrites the whole file through save, so any field not yet loaded is written with its
 * default.
 */
package com.transsion.athena.entry.config;

import android.text.TextUtils;

import app.athena.upload.RecordBatchSender;
import app.athena.upload.ReportUtils;
import app.athena.util.AthenaUtil;
import app.crypto.storage.FileUtils;
import com.transsion.athena.data.AthenaSettings;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalConfig {

    private static final Object LOCK = new Object();
    private static GlobalConfig instance;
    /**
     * Defaults are 12 hours (43200000 ms) for the push duration and 150000 ms for the threshold.
     */
    private long pushDuration = 12 * 60 * 60 * 1000;
    private long threshold = 150 * 1000;
    /**
     * -1 means no push has been recorded, and getPushStatus then returns 1.
     */
    private long lastPushTime = -1;
    private int retryTimes = 0;
    private long fetchTime = 0;
    private boolean once = true;
    private boolean debugMode = false;
    public List<String> keys = new ArrayList<>();
    /**
     * Kept parallel to keys, one default-charset byte array per key, so both lists must always
     * change together.
     */
    public List<byte[]> keyBytes = new ArrayList<>();
    private String uuid;
    private String globalUrl = "";//获取上报地址
    private int version = 0;

    /**
     * Creates the config directory when it is missing and returns the path of global.cfg.
     */
    private static String getConfigFile() {
        String dir = CoreUtil.getContext().getFilesDir() + File.separator + AthenaSettings.CONFIG_DIR + File.separator;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir + "global.cfg";
    }

    /**
     * A non-empty file is loaded, then keyBytes is rebuilt from keys so the two lists match in
     * length. Otherwise a fresh instance with field defaults is returned, and nothing is written
     * until a setter runs.
     */
    public static GlobalConfig getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                String data = FileUtils.readFileToString(new File(getConfigFile()));
                if (!TextUtils.isEmpty(data)) {
                    try {
                        instance = new GlobalConfig();
                        instance.loadFromJson(data);
                        instance.keyBytes.clear();
                        for (int i = 0; i < instance.keys.size(); i++) {
                            instance.keyBytes.add(instance.keys.get(i).getBytes());
                        }
                    } catch (Exception e) {
                        AthenaUtil.logger.e(android.util.Log.getStackTraceString(e));
                    }
                }
                if (instance == null) {
                    instance = new GlobalConfig();
                }

            }
            return instance;
        }
    }

    private GlobalConfig() {

    }

    /**
     * Writes every field using the keys loadFromJson reads, with the key list under "p". keyBytes
     * is not stored. If building the JSON fails, an empty string is written.
     */
    private void save() {
        String cfg = getConfigFile();
        String content = "";
        try {
            JSONObject object = new JSONObject();
            object.put("pd", pushDuration);
            object.put("th", threshold);
            object.put("once", once);
            object.put("pt", lastPushTime);
            object.put("rt", retryTimes);
            object.put("ft", fetchTime);
            object.put("dd", debugMode);
            object.put("uuid", uuid);
            object.put("globalUrl", globalUrl);
            object.put("version", version);
            JSONArray array = new JSONArray();
            for (String key : keys) {
                array.put(key);
            }
            object.put("p", array);
            content = object.toString();
        } catch (Exception e) {

        }
        FileUtils.writeStringToFile(cfg, content);
    }

    public long getThreshold() {
        return threshold;
    }

    public boolean isOnce() {
        return once;
    }

    public void setLastPushTime(long time) {
        lastPushTime = time;
        save();
    }

    /**
     * Example: a last push 10 hours ago with the 12-hour default duration gives 3; after 12 hours
     * it gives 2.
     */
    public int getPushStatus() {
        if (lastPushTime != -1 && pushDuration != -1) {
            if (System.currentTimeMillis() - lastPushTime >= pushDuration) {
                return 2;//update
            }
            return 3;//done
        }
        return 1;//undefine
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
        save();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setRetryTimes(int times) {
        retryTimes = times;
        save();
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setFetchTime(long time) {
        fetchTime = time;
        save();
    }

    public long getFetchTime() {
        return fetchTime;
    }

    /**
     * pd through dd are required. A missing one stops loading there, leaving uuid, url and keys
     * unread.
     */
    public void loadFromJson(String content) {
        LogUtils.i("uuid--5 " + content);
        try {
            if (!TextUtils.isEmpty(content)) {
                JSONObject object = new JSONObject(content);
                pushDuration = object.getLong("pd");
                threshold = object.getLong("th");
                once = object.getBoolean("once");
                lastPushTime = object.getLong("pt");
                retryTimes = object.getInt("rt");
                fetchTime = object.getLong("ft");
                debugMode = object.getBoolean("dd");
                if (object.has("uuid")) {
                    uuid = object.getString("uuid");
                    LogUtils.i("uuid--4 " + uuid);
                }
                if (object.has("globalUrl")) {
                    globalUrl = object.getString("globalUrl");
                }

                if (object.has("version")) {
                    version = object.getInt("version");
                }

                // keys and keyBytes are replaced together, and only when "p" is present.
                if (object.has("p")) {
                    JSONArray array = object.getJSONArray("p");
                    keys.clear();
                    keyBytes.clear();
                    for (int i = 0; i < array.length(); i++) {
                        keys.add(array.getString(i));
                        keyBytes.add(array.getString(i).getBytes());
                    }
                }
                // A file below version 1 empties the record store directory once. Saving the bump
                // to 1 right away keeps the clearing from repeating on later loads.
                if (version < 1) {
                    ReportUtils.clearDirectory(RecordBatchSender.getStorePath());
                    version = 1;
                    save();
                }
            }
        } catch (Exception e) {
            AthenaUtil.logger.e(android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Here cv is in hours, so cv 12 gives 43200000 ms, unlike the minutes AppConfig uses.
     * threshold and once are required, and a threshold of 0 or less keeps the current value.
     * "networks" replaces globalUrl and sets URLs only on tids already in AppConfig's tidConfigs.
     */
    public void updateFromServer(String content) {
        try {
            if (!TextUtils.isEmpty(content)) {
                JSONObject object = new JSONObject(content);
                pushDuration = object.getLong("cv") * 60 * 60 * 1000;
                long threshold = object.getLong("threshold");
                if (threshold > 0) {
                    this.threshold = threshold;
                    save();
                }
                once = object.getInt("once") == 1;
                save();
                if (object.has("networks")) {
                    JSONObject networks = object.getJSONObject("networks");
                    globalUrl = networks.getString("url");
                    JSONObject tidUrls = networks.getJSONObject("tids");
                    Iterator<String> iterator = tidUrls.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String tidUrl = tidUrls.getString(key);
                        TidConfigBean bean = AppConfig.getInstance().findConfigByTid(Long.parseLong(key));
                        if (bean != null) {
                            bean.setUrl(tidUrl);
                        }
                    }
                }

                // Rewrites app.cfg even when no networks block came. The final save runs even if
                // parsing threw partway, persisting whatever had been applied by then.
                AppConfig.getInstance().onDataChange();
                if (object.has("p")) {
                    JSONArray array = object.getJSONArray("p");
                    keys.clear();
                    keyBytes.clear();
                    for (int i = 0; i < array.length(); i++) {
                        keys.add(array.getString(i));
                        keyBytes.add(array.getString(i).getBytes());
                    }
                }
            }
        } catch (Exception e) {
            AthenaUtil.logger.e(android.util.Log.getStackTraceString(e));
        }
        save();
    }

    /**
     * Prefers the advertising id. Without one, it keeps the stored uuid, then falls back to the
     * Android ID and finally to a random id. Only a switch to a new advertising id is saved here;
     * a fallback id stays in memory until the next save.
     */
    public String getUuid() {
        String currentGAID = DeviceInfo.getGAIdInThread();

        if (TextUtils.isEmpty(currentGAID) && TextUtils.isEmpty(uuid)) {
            uuid = DeviceInfo.getAndroidID();
            LogUtils.i("uuid--1 " + uuid);
            if (TextUtils.isEmpty(uuid)) {
                uuid = AthenaUtil.randomId();
                LogUtils.i("uuid--2 " + uuid);
            }
        }

        if (!TextUtils.isEmpty(currentGAID) && !currentGAID.equals(uuid)) {
            uuid = currentGAID;
            LogUtils.i("uuid--3 " + uuid);
            save();
        }

        return uuid;
    }

    public String getGlobalUrl() {
        return globalUrl;
    }
}
