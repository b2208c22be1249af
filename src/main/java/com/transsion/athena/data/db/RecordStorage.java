/*
 * Interface the Recorder uses to save single records and then submit them by time.
 */
package com.transsion.athena.data.db;

/**
 * What the Recorder needs of the record store.
 */
public interface RecordStorage {
    /**
     * False when the record was dropped.
     */
    boolean saveRecord(long tid, int flag, String record);

    boolean submitRecords(long time);
}
