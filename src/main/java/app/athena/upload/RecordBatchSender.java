/*
 * Resolves the record store folder and the upload batch folder under the app's files directory,
 * using names from AthenaSettings and creating the folders on demand. Before handing off to the
 * upload manager, it cuts the batch folder's total size down to the limit.
 */
package app.athena.upload;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaWorker;

import java.io.File;

/**
 * The record store and upload batch folders.
 */
public class RecordBatchSender {

    public static String getStorePath() {
        return folder(AthenaSettings.configFd);
    }

    public static String getCacheDir() {
        return folder(AthenaSettings.configFc);
    }

    /**
     * The folder of that name under the app's files, made when missing.
     */
    public static String folder(String name) {
        // The returned path ends with a separator, so callers append file names to it directly.
        String dir = CoreUtil.getContext().getFilesDir() + File.separator + name + File.separator;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * Trims the batch folder to maxCacheSize, then starts the upload of what is left.
     */
    public static void checkCache() {
        // With 12 MB of batches against the default 10 MB limit, over is 2 MB to trim; at or under
        // the limit nothing is removed.
        long over = ReportUtils.getDirSize(getCacheDir()) - AthenaSettings.maxCacheSize;
        if (over > 0) {
            ReportUtils.trimFiles(getCacheDir(), over);
        }
        AthenaWorker.getInstance().getUploadManager().startUpload();
    }
}
