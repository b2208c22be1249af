/*
 * Turns Track objects into stored TrackEvents through a Recorder. saveEvent stores a track's JSON
 * unchanged and flushes, mergeTrackData folds a track with &add or &append keys into the event's
 * accumulated base JSON, and resendCachedEvents re-queues cached event files for the recorder's
 * tid and deletes them. One CommonParams instance is refilled and attached as a writer before
 * events are added.
 */
package com.transsion.athena.data.upload;

import android.util.Log;

import com.transsion.athena.data.Recorder;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.params.CommonParams;
import com.transsion.athena.entry.params.TrackEvent;
import com.transsion.core.deviceinfo.DeviceInfo;

import app.athena.upload.ReportUtils;
import app.athena.util.AthenaUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSender {

    private CommonParams params = new CommonParams();

    /**
     * Reads the recorder's current tid, so callers set it first, then fills the shared params with
     * that tid and the GAID and registers them as a writer.
     */
    private void applyCommonParams(Recorder recorder) {
        params.setTid(recorder.getTid());
        params.setGaid(DeviceInfo.getGAIdInThread());
        recorder.addWriter(params);
    }

    /**
     * Plain keys go to the event's JSON, while array values and key&op entries update the base
     * JSON, which becomes the extra JSON. Any exception, including a key with more than one '&',
     * aborts the whole merge before write, so nothing is stored.
     */
    public void mergeTrackData(Track track){
        try {
            String event = track.getEventName();
            JSONObject incoming = new JSONObject(track.getJsonData());

            Iterator<String> keys = incoming.keys();
            TrackEvent trackEvent = new TrackEvent(track,event);
            JSONObject values = new JSONObject();
            JSONObject specials = new JSONObject(trackEvent.getBaseJson());

            while (keys.hasNext()){
                String key = keys.next();
                Object value = incoming.get(key);
                String[] flags = key.split("&");


                // Array elements are appended to any array already held under the same key, e.g.
                // base [1] plus incoming [2,3] gives [1,2,3].
                if(value.getClass().getName().contains("JSONArray")){
                    JSONArray jsonArray = new JSONArray();

                    if(specials.has(key)){
                        jsonArray = specials.getJSONArray(key);
                    }

                    JSONArray newArray = (JSONArray)value;
                    for(int i=0;i<newArray.length();i++){

                        jsonArray.put(newArray.get(i));
                    }

                    specials.put(key,jsonArray);
                    continue;
                }


                if(flags.length > 2){
                    throw new IllegalArgumentException("value &  > 2");
                }else if(flags.length == 1){
                    try {
                        values.put(key,value);
                    } catch (Exception e) {
                        AthenaUtil.logger.e(Log.getStackTraceString(e));
                    }
                }else if(flags.length == 2){
                    // The full key, suffix included, is the storage key. For add, a held 3 plus an
                    // incoming 5 stores 8; the value is parsed from its string form, so a
                    // non-numeric one throws. Suffixes other than add or append are dropped.
                    if(specials.has(key)){
                        if("add".equals(flags[1])){
                            long sum = specials.getLong(key);

                            sum += Long.parseLong(""+value);
                            specials.put(key,sum);
                        }else if ("append".equals(flags[1])){
                            JSONArray jsonArray = specials.getJSONArray(key);

                            jsonArray.put(value);
                            specials.put(key,jsonArray);
                        }

                    }else{
                        if("add".equals(flags[1])){
                            specials.put(key,value);

                        }else if ("append".equals(flags[1])){
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(value);
                            specials.put(key,jsonArray);
                        }
                    }
                }
            }

            trackEvent.setJson(values.toString());
            trackEvent.setExtraJson(specials.toString());
            trackEvent.write();
        }catch (Exception e){
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }

    }


    /**
     * 埋点事件存储
     */
    public void saveEvent(Recorder recorder, Track track) {
        // The recorder's tid is set before applyCommonParams reads it; the event carries the raw
        // JSON with an empty extra JSON and is flushed at once.
        recorder.setTid(track.getTid());
        recorder.setFlag(1);
        applyCommonParams(recorder);
        TrackEvent trackEvent = new TrackEvent(track, track.getEventName());
        trackEvent.setJson(track.getJsonData());
        trackEvent.setExtraJson("");
        recorder.addEvent(trackEvent);
        recorder.flush();
    }

    /**
     * 重新发送存储的事件
     */
    public void resendCachedEvents(Recorder recorder) {
        // Only files named like '<tid>_<event>...event' under 900 KiB are re-queued, and larger
        // ones stay on disk. The event name lies between the first '_' and the first '.', e.g.
        // '12_login.event' gives 'login'. Each re-queued event's event and meta files are deleted,
        // and one flush follows the loop.
        List<File> files = ReportUtils.listFilesSorted(TrackEvent.getCacheDir());
        if (files == null || files.size() == 0) {
            return;
        }
        String prefix = recorder.getTid() + "_";
        for (File file : files) {
            if (file.isFile()) {
                String name = file.getName();
                if (name.startsWith(prefix) && name.endsWith("event")) {
                    if (file.length() < 900 * 1024) {
                        String eventName = name.substring(name.indexOf("_") + 1, name.indexOf("."));
                        applyCommonParams(recorder);
                        Track track = new Track();
                        track.setTid(recorder.getTid());
                        track.setFlag(1);
                        recorder.addEvent(new TrackEvent(track, eventName));
                        new File(TrackEvent.getEventFile(recorder.getTid(), eventName)).delete();
                        new File(TrackEvent.getMetaFile(recorder.getTid(), eventName)).delete();
                    }
                }
            }
        }
        recorder.flush();
    }
}
