/*
 * Turns store files into upload batches. Each pass walks the store folder and picks the files of
 * one flag whose names split into a tid and a flag. It asks the callback whether that tid may be
 * sent now, copies each allowed file into the batch folder and deletes the original. The upload
 * manager is started after every pass, even when nothing moved. upload is synchronized, so two
 * passes never handle the same store file at once.
 */
package app.athena.upload;

import com.transsion.ga.AthenaWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the store files into the upload batch folder and starts their upload.
 */
public class RecordUploader {

    public interface Callback {
        boolean isNetworkAllowed(String tid, int recordCount);
    }

    /**
     * The records waiting in the store.
     */
    public static long getPendingCount() {
        long count = 0;
        for (File file : storeFiles()) {
            count += ReportUtils.readFileCount(file);
        }
        return count;
    }

    /**
     * One pass: mark false takes the files of flag 0, mark true those of flag 1. A batch is named
     * prefix + tid + "-upload" + time, prefix "f_" for flag 1. False when a file stayed behind.
     */
    public static synchronized boolean upload(long time, boolean mark, Callback callback) {
        boolean result = true;
        for (File file : storeFiles()) {
            String[] parts = file.getName().split("_");
            // Names that are not exactly tid_flag, such as one with an extra underscore, are
            // skipped without affecting the result.
            if (parts.length != 2 || !parts[1].equals(mark ? "1" : "0")) {
                continue;
            }
            String tid = parts[0];
            if (!callback.isNetworkAllowed(tid, ReportUtils.readFileCount(file))) {
                result = false;
                continue;
            }
            // A batch is written under another name and renamed when complete, so that a running
            // upload never reads or deletes a batch that is still being written.
            String prefix = RecordBatchSender.getCacheDir() + (mark ? "f_" : "n_") + tid;
            long stamp = time;
            // When a batch with this stamp already exists, the stamp is bumped until it is free:
            // time 1000 taken gives 1001.
            while (new File(prefix + "-upload" + stamp).exists()) {
                stamp++;
            }
            File part = new File(prefix + "-part" + stamp);
            ReportUtils.copyFile(file.getPath(), part.getPath());
            part.renameTo(new File(prefix + "-upload" + stamp));
            // When the delete fails the result turns false, and the store file remains to be
            // copied again in a later pass.
            result &= ReportUtils.deleteFile(file);
        }
        AthenaWorker.getInstance().getUploadManager().startUpload();
        return result;
    }

    private static List<File> storeFiles() {
        return ReportUtils.collectFiles(RecordBatchSender.getStorePath(), new ArrayList<File>());
    }
}
