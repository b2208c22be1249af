/*
 * Checks that enable(false) empties the TrackEvent cache directory at once and that events tracked
 * while disabled are dropped. Events tracked after enable(true) go out normally. The n&add event
 * is first left waiting in the cache so there is stored data to clear; because it was cleared,
 * only kept reaches the server.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;

import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.params.TrackEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OptOutTest {
    @Test
    public void disabledDropsEventsAndClearsStoredData() throws Exception {
        StandInServer server = Harness.start();
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        analytics.track("count", new TrackData().add("n&add", 1), Harness.TID);
        File cache = new File(TrackEvent.getCacheDir());
        // Waits for a file in the cache directory, so the clearing below has something to remove.
        Harness.await(() -> cache.list().length > 0);

        AthenaAnalytics.enable(false);
        assertEquals(0, cache.list().length);
        analytics.track("dropped", new TrackData(), Harness.TID);
        AthenaAnalytics.enable(true);
        analytics.track("kept", new TrackData(), Harness.TID);
        Harness.await(() -> server.events(Harness.TID).size() == 1);
        // The extra half second gives a late dropped or count event time to show up before the
        // count is checked.
        Thread.sleep(500);

        assertEquals(1, server.events(Harness.TID).size());
        assertEquals("kept", server.events(Harness.TID).get(0).getString("event"));
    }
}
