/*
 * Follows the offline path with the cache capped at one event. Once a request fails, the library
 * reports itself blocked. Later events still produce step code 102 but are not sent. A
 * connectivity broadcast with the server back up releases the event that failed. A first event
 * goes out before the server is taken down, so that the start-up config requests cannot be the
 * ones that fail. At the end exactly three distinct events must have reached the server, including
 * a but not d.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.GlobalConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Test
    public void failedRequestBlocksUntilTheNetworkComesBack() throws Exception {
        StandInServer server = Harness.start();
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        List<Integer> steps = new CopyOnWriteArrayList<>();
        // Collects every step code reported for any tid; only the count of 102 is used below.
        analytics.setStepCallback((tid, code, msg) -> steps.add(code));
        AthenaAnalytics.setMaxCacheCount(1);
        // the start-up config requests are over once a first event went out
        analytics.track("w", new TrackData(), Harness.TID);
        Harness.await(() -> server.events(Harness.TID).size() == 1 && GlobalConfig.getInstance().getPushStatus() == 3);
        server.down = true;

        analytics.track("a", new TrackData(), Harness.TID);
        Harness.await(AthenaSettings::isBlocked);
        analytics.track("b", new TrackData(), Harness.TID);
        analytics.track("c", new TrackData(), Harness.TID);
        // Four codes of 102 are expected once w, a, b and c have each been tracked.
        Harness.await(() -> steps.stream().filter(code -> code == 102).count() == 4);
        Thread.sleep(300);

        server.down = false;
        // The connectivity broadcast is what ends the blocked state here; the second event to
        // arrive must be a, the one whose request failed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.await(() -> server.events(Harness.TID).size() == 2);
        assertEquals("a", server.events(Harness.TID).get(1).getString("event"));

        // the store still holds b or c (the other was past the cap), so d is dropped and the
        // stored one goes out with it
        analytics.track("d", new TrackData(), Harness.TID);
        Harness.await(() -> server.events(Harness.TID).size() == 3);
        Thread.sleep(300);
        // Names are compared as a set because which of b or c survived the cap is not fixed; three
        // names that include a and exclude d leave w plus one of b or c.
        Set<String> names = new HashSet<>();
        for (JSONObject event : server.events(Harness.TID)) {
            names.add(event.getString("event"));
        }
        assertEquals(3, names.size());
        assertTrue(names.contains("a"));
        assertFalse(names.contains("d"));
    }
}
