package com.transsion.ga;

import com.transsion.athena.data.TrackData;

/**
 * An event held back until the SDK is ready to send it.
 */
public class PendingEvent {
    String eventName;
    TrackData data;
    /**
     * The tid given to track, replayed unchanged.
     */
    int tid;

    public PendingEvent(String eventName, TrackData data, int tid) {
        this.eventName = eventName;
        this.data = data;
        this.tid = tid;
    }
}
