/*
 * Saves each record by appending it to an EventFileQueue file in the store folder, named tid_flag:
 * tid 20000001 with flag 0 gives 20000001_0. Because the method is synchronized, appends through
 * one instance run one at a time.
 */
package com.transsion.athena.data.db;

import android.content.Context;

import app.athena.upload.RecordBatchSender;
import app.athena.util.AthenaUtil;
import app.crypto.storage.EventFileQueue;

import com.transsion.athena.data.AthenaSettings;

/**
 * Keeps records in encrypted files of the store folder, one file per tid and flag, named
 * tid + "_" + flag.
 */
public class RecordDatabase extends RecordSubmitter {

    public RecordDatabase(Context context) {
        super(context);
    }

    /**
     * A record past maxCacheCount, or past the file's room, is dropped.
     */
    @Override
    public synchronized boolean saveRecord(long tid, int flag, String record) {
        EventFileQueue queue = new EventFileQueue(RecordBatchSender.getStorePath() + tid + "_" + flag);
        // The count is checked before the append, so a file never holds more than maxCacheCount
        // records, 1000 by default.
        if (queue.readCount() >= AthenaSettings.maxCacheCount || !queue.hasSpace()) {
            AthenaUtil.logger.w("record dropped, store full tid:" + tid);
            return false;
        }
        queue.append(record);
        return true;
    }
}
