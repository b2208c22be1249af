/*
 * Runs network work on one background thread and reports results back through a Handler. Three
 * entry points queue tasks on a single-thread executor, so tasks run one at a time in the order
 * they were submitted. Each entry point has a volatile busy flag: the caller sets it before
 * queueing, the task clears it, and calls made while it is set are dropped. The two config fetches
 * post their response string, or null, to the front of the handler's queue, tagged 305 for the
 * global config and 304 for the app config. The upload task sends cached files whose names contain
 * "upload" and deletes each one for which uploadData returns true.
 */
package app.athena.upload;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;

import app.athena.util.AthenaUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UploadManager {
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler;
    private volatile boolean queryBusy = false;
    private volatile boolean uploadBusy = false;
    private volatile boolean infoBusy = false;


    public UploadManager(Handler handler) {
        this.handler = handler;
    }

    private String fetchGlobalConfig() {
        return ReportUtils.requestConfig(AthenaSettings.getConfigUrl(), "");
    }


    private String fetchAppConfig(int appId) {
        // Ids below 10 return null at once. Ids from 10 to 999 have fewer than four digits, so
        // substring throws, and the catch turns that into null as well.
        if (appId < 10) {
            return null;
        }
        try {
            // sname is the first four decimal digits of appId, e.g. 123456 gives "1234".
            String sname = String.valueOf(appId).substring(0, 4);
            JSONObject info = new JSONObject();
            info.put("sname", sname);
            info.put("appver", AppUtil.getVersionCode() + "");
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("anver", Build.VERSION.RELEASE);
            info.put("apppkg", AppUtil.getPkgName());
            info.put("gaid", DeviceInfo.getGAIdInThread());
            // mcc takes the first three characters of the SIM operator string and is left out when
            // that string is empty. A shorter non-empty string throws, which also makes the method
            // return null.
            if(!TextUtils.isEmpty(DeviceInfo.getSimOperator())){
                info.put("mcc",DeviceInfo.getSimOperator().substring(0,3));
            }
            info.put("lang", Locale.getDefault().getLanguage());
            return ReportUtils.requestConfig(AthenaSettings.getDeviceInfoUrl(), info.toString());
        } catch (Throwable e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
        return null;
    }


    public void startUpload() {
        if (!uploadBusy) {
            uploadBusy = true;
            executor.execute(new UploadTask());
        }
    }

    /**
     * Returns false when a request is already pending, telling the caller that no 304 message will
     * follow from this call.
     */
    public boolean requestAppConfig(int appId) {
        if (!infoBusy) {
            infoBusy = true;
            executor.execute(new DeviceInfoTask(appId));
            return true;
        }
        return false;
    }


    public void requestGlobalConfig() {
        if (!queryBusy) {
            queryBusy = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String configInfo = fetchGlobalConfig();
                    Message msg = handler.obtainMessage();
                    msg.what = 305;
                    msg.obj = configInfo;
                    // The flag is cleared only after posting, so a new request cannot start before
                    // this one's result has been sent to the handler.
                    handler.sendMessageAtFrontOfQueue(msg);
                    queryBusy = false;
                }
            });
        }
    }

    public boolean isQueryBusy() {
        return queryBusy;
    }


    class UploadTask implements Runnable {

        @Override
        public void run() {
            // up to two passes over the pending upload files
            for (int i = 0; i < 2; i++) {
                List<File> files = ReportUtils.listFilesSorted(RecordBatchSender.getCacheDir());
                // Walking backwards keeps the remaining indices valid while items are removed.
                for (int index = files.size() - 1; index >= 0; index--) {
                    if (!files.get(index).getName().contains("upload")) {
                        files.remove(index);
                    }
                }
                // An empty list ends the task early. Otherwise the second pass relists the
                // directory, so files that failed to upload are tried once more along with any new
                // ones.
                if (files.size() == 0) {
                    AthenaUtil.logger.i("TEST: no upload file to upload");
                    uploadBusy = false;
                    break;
                }
                try {
                    int keyIndex = ReportUtils.pickRandomIndex();
                    for (File file : files) {
                        // A key index of -1 deletes every listed file without sending it in this
                        // pass.
                        if (keyIndex == -1) {
                            file.delete();
                            continue;
                        }
                        if (file.isFile()) {
                            String name = file.getName();
                            // getName holds no '/', so lastIndexOf gives -1 and the whole name is
                            // kept.
                            name = name.substring(name.lastIndexOf("/") + 1);
                            if (name.contains("upload")) {
                                long fileSize = file.length();
                                // The tid is the text between the two-character prefix and the
                                // first '-', e.g. "f_12345-upload" gives 12345. A malformed name
                                // throws and ends this pass.
                                long tid = Long.parseLong(name.substring(2, name.indexOf('-')));
                                AthenaUtil.logger.i("TEST: file size " + fileSize);
                                boolean freeFile = name.startsWith("f_");
                                String plainText = ReportUtils.readEncryptedFile(file, keyIndex);
                                // split drops trailing empty strings, so "a\nb\n" counts 2 events,
                                // while an empty text still counts 1.
                                int eventCount = plainText.split("\n").length;
                                // Files for which uploadData returns false stay on disk for the
                                // next pass or the next task.
                                if (ReportUtils.uploadData(freeFile, tid, plainText, eventCount, keyIndex)) {
                                    AthenaUtil.logger.i(tid + " Upload lines:" + eventCount);
                                    ReportUtils.deleteFile(file);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    AthenaUtil.logger.e(Log.getStackTraceString(e));
                }
                // The flag is cleared after each pass, so startUpload may queue another task while
                // the second pass runs. The single thread still runs that task only afterwards.
                uploadBusy = false;
            }
        }
    }


    class DeviceInfoTask implements Runnable {
        private final int appId;

        public DeviceInfoTask(int appId) {
            this.appId = appId;
        }

        @Override
        public void run() {
            String configInfo = fetchAppConfig(appId);
            Message msg = handler.obtainMessage();
            msg.what = 304;
            msg.obj = configInfo;
            handler.sendMessageAtFrontOfQueue(msg);
            infoBusy = false;
        }
    }


}
