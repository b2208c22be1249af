/*
 * Checks one tracked event end to end. It must reach the server with its own key, the event name
 * and tid, and the common values tz, gaid, vid, ts and scode, with a non-empty gaid. Step codes
 * 102 and 108 must both have been reported through the step callback. It then checks argument
 * validation: getInstance rejects a short appId, and track rejects an unregistered tid and an
 * empty event name, each with IllegalArgumentException.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.TrackData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Test
    public void trackedEventReachesTheServerWithItsCommonValues() throws Exception {
        StandInServer server = Harness.start();
        List<Integer> steps = new CopyOnWriteArrayList<>();
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        analytics.setStepCallback((tid, code, msg) -> steps.add(code));
        AthenaAnalytics.supportSession(true);

        analytics.track("click", new TrackData().add("k", "v"), Harness.TID);
        // Waits for the event and for step 108; 102 is only asserted afterwards, so it must have
        // been reported by then too.
        Harness.await(() -> server.events(Harness.TID).size() == 1 && steps.contains(108));

        JSONObject event = server.events(Harness.TID).get(0);
        assertEquals("v", event.getString("k"));
        assertEquals("click", event.getString("event"));
        assertEquals(Harness.TID, event.getLong("tid"));
        for (String key : new String[]{"tz", "gaid", "vid", "ts", "scode"}) {
            assertTrue(key, event.has(key));
        }
        assertFalse(event.getString("gaid").isEmpty());
        assertTrue(steps.contains(102));

        // a short appId, an app that was never registered and an empty event name
        assertThrows(IllegalArgumentException.class, () -> AthenaAnalytics.getInstance(999));
        // Harness's tids start with the app id 1026; 77770001 starts with 7777, an app that was
        // never initialised.
        assertThrows(IllegalArgumentException.class, () -> analytics.track("click", new TrackData(), 77770001));
        assertThrows(IllegalArgumentException.class, () -> analytics.track("", new TrackData(), Harness.TID));
    }
}
