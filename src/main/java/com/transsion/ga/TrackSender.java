/*
 * Turns an event name and JSON payload into a Track and queues it on the worker. sendEvent stamps
 * ts and event into the caller's JSONObject in place. It adds scode unless the tid is anonymous or
 * scode is disabled. Without a worker, it only reports step 202 and drops the event.
 */
package com.transsion.ga;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.entry.Track;

import org.json.JSONException;
import org.json.JSONObject;

class TrackSender {
    private static final String TAG = TrackSender.class.getName();

    private AthenaWorker worker;

    public TrackSender(AthenaWorker worker) {
        // A null worker leaves the field null, and every sendEvent then takes the early return.
        if (worker != null) {
            this.worker = worker;
        }
    }

    public void sendEvent(String eventName, JSONObject jsonObject, int tid) {
        if (worker == null) {
            AthenaSettings.getStepCallback().step(tid, 202, "appId:" + tid);
            return;
        }
        Track track = new Track();
        track.setEventName(eventName);
        try {
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("event", eventName);
            if (!AthenaSettings.isAnonymousTid(tid) && !AthenaSettings.isScodeDisabled())
                jsonObject.put("scode", AthenaSettings.getScode());
        } catch (JSONException e) {
        }
        track.setJson(jsonObject);
        track.setTid(tid);
        worker.enqueue(track);
    }

    public AthenaWorker getWorker() {
        return worker;
    }

    public void setDelay(int delay) {
        // Changes the flush delay for every sender, because the worker is a shared singleton.
        worker.setFlushDelay(delay);
    }
}
