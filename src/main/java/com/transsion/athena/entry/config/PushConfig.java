/*
 * Holds one set of push settings as mutable fields with defaults, each read and written through a
 * plain getter and setter. Only getPushDuration does more than return its field: when the debug
 * property switch in AthenaSettings is on, it reads a long system property instead. toString
 * reports a subset of the fields and reads the duration through that getter.
 */
package com.transsion.athena.entry.config;

import app.crypto.storage.CryptoUtils;
import com.transsion.athena.data.AthenaSettings;
import com.transsion.core.CoreUtil;

public class PushConfig {

    private int streamFlag = 1;
    private int urHash = 100;
    private long pushDuration = 0;
    private int netWorkFlag = 0;
    /**
     * Lower bounds here start at 0 and the matching upper bounds at 100; no setter checks that a
     * min stays at or below its max.
     */
    private int gMin = 0;
    private int gMax = 100;
    private int blackListMin = 0;

    private int blackListMax = 100;
    /**
     * Starts at -1, unlike the other flags, which start at 0 or 1.
     */
    private int dataFlag = -1;
    private long pushTime = 0;
    private int eventLimit = 0;

    private int eventCount = 0;
    private int encryptLevel = 0;
    /**
     * 10 * 60 * 1000 = 600000 ms, so ten minutes until setSessionTimeout changes it.
     */
    private long sessionTimeout = 10 * 60 * 1000L;

    public int getStreamFlag() {
        return streamFlag;
    }

    public void setStreamFlag(int streamFlag) {
        this.streamFlag = streamFlag;
    }

    public int getUrHash() {
        return urHash;
    }

    public void setUrHash(int urHash) {
        this.urHash = urHash;
    }

    public long getPushDuration() {
        // a debug system property may override the configured duration
        try {
            if (AthenaSettings.isDebugPropertyEnabled()) {
                // The stored pushDuration is passed as the fallback argument, and any exception
                // from the check or the read drops through to return the plain field.
                return CryptoUtils.getSystemPropertyLong(CoreUtil.getContext(), "debug.athena.push_during", pushDuration);
            }
        } catch (Exception e) {
        }
        return pushDuration;
    }

    public void setPushDuration(long pushDuration) {
        this.pushDuration = pushDuration;
    }

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public int getNetWorkFlag() {
        return netWorkFlag;
    }

    public void setNetWorkFlag(int netWorkFlag) {
        this.netWorkFlag = netWorkFlag;
    }

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    public int getDataFlag() {
        return dataFlag;
    }

    public int getGMax() {
        return gMax;
    }

    public void setGMax(int gMax) {
        this.gMax = gMax;
    }

    public int getGMin() {
        return gMin;
    }

    public void setGMin(int gMin) {
        this.gMin = gMin;
    }


    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public void incrementEventCount() {
        // Adds one with no lock and no comparison against eventLimit, so any limit check is left
        // to the callers.
        eventCount++;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventLimit(int eventLimit) {
        this.eventLimit = eventLimit;
    }

    public int getEventLimit() {
        return eventLimit;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setBlackListMax(int blackListMax) {
        this.blackListMax = blackListMax;
    }

    public void setBlackListMin(int blackListMin) {
        this.blackListMin = blackListMin;
    }

    public int getBlackListMax() {
        return blackListMax;
    }

    public int getBlackListMin() {
        return blackListMin;
    }

    public void setEncryptLevel(int encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public int getEncryptLevel() {
        return encryptLevel;
    }

    /**
     * pushDuration is printed through the getter, so the output can show the debug override rather
     * than the stored field. The black list, count and timeout fields are not included.
     */
    @Override
    public String toString() {
        return "Config {" +
                ", pushTime=" + pushTime +
                ", pushDuration=" + getPushDuration() +
                ", dataFlag=" + dataFlag +
                ", urHash=" + urHash +
                ", gMin=" + gMin +
                ", gMax=" + gMax +
                ", streamFlag=" + streamFlag +
                ", netWorkFlag=" + netWorkFlag +
                '}';
    }
}
