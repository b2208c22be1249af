/*
 * Checks that init clears the net and position job flags that were set before it. With
 * setDelayTime(0), a merged n&add event is sent by the worker on its own, and the sender reports
 * free afterwards.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.TrackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TuningTest {
    @Test
    public void initResetsJobsAndZeroDelayChecksAtOnce() throws Exception {
        AthenaAnalytics.setDoNetJob(true);
        AthenaAnalytics.setDoPosJob(true);
        StandInServer server = Harness.start();
        assertFalse(AthenaAnalytics.isDoNetJob());
        assertFalse(AthenaAnalytics.isDoPosJob());

        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        analytics.setDelayTime(0);
        analytics.track("count", new TrackData().add("n&add", 2), Harness.TID);
        // the device clock stands still here: only a check without delay sends the merged event
        for (int i = 0; i < 100 && (server.events(Harness.TID).isEmpty() || !analytics.isFree()); i++) {
            Thread.sleep(50);
        }
        assertEquals(2, server.events(Harness.TID).get(0).getLong("n&add"));
        assertTrue(analytics.isFree());
    }
}
