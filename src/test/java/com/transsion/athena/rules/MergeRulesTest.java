/*
 * Exercises EventSender.mergeTrackData, which folds successive Track payloads for the same tid and
 * event name into one stored event that TrackEvent reads back. Keys ending in &add are summed even
 * when the value is a numeric string. Values under &append keys and plain arrays are collected in
 * call order, and other plain keys keep the latest value. A counter value that cannot be parsed,
 * or a key with more than one &, makes the whole merge write nothing.
 */
package com.transsion.athena.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.data.upload.EventSender;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.params.TrackEvent;
import com.transsion.core.CoreUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergeRulesTest {
    private EventSender sender;

    @Before
    public void setUp() {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        // Each test gets configFe "merge", a fixed 16-byte encryptKey and a new sender, so the
        // tests do not depend on each other's settings.
        AthenaSettings.configFe = "merge";
        AthenaSettings.encryptKey = "0123456789abcdef".getBytes();
        sender = new EventSender();
    }

    /**
     * Every Track uses the event name "e", which is the name the assertions look up through
     * TrackEvent.
     */
    private static Track track(long tid, JSONObject json) {
        Track track = new Track();
        track.setTid(tid);
        track.setEventName("e");
        track.setJson(json);
        return track;
    }

    @Test
    public void countersSumListsCollectAndPlainKeysReplace() throws Exception {
        sender.mergeTrackData(track(1, new JSONObject().put("n&add", 2).put("l&append", "x").put("a", new JSONArray().put(1)).put("p", "old")));
        sender.mergeTrackData(track(1, new JSONObject().put("n&add", "3").put("l&append", "y").put("a", new JSONArray().put(2)).put("p", "new")));

        // A new TrackEvent with an empty payload returns the stored merge: 2 + "3" gives 5 for
        // n&add, l&append gives ["x","y"], a gives [1,2] and p ends as "new".
        JSONObject merged = new TrackEvent(track(1, new JSONObject()), "e").getJson();
        assertEquals(5, merged.getLong("n&add"));
        assertEquals("[\"x\",\"y\"]", merged.getJSONArray("l&append").toString());
        assertEquals("[1,2]", merged.getJSONArray("a").toString());
        assertEquals("new", merged.getString("p"));
    }

    @Test
    public void aBadKeyOrCounterAbortsTheWholeMerge() throws Exception {
        sender.mergeTrackData(track(2, new JSONObject().put("n&add", 1)));
        // "many" cannot be read as a number, so the stored n&add stays at 1 from the first merge.
        sender.mergeTrackData(track(2, new JSONObject().put("n&add", "many")));
        assertEquals(1, new JSONObject(new TrackEvent(track(2, new JSONObject()), "e").getBaseJson()).getLong("n&add"));

        // a&b&c is rejected as a key, so even the valid n&add in the same payload is not written
        // and no event file exists for tid 3.
        sender.mergeTrackData(track(3, new JSONObject().put("a&b&c", 1).put("n&add", 1)));
        assertFalse(new File(TrackEvent.getEventFile(3, "e")).exists());
    }
}
