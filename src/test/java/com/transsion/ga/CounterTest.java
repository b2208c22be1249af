/*
 * Tracks the same event three times under one tid and checks that the pipeline delivers a single
 * merged event. The n&add values 1, 2 and 3 sum to 6, and all three ids&append values appear in
 * its array.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;

import com.transsion.athena.data.TrackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CounterTest {
    @Test
    public void countersAndListsAreMergedIntoOneEvent() throws Exception {
        StandInServer server = Harness.start();
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        for (int i = 1; i <= 3; i++) {
            analytics.track("play", new TrackData().add("n&add", i).add("ids&append", "a" + i), Harness.TID);
        }
        // Waits only for the first delivery; the size assertion that follows expects that merged
        // event to be the only one.
        Harness.await(() -> server.events(Harness.TID).size() > 0);

        assertEquals(1, server.events(Harness.TID).size());
        JSONObject event = server.events(Harness.TID).get(0);
        assertEquals("play", event.getString("event"));
        assertEquals(6, event.getLong("n&add"));
        // the worker may take waiting events newest first, so only the set of values is fixed
        List<String> ids = new ArrayList<>();
        // Reads exactly three entries; if the array holds fewer, getString throws a JSONException
        // and the test fails.
        for (int i = 0; i < 3; i++) {
            ids.add(event.getJSONArray("ids&append").getString(i));
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList("a1", "a2", "a3"), ids);
    }
}
