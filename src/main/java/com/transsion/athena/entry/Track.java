/*
 * Plain holder of one event's name, JSON values, tid and flag. getJsonData serialises at call
 * time, so later changes to the object passed to setJson show up in it.
 */
package com.transsion.athena.entry;

import org.json.JSONObject;

/**
 * One tracked event on its way from TrackSender to UploadController.
 */
public class Track {
    private String eventName;
    private JSONObject json = new JSONObject();
    private long tid;
    private int flag;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getJsonData() {
        return json.toString();
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
