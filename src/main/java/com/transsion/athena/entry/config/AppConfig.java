/*
 * Keeps per-tid upload settings as a process-wide singleton, read from app.cfg on the first
 * getInstance call and written back by onDataChange. tidConfigs holds entries from the stored
 * file, from server data or from defaults, and it is the only list persisted. genConfigs holds
 * fallback entries that queryOrGenConfigByTid creates for unconfigured tids; an entry leaves it
 * once server data names that tid. Query methods read a tid's PushConfig, while change and reset
 * methods mutate it and mostly rewrite the file. The AthenaAnalytics config listener receives
 * tidConfigs after each load and each server sync.
 */
package com.transsion.athena.entry.config;

import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import app.athena.util.AthenaUtil;
import app.crypto.storage.FileUtils;
import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.data.upload.TidConfigCallback;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {
    public static final String TAG = "com.transsion.athena.entry.config.AppConfig";
    /**
     * Return values of checkTimeMode.
     */
    public static final int PUSH_TIME_ERROR = -1;
    public static final int PUSH_TIME_OUT = 1;
    public static final int PUSH_TIME_NORMAL = 2;
    private static final Object LOCK = new Object();
    private static AppConfig instance;
    public List<TidConfigBean> tidConfigs = new ArrayList<>();
    public List<TidConfigBean> genConfigs = new ArrayList<>();

    /**
     * Creates the config directory when it is missing, so the returned path can be read or written
     * without a separate mkdirs.
     */
    private static String getConfigFile() {
        String dir = CoreUtil.getContext().getFilesDir() + File.separator + AthenaSettings.CONFIG_DIR + File.separator;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir + "app.cfg";
    }

    /**
     * Builds the singleton lazily under LOCK, so concurrent first calls parse the file only once.
     */
    public static AppConfig getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                String data = FileUtils.readFileToString(new File(getConfigFile()));
                if (!TextUtils.isEmpty(data)) {
                    try {
                        instance = new AppConfig();
                        instance.loadConfig(data);
                        if (instance.tidConfigs.size() > 0) {
                            // The global session timeout is taken from the last tid in the list, so
                            // the order of the stored array matters.
                            AthenaSettings.setSessionTimeout(instance.tidConfigs.get(instance.tidConfigs.size() - 1).getTidConfig().getSessionTimeout());
                        }
                    } catch (Exception e) {
                        AthenaUtil.logger.e(android.util.Log.getStackTraceString(e));
                    }
                }
                // Reached only when the stored file gave no text, because the try block assigns
                // instance before parsing. The defaults then seed tids 0 through 10 with a push
                // duration of 0 and write app.cfg.
                if (instance == null) {
                    instance = new AppConfig();
                    instance.initDefaultConfigs(0);
                }
            }
            return instance;
        }
    }

    /**
     * Linear scan of the on-demand fallback list that skips null entries.
     */
    private synchronized TidConfigBean findGenConfigByTid(long tid) {
        for (TidConfigBean bean : genConfigs) {
            if (bean != null && bean.getTid() == tid) {
                return bean;
            }
        }
        return null;
    }


    /**
     * Reads one element of the stored "tfg" array and mirrors toJson. Missing keys make getInt or
     * getLong throw, and the empty catch returns the bean filled so far. An entry lacking "nf"
     * therefore keeps PushConfig defaults for nf and every later key. setTid also derives the app
     * id.
     */
    private TidConfigBean parseTidConfig(JSONObject jsonObject) {
        TidConfigBean tidConfig = new TidConfigBean();
        try {
            tidConfig.setTid(jsonObject.getInt("tid"));
            tidConfig.setUrl(jsonObject.optString("url"));

            JSONObject tidObj = jsonObject.getJSONObject("cfg");
            PushConfig config = tidConfig.getTidConfig();
            config.setEventCount(tidObj.getInt("ci"));
            config.setDataFlag(tidObj.getInt("df"));

            config.setEncryptLevel(tidObj.getInt("el"));
            config.setGMax(tidObj.getInt("gmax"));
            config.setGMin(tidObj.getInt("gmin"));
            config.setEventLimit(tidObj.getInt("mi"));
            config.setNetWorkFlag(tidObj.getInt("nf"));
            config.setPushDuration(tidObj.getLong("pd"));
            config.setPushTime(tidObj.getLong("pt"));
            config.setSessionTimeout(tidObj.getLong("se"));
            config.setStreamFlag(tidObj.getInt("sf"));
            config.setBlackListMax(tidObj.getInt("unmax"));
            config.setBlackListMin(tidObj.getInt("unmin"));
            config.setUrHash(tidObj.getInt("urhash"));

        } catch (Exception e) {

        }
        return tidConfig;
    }

    /**
     * Empties genConfigs, then replaces tidConfigs with the parsed array. If "tfg" is missing, the
     * throw comes after genConfigs was cleared but before tidConfigs was, so the old tidConfigs
     * stay. The listener is notified even when parsing failed.
     */
    private synchronized void loadConfig(String data) {
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                genConfigs.clear();
                JSONArray array = jsonObject.getJSONArray("tfg");
                tidConfigs.clear();
                for (int i = 0; i < array.length(); i++) {
                    tidConfigs.add(parseTidConfig(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            AthenaUtil.logger.e(android.util.Log.getStackTraceString(e));
        }
        if (AthenaAnalytics.getConfigListener() != null) {
            AthenaAnalytics.getConfigListener().onSyncSuccess(tidConfigs);
        }
    }

    private AppConfig() {
    }

    /**
     * Uses the same short keys that parseTidConfig reads, so the two must change together. Errors
     * are swallowed, and whatever was put so far is returned.
     */
    private JSONObject toJson(TidConfigBean data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tid", data.getTid());
            obj.put("url", data.getUrl());
            JSONObject cfg = new JSONObject();
            cfg.put("ci", data.getTidConfig().getEventCount());
            cfg.put("df", data.getTidConfig().getDataFlag());
            cfg.put("el", data.getTidConfig().getEncryptLevel());
            cfg.put("gmax", data.getTidConfig().getGMax());
            cfg.put("gmin", data.getTidConfig().getGMin());
            cfg.put("mi", data.getTidConfig().getEventLimit());
            cfg.put("nf", data.getTidConfig().getNetWorkFlag());
            cfg.put("pd", data.getTidConfig().getPushDuration());
            cfg.put("pt", data.getTidConfig().getPushTime());
            cfg.put("se", data.getTidConfig().getSessionTimeout());
            cfg.put("sf", data.getTidConfig().getStreamFlag());
            cfg.put("unmax", data.getTidConfig().getBlackListMax());
            cfg.put("unmin", data.getTidConfig().getBlackListMin());
            cfg.put("urhash", data.getTidConfig().getUrHash());
            obj.put("cfg", cfg);
        } catch (Exception e) {

        }
        return obj;
    }

    /**
     * Ensures tids 0 through 10 (11 entries) exist in tidConfigs and sets every one of their push
     * durations to cv. Existing entries keep their other fields. cv is 0 when no stored file
     * exists and -1 when a server sync gave no cv other than -1.
     */
    private synchronized void initDefaultConfigs(long cv) {
        for (int i = 0; i <= 10; i++) {
            long tid = i;
            TidConfigBean config = findConfigByTid(tid);
            if (config == null) {
                PushConfig tidConfig = new PushConfig();
                tidConfig.setPushDuration(cv);
                tidConfig.setUrHash(100);
                tidConfig.setStreamFlag(1);
                tidConfig.setNetWorkFlag(0);
                tidConfig.setEncryptLevel(1);
                tidConfigs.add(new TidConfigBean(tid, tidConfig));
            } else {
                config.getTidConfig().setPushDuration(cv);
            }
        }
        onDataChange();
    }

    /**
     * The first queryOrGenConfigByTid call stores a missing tid in genConfigs, so all three calls
     * here see the same bean.
     */
    public int checkTimeMode(long tid) {
        long pushTime = queryOrGenConfigByTid(tid).getTidConfig().getPushTime();//定时上传的时间
        long diff = queryOrGenConfigByTid(tid).getTidConfig().getPushDuration();//距离下次上传的时间间隔
        AthenaUtil.logger.i("tid config tid:" + tid + " " + queryOrGenConfigByTid(tid).getTidConfig().toString());
        AthenaUtil.logger.i("currentTime:" + System.currentTimeMillis() + " pushTime:" + pushTime + " pushDuration:" + diff + " should to post data, out of Time is " + (System.currentTimeMillis() - pushTime >= diff));
        if (pushTime == -1 || diff == -1) {
            return PUSH_TIME_ERROR;
        }

        // Example: pushTime 1000, duration 600000 and now 700000 give 699000 ≥ 600000, so the
        // result is PUSH_TIME_OUT.
        if (System.currentTimeMillis() - pushTime >= diff) {
            return PUSH_TIME_OUT;
        }
        return PUSH_TIME_NORMAL;
    }

    /**
     * An event limit of 0 means no limit and gives false. Otherwise the result is true once the
     * count reaches the limit, e.g. limit 50 with count 50.
     */
    public boolean checkCachedItems(long tid) {
        PushConfig config = queryOrGenConfigByTid(tid).getTidConfig();
        if (config.getEventLimit() != 0) {
            return config.getEventLimit() <= config.getEventCount();
        }
        return false;
    }

    /**
     * Passes each tid that AthenaAnalytics reports enabled to the callback, in list order. Tids
     * whose data flag is -1, the value resetDataFlag sets, are skipped. The instance lock is held
     * while the callbacks run, and the result is always true.
     */
    public synchronized boolean checkConfig(TidConfigCallback cb) {
        for (TidConfigBean config : tidConfigs) {
            if (AthenaAnalytics.isTidEnable((int) config.getTid())) {
                if (config.getTidConfig().getDataFlag() == -1) {
                    continue;
                }
                cb.onTidConfig(config);
            }
        }
        return true;
    }

    /**
     * Returns the tid's push duration, or -1 when the hash checks exclude this device.
     */
    public long getPushDuring(long tid) {
        TidConfigBean configBean = queryOrGenConfigByTid(tid);
        long durtime = configBean.getTidConfig().getPushDuration();
        int urHash = configBean.getTidConfig().getUrHash();
        boolean isIgnoreHash = false;
        // urHash 100 together with the range 0 to 100 counts as full sampling and skips both hash
        // checks.
        if (urHash == 100 && configBean.getTidConfig().getGMin() == 0 && configBean.getTidConfig().getGMax() == 100) {
            isIgnoreHash = true;
        }

        if (isIgnoreHash) {
            return durtime;
        }

        long localHash = AthenaUtil.getMillisTail();
        String gaid = GlobalConfig.getInstance().getUuid();
        int gaidHash = (Math.abs(gaid.hashCode())) % 100;

        AthenaUtil.logger.i("local Hash: " + localHash + "  config urHash: " + urHash);
        AthenaUtil.logger.i(String.format(Locale.ENGLISH, "Local gaidHash = %s config gHash (%d, %d)", gaidHash, configBean.getTidConfig().getGMin(), configBean.getTidConfig().getGMax()));

        // The duration is dropped when getMillisTail exceeds urHash, or when the uuid hash lies
        // outside gmin..gmax inclusive. With gmin 0 and gmax 30, a hash of 42 gives -1.
        if (localHash > urHash || (gaidHash < configBean.getTidConfig().getGMin() || gaidHash > configBean.getTidConfig().getGMax())) {
            durtime = -1;
            AthenaUtil.logger.i("Because of the hash, Ignore this point true");
        }

        return durtime;
    }

    public int queryNetWorkFlag(int tid) {
        return queryOrGenConfigByTid(tid).getTidConfig().getNetWorkFlag();
    }

    /**
     * Searches tidConfigs and then genConfigs, and never creates an entry. The file is rewritten
     * only when the flag value changes. The event count is incremented after that write, so this
     * call does not persist the increment. An unknown tid is sent to the step callback with code
     * 204.
     */
    public void changeDataFlag(long tid, int df) {
        TidConfigBean config = findConfigByTid(tid);
        if (config == null) {
            config = findGenConfigByTid(tid);
        }
        if (config != null) {
            if (df != config.getTidConfig().getDataFlag()) {
                config.getTidConfig().setDataFlag(df);
                onDataChange();
            }
            config.getTidConfig().incrementEventCount();
        } else {
            AthenaSettings.getStepCallback().step(tid, 204, "tid:" + tid);
        }
    }

    /**
     * A tid belongs to appId when the tid divided by 10000 equals it, e.g. tid 12345678 belongs to
     * app 1234. Only tidConfigs is searched, and the file is rewritten even when nothing matched.
     */
    public synchronized void changeAppDataFlag(int appId, int df) {
        for (TidConfigBean config : tidConfigs) {
            if (config.getTid() / 10000 == appId) {
                config.getTidConfig().setDataFlag(df);
                config.getTidConfig().incrementEventCount();
            }
        }
        onDataChange();
    }

    /**
     * A flag of -1 makes checkConfig skip the tid, and setting pushTime to now restarts the
     * interval that checkTimeMode measures. The file is written even when the tid is unknown.
     */
    public void resetDataFlag(long tid) {
        TidConfigBean config = findConfigByTid(tid);
        if (config != null) {
            config.getTidConfig().setDataFlag(-1);
            config.getTidConfig().setPushTime(System.currentTimeMillis());
            config.getTidConfig().setEventCount(0);
        }
        onDataChange();
    }

    public synchronized TidConfigBean findConfigByTid(long tid) {
        for (TidConfigBean bean : tidConfigs) {
            if (bean.getTid() == tid) {
                return bean;
            }
        }
        return null;
    }

    /**
     * A bean with a nonzero appId must match it exactly. A bean with appId 0 falls back to a
     * decimal prefix test, so appId 12 matches tid 1234. The first match in list order wins.
     */
    public synchronized TidConfigBean findConfigByAppId(long appId) {
        for (TidConfigBean bean : tidConfigs) {
            if (bean == null) continue;
            if (bean.getAppId() != 0) {
                if (bean.getAppId() == appId) return bean;
            } else if ((bean.getTid() + "").startsWith(appId + "")) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Never returns null. A tid in neither list gets a default entry with 600000 ms (10 minutes),
     * urHash 100, stream flag 1 and network flag 0. That entry is kept in genConfigs so later
     * calls share it, but it is never written to app.cfg.
     */
    public TidConfigBean queryOrGenConfigByTid(long tid) {
        TidConfigBean bean = findConfigByTid(tid);
        if (bean == null) {
            bean = findGenConfigByTid(tid);
        }
        if (bean == null) {
            PushConfig config = new PushConfig();
            config.setPushDuration(10 * 60 * 1000);
            config.setUrHash(100);
            config.setStreamFlag(1);
            config.setNetWorkFlag(0);
            bean = new TidConfigBean(tid, config);
            genConfigs.add(bean);
        }
        return bean;
    }

    /**
     * Writes {"tfg":[...]} built from tidConfigs alone. If serialising fails, content stays empty,
     * and that empty string still overwrites the file.
     */
    public void onDataChange() {
        String cfg = getConfigFile();
        String content = "";
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            for (TidConfigBean app : tidConfigs) {
                array.put(toJson(app));
            }
            object.put("tfg", array);
            content = object.toString();
        } catch (Exception e) {

        }
        FileUtils.writeStringToFile(cfg, content);
    }

    /**
     * Merges a server object keyed by tid strings. A tid not yet in tidConfigs is added and
     * inherits the data flag of any genConfigs entry for it. cv, ur, iw and ct are required. A
     * missing one, or a non-numeric key, throws and ends the loop with the earlier tids already
     * merged. The file is still written and submitAll still runs.
     */
    @RequiresApi(api = 3)
    public synchronized void setServerData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // stays true only if no tid carries a cv other than -1
        boolean needInitDefault = true;
        try {
            JSONObject configObj = new JSONObject(data);
            Iterator<String> iterator = configObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                int id = Integer.parseInt(key);
                long tidId = id;
                TidConfigBean bean = findConfigByTid(tidId);
                if (bean == null) {
                    bean = new TidConfigBean();
                    bean.setTid(id);
                    TidConfigBean oldConfig = findGenConfigByTid(tidId);
                    if (oldConfig != null) {
                        bean.getTidConfig().setDataFlag(oldConfig.getTidConfig().getDataFlag());
                    }
                    tidConfigs.add(bean);
                }

                JSONObject item = configObj.getJSONObject(key);
                int cv = item.getInt("cv");
                int ur = item.getInt("ur");

                if (item.has("gmin")) {
                    int gHashMin = item.getInt("gmin");
                    bean.getTidConfig().setGMin(gHashMin);
                }
                if (item.has("gmax")) {
                    int gHashMax = item.getInt("gmax");
                    bean.getTidConfig().setGMax(gHashMax);
                }

                if (item.has("enmin")) {
                    int enmin = item.getInt("enmin");
                    bean.getTidConfig().setBlackListMin(enmin);
                }

                if (item.has("enmax")) {
                    int enmax = item.getInt("enmax");//黑名单
                    bean.getTidConfig().setBlackListMax(enmax);
                }
                int iw = item.getInt("iw");
                int ct = item.getInt("ct");

                if (item.has("num")) {
                    int num = item.getInt("num");
                    bean.getTidConfig().setEventLimit(num);
                }
                if (item.has("s")) {
                    // "s" is in minutes and is also applied globally, so the last tid in iteration
                    // order that carries it sets the session timeout.
                    long se = item.getInt("s") * 60L * 1000L;
                    bean.getTidConfig().setSessionTimeout(se);
                    AthenaSettings.setSessionTimeout(se);
                }
                if (item.has("el")) {
                    int el = item.getInt("el");
                    bean.getTidConfig().setEncryptLevel(el);
                }

                // cv is in minutes: cv 5 gives 300000 ms. cv -1 gives -60000, which
                // TidConfigBean.isEnable reports as disabled.
                bean.getTidConfig().setPushDuration(cv * 60L * 1000L);
                bean.getTidConfig().setUrHash(ur);
                bean.getTidConfig().setStreamFlag(ct);
                bean.getTidConfig().setNetWorkFlag(iw);
                if (cv != -1) {
                    needInitDefault = false;
                }
                // The loop breaks right after the removal, so iteration never continues over the
                // changed list.
                for (TidConfigBean config : genConfigs) {
                    if (config.getTid() == tidId) {
                        genConfigs.remove(config);
                        break;
                    }
                }
            }
            // True when every tid carried cv -1 or the object had no keys. Tids 0 through 10 then
            // get a duration of -1, which checkTimeMode returns as PUSH_TIME_ERROR.
            if (needInitDefault) {
                initDefaultConfigs(-1);
            }
            if (AthenaAnalytics.getConfigListener() != null) {
                AthenaAnalytics.getConfigListener().onSyncSuccess(tidConfigs);
            }
        } catch (Exception e) {
            AthenaUtil.logger.e(android.util.Log.getStackTraceString(e));
        }
        onDataChange();
        AthenaAnalytics.submitAll();
    }

    /**
     * The result is false only when the uuid hash lies strictly between the two bounds, e.g.
     * bounds 10 and 20 exclude hashes 11 through 19. A tid missing from tidConfigs gives true.
     */
    public boolean isPkgNameNeedHash(int tid) {
        String gaid = GlobalConfig.getInstance().getUuid();
        int gaidHash = (Math.abs(gaid.hashCode()) % 100);
        TidConfigBean bean = findConfigByTid(tid);
        if (bean != null) {
            boolean inBlackList = gaidHash > bean.getTidConfig().getBlackListMin() && gaidHash < bean.getTidConfig().getBlackListMax();
            if (inBlackList) {
                return false;//在黑名单里面则返回false
            }
        }

        return true;
    }
}
