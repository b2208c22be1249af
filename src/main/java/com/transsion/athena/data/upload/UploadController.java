/*
 * Coordinates tracking storage, upload checks and config fetching. Construction loads global and
 * app config and builds the sender, database and one recorder that every method reuses,
 * retargeting it to a tid before each use. saveData routes each track to plain storage or merging,
 * upload resends cached events for tids whose time or cache limit is reached, and the config
 * methods fetch app configs under a daily request cap, cycling through registered app ids and
 * ending each round with a global config request.
 */
package com.transsion.athena.data.upload;

import android.annotation.TargetApi;
import android.os.Build;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.data.Recorder;
import com.transsion.athena.data.AppIdRegistry;
import com.transsion.athena.data.db.RecordDatabase;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.entry.config.TidConfigBean;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaWorker;

import app.athena.util.AthenaUtil;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class UploadController {

    private static final String TAG = UploadController.class.getName();
    private AppConfig configs;
    private EventSender sender;
    private RecordDatabase database;
    private Recorder recorder;
    /**
     * Index in AppIdRegistry.getAppIds() of the last app id whose config request was accepted; -1
     * restarts from the first.
     */
    private int lastIndex = -1;
    /**
     * Counts upload calls refused while blocked; once more than 10 accumulate, the block is lifted
     * and the count restarts.
     */
    int failCount = 0;

    public UploadController() {
        // 确保全局配置已加载
        GlobalConfig.getInstance();
        configs = AppConfig.getInstance();
        sender = new EventSender();
        database = new RecordDatabase(CoreUtil.getContext());
        recorder = new Recorder(database);
        GlobalConfig.getInstance();
        // Marked initialized only after every member has been built.
        AthenaSettings.initialized = true;
    }

    /**
     * Allows a request when the network is up and the daily count permits. After more than a day
     * since the stored fetch time, the count resets to 0 and the window restarts without counting
     * this call; otherwise each allowed call increments the count, e.g. at 64 the call passes and
     * stores 65, and the next one is refused until the day ends.
     */
    private boolean checkConfigRequestLimit() {
        if (!AthenaUtil.isNetworkAvailable(CoreUtil.getContext())) {
            return false;
        }
        GlobalConfig config = GlobalConfig.getInstance();
        // 控制一天只请求 64次 不然检查网络会不停调用此函数
        if (System.currentTimeMillis() - config.getFetchTime() > 86400000L) {
            config.setRetryTimes(0);
            config.setFetchTime(System.currentTimeMillis());
        } else if (config.getRetryTimes() > 64) {
            return false;
        } else {
            // 不一天 拦截次数++
            config.setRetryTimes(config.getRetryTimes() + 1);
            AthenaUtil.logger.i("config request time " + config.getRetryTimes());
        }
        return true;
    }

    private boolean requestIfNetworkOk(int appId) {
        if (AthenaUtil.isNetworkAvailable(CoreUtil.getContext())) {
            // False both without network and while another app config request is pending.
            return AthenaWorker.getInstance().getUploadManager().requestAppConfig(appId);
        }
        return false;
    }

    /**
     * 保存埋点数据，带 &add / &append 的数据走合并
     */
    public void saveData(Track track) {
        // A negative push duration marks the track -1 and stores nothing. Otherwise the raw JSON
        // is searched for '&add' or '&append' anywhere, values included; a match sets data flag 1
        // and merges, else data flag 0 and a plain save.
        long pushDuring = configs.getPushDuring(track.getTid());
        recorder.setTid(track.getTid());
        recorder.setFlag(configs.queryOrGenConfigByTid(track.getTid()).getTidConfig().getStreamFlag());
        if (pushDuring >= 0L) {
            String json = track.getJsonData();
            if (!json.contains("&add") && !json.contains("&append")) {
                track.setFlag(0);
                configs.changeDataFlag(track.getTid(), 0);
                sender.saveEvent(recorder, track);
            } else {
                track.setFlag(1);
                configs.changeDataFlag(track.getTid(), 1);
                AthenaUtil.logger.i("SaveData succeed  tid:" + track.getTid());
                sender.mergeTrackData(track);
            }
        } else {
            track.setFlag(-1);
            AthenaUtil.logger.w("SaveData error tid:" + track.getTid());
        }
    }

    public void requestAppConfig(int appId) {
        if (!checkConfigRequestLimit()) {
            return;
        }
        requestIfNetworkOk(appId);
    }

    /**
     * 依次提交下一个类型，全部轮询完后重置
     */
    public void requestNextConfig() {
        if (!checkConfigRequestLimit()) {
            return;
        }
        // Tries only the first app id after lastIndex. lastIndex advances only if the request was
        // accepted, so a refused id is retried on the next call, e.g. with lastIndex 0 a refused
        // request at index 1 leaves lastIndex at 0.
        boolean found = false;
        int index = 0;
        while (index < AppIdRegistry.getAppIds().size()) {
            if (index <= lastIndex) {
                index++;
                continue;
            }
            if (requestIfNetworkOk(AppIdRegistry.getAppIds().get(index))) {
                lastIndex = index;
            }
            found = true;
            break;
        }
        // Reached only once every app id is past lastIndex, e.g. with 3 app ids and lastIndex 2.
        if (!found) {
            lastIndex = -1;
            requestGlobalConfig();
        }
    }

    /**
     * 检查上传条件，tid 为 -1 时处理所有 tid
     */
    public void upload(final int tid) {
        // Without network nothing happens; while blocked each call only counts toward lifting the
        // block, so even the call that lifts it uploads nothing.
        if (!AthenaUtil.isNetworkAvailable(CoreUtil.getContext())) {
            return;
        }
        if (AthenaSettings.isBlocked()) {
            failCount++;
            if (failCount > 10) {
                AthenaSettings.setBlocked(false);
                failCount = 0;
            }
            return;
        }
        if (!configs.checkConfig(new TidConfigCallback() {
            @Override
            public void onTidConfig(TidConfigBean configBean) {
                int checkTimeMode = configs.checkTimeMode(configBean.getTid());
                boolean checkCachedItems = configs.checkCachedItems(configBean.getTid());
                if (checkCachedItems) {
                    AthenaUtil.logger.i("Over Cached");
                }
                // Proceeds when the push time is out or the cache holds too many items.
                if (checkTimeMode != AppConfig.PUSH_TIME_OUT && !checkCachedItems) {
                    AthenaUtil.logger.i("The upload condition is not met  tid:" + configBean.getTid()
                            + "  timeMode:" + checkTimeMode + " push during:"
                            + configBean.getTidConfig().getPushDuration());
                } else {
                    // The recorder is retargeted before the tid filter, so with a specific tid,
                    // other tids' beans that meet the condition still change its tid and flag. Tid
                    // -1 matches every bean. Data flag 1, set by saveData for merged tracks,
                    // triggers resending cached events, and an empty recorder afterwards resets
                    // the data flag.
                    recorder.setTid(configBean.getTid());
                    recorder.setFlag(configBean.getTidConfig().getStreamFlag());
                    if (tid == -1 || tid == configBean.getTid()) {
                        if (configBean.getTidConfig().getDataFlag() == 1) {
                            sender.resendCachedEvents(recorder);
                        }
                        if (recorder.isEmpty()) {
                            configs.resetDataFlag(configBean.getTid());
                        }
                    }
                }
            }
        })) {
            AthenaUtil.logger.i("If there is no matching value, insist that your tid exists in the cloud");
        }
    }

    public void requestGlobalConfig() {
        if (AthenaUtil.isNetworkAvailable(CoreUtil.getContext())) {
            AthenaWorker.getInstance().getUploadManager().requestGlobalConfig();
        }
    }

}
