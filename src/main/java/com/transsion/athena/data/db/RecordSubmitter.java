/*
 * Base for record stores that push pending records through RecordUploader and serve as its
 * callback. submitRecords runs up to two upload passes, and isNetworkAllowed decides per tid, from
 * the tid's configured network flag and the current connection, whether sending may go ahead,
 * reporting a step when it refuses.
 */
package com.transsion.athena.data.db;

import android.content.Context;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.core.utils.NetUtil;

import app.athena.upload.RecordUploader;
import app.athena.util.AthenaUtil;

public abstract class RecordSubmitter implements RecordStorage, RecordUploader.Callback {

    private static final String TAG = RecordSubmitter.class.getName();

    protected Context context;

    public RecordSubmitter(Context context) {
        this.context = context;
    }

    /**
     * Returns true when nothing was pending or every pass that ran succeeded. Pending count is
     * checked before each pass, so the second, flagged pass runs only if records remain after the
     * first.
     */
    public boolean submitRecords(long time) {
        boolean result = true;
        AthenaSettings.getStepCallback().step(0L, 104, "submitRecorder");
        // 提交两轮，第二轮带上标记
        for (int i = 0; i < 2; i++) {
            if (RecordUploader.getPendingCount() > 0L) {
                result &= RecordUploader.upload(time, i != 0, this);
            }
        }
        return result;
    }

    /**
     * Flag 1 needs Wi-Fi, flag 0 needs any network and no block, and any other flag value refuses;
     * tid must parse as an int.
     */
    public boolean isNetworkAllowed(String tid, int recordCount) {
        int networkFlag = AppConfig.getInstance().queryNetWorkFlag(Integer.valueOf(tid));
        if (networkFlag == 1 && AthenaUtil.isWifiConnected(context)) {
            return true;
        }
        if (networkFlag == 0 && AthenaUtil.isNetworkAvailable(context) && !AthenaSettings.isBlocked()) {
            return true;
        }
        AthenaUtil.logger.i("TEST Network Flag:" + networkFlag + " NetState:" + NetUtil.getNetworkType()
                + " lineNumber:" + recordCount);
        AthenaSettings.getStepCallback().step(Integer.parseInt(tid), 165,
                "Network Flag:" + networkFlag + " NetState:" + NetUtil.getNetworkType() + " lineNumber:" + recordCount);
        return false;
    }
}
