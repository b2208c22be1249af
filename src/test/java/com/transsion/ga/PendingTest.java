/*
 * Checks that an event tracked right after init, before the tid is enabled, is held rather than
 * sent. It goes out together with the next event once the tid is enabled. init is called with
 * false here, unlike in Harness.start.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.TrackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PendingTest {
    @Test
    public void eventsBeforeStartGoOutAfterTheNextEvent() throws Exception {
        StandInServer server = Harness.server();
        AthenaAnalytics.init(RuntimeEnvironment.getApplication(), "test", Harness.APP, false);
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        analytics.track("early", new TrackData(), Harness.TID);
        Harness.await(() -> AthenaAnalytics.isTidEnable(Harness.TID));
        // Half a second after the tid is enabled, the early event must still be unsent; only the
        // next track call releases it.
        Thread.sleep(500);
        assertTrue(server.events(Harness.TID).isEmpty());

        analytics.track("next", new TrackData(), Harness.TID);
        Harness.await(() -> server.events(Harness.TID).size() == 2);
        assertEquals(2, server.events(Harness.TID).size());
    }
}
