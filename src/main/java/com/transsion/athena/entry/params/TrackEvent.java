/*
 * The constructor fills both JSON texts from the merge cache files of its tid and event name.
 * getJson merges them for storage, and write encrypts both back under the same names, so a
 * TrackEvent built after write sees what was written. setJson and setExtraJson change only memory
 * until write is called. Names combine tid and event name, so two different events of one tid
 * never share a file.
 */
package com.transsion.athena.entry.params;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.athena.upload.RecordBatchSender;
import app.athena.util.AthenaUtil;
import app.crypto.storage.AesCipher;
import app.crypto.storage.FileUtils;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.entry.Track;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * One event of one tid. Merged events wait in the merge cache: the merged values in the ".event"
 * file, the latest plain values in the ".meta" file beside it, both encrypted with encryptKey.
 */
public class TrackEvent {
    private final long tid;
    private final String eventName;
    private String json = "";
    private String extraJson = "";

    /**
     * Loads the cached files of this tid and event when they exist.
     */
    public TrackEvent(Track track, String eventName) {
        this.tid = track.getTid();
        this.eventName = eventName;
        // A missing or unreadable file leaves the field empty, which later reads as {}.
        extraJson = readCached(getEventFile(tid, eventName));
        json = readCached(getMetaFile(tid, eventName));
    }

    public static String getCacheDir() {
        return RecordBatchSender.folder(AthenaSettings.configFe);
    }

    public static String getEventFile(long tid, String eventName) {
        return getCacheDir() + tid + "_" + eventName + ".event";
    }

    public static String getMetaFile(long tid, String eventName) {
        return getCacheDir() + tid + "_" + eventName + ".meta";
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setExtraJson(String extraJson) {
        this.extraJson = extraJson;
    }

    public String getBaseJson() {
        return TextUtils.isEmpty(extraJson) ? "{}" : extraJson;
    }

    /**
     * The plain values with the merged values laid over them.
     */
    public JSONObject getJson() throws Exception {
        JSONObject object = new JSONObject(TextUtils.isEmpty(json) ? "{}" : json);
        JSONObject extra = new JSONObject(getBaseJson());
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A key present in both takes the merged value: plain {a:1,b:2} with merged {b:5}
            // gives {a:1,b:5}.
            object.put(key, extra.get(key));
        }
        return object;
    }

    public void write() {
        AesCipher cipher = new AesCipher(AthenaSettings.encryptKey);
        // An empty merged value is saved as {}, while the plain value is saved as it is, even when
        // empty.
        FileUtils.writeStringToFile(getEventFile(tid, eventName),
                Base64.encodeToString(cipher.encryptString(getBaseJson()), Base64.NO_WRAP));
        FileUtils.writeStringToFile(getMetaFile(tid, eventName),
                Base64.encodeToString(cipher.encryptString(json), Base64.NO_WRAP));
    }

    private static String readCached(String path) {
        String content = FileUtils.readFileToString(new File(path));
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            // Any decoding or decryption failure is logged and treated like a missing file.
            return new String(new AesCipher(AthenaSettings.encryptKey).decryptBytes(Base64.decode(content, Base64.NO_WRAP)));
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            return "";
        }
    }
}
