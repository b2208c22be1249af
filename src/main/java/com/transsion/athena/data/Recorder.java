/*
 * Buffers TrackEvents for one tid and flag. On flush, each event is turned into JSON, every
 * registered writer adds its values and the record is saved. The store is then asked to submit
 * records. The tid and flag must be set before flush, because each save uses their current values.
 */
package com.transsion.athena.data;

import android.util.Log;

import app.athena.util.AthenaUtil;

import com.transsion.athena.data.db.RecordStorage;
import com.transsion.athena.entry.params.BasicEventWriter;
import com.transsion.athena.entry.params.TrackEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Collects the events of one tid and flag, and saves them, with every writer applied, on flush.
 */
public class Recorder {
    private final RecordStorage storage;
    private final List<BasicEventWriter> writers = new ArrayList<>();
    private final List<TrackEvent> events = new ArrayList<>();
    private long tid;
    private int flag;

    public Recorder(RecordStorage storage) {
        this.storage = storage;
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

    public void addWriter(BasicEventWriter writer) {
        // A writer equal to one already added is skipped, so its values are not written twice.
        if (!writers.contains(writer)) {
            writers.add(writer);
        }
    }

    public void addEvent(TrackEvent event) {
        events.add(event);
    }

    public void flush() {
        for (TrackEvent event : events) {
            try {
                JSONObject object = event.getJson();
                for (BasicEventWriter writer : writers) {
                    writer.write(object);
                }
                storage.saveRecord(tid, flag, object.toString());
            } catch (Exception e) {
                AthenaUtil.logger.e(Log.getStackTraceString(e));
            }
        }
        // The buffer is cleared even when saves failed, so failed events are not retried.
        events.clear();
        storage.submitRecords(System.currentTimeMillis());
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }
}
