/*
 * Supplies the common fields written into each event's JSON: tid and time zone, plus an identifier
 * and app version for tids that are not anonymous. Version name and time zone are captured once at
 * construction.
 */
package com.transsion.athena.entry.params;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;

import app.athena.util.AthenaUtil;

import org.json.JSONObject;

/**
 * 基本事件参数
 *
 */
public class CommonParams implements BasicEventWriter {

    private String gaid;
    private long tid;
    private String versionName = "";
    private String timeZone = "";

    public CommonParams() {
        versionName = AppUtil.getVersionName();
        timeZone = AthenaUtil.getGmtOffset();
    }

    /**
     * Falls back from the given GAID to the Android ID, then to the stored UUID when both are
     * empty.
     */
    public void setGaid(String gaid) {
        if (TextUtils.isEmpty(gaid)) {
            this.gaid = DeviceInfo.getAndroidID();
        } else {
            this.gaid = gaid;
        }
        if (TextUtils.isEmpty(this.gaid)) {
            this.gaid = GlobalConfig.getInstance().getUuid();
        }
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    /**
     * 写入公共参数
     *
     * @param object
     */
    @Override
    public void write(JSONObject object) {
        // On a put failure the exception is logged and fields already written stay. The aid field
        // is added only when gaid is still empty after setGaid's fallbacks, or when setGaid was
        // never called.
        try {
            object.put("tid", tid);
            object.put("tz", timeZone);
            if (!AthenaSettings.isAnonymousTid(tid)) {
                object.put("gaid", gaid);
                if (TextUtils.isEmpty(gaid)) {
                    object.put("aid", DeviceInfo.getAndroidID());
                }
                object.put("vid", versionName);
            }
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
    }
}
