/*
 * While uploads are forbidden, only tids in the force-upload list are sent, and their events carry
 * tz but none of gaid, aid, vid or scode. Events of other tids are held. After
 * forbidUpload(false), the next event under TID must be the first the server sees for it, so held
 * was never sent.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.TrackData;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadControlTest {
    @Test
    public void forbiddenUploadsLetOnlyForcedTidsThroughAnonymously() throws Exception {
        StandInServer server = Harness.start();
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        AthenaAnalytics.supportSession(true);
        AthenaAnalytics.forbidUpload(true);
        AthenaAnalytics.setForceUploadList(new ArrayList<>(Collections.singletonList(Harness.TID2)));

        analytics.track("held", new TrackData(), Harness.TID);
        analytics.track("forced", new TrackData(), Harness.TID2);
        Harness.await(() -> server.events(Harness.TID2).size() == 1);
        JSONObject forced = server.events(Harness.TID2).get(0);
        assertTrue(forced.has("tz"));
        // Session support is on, so scode is left out here because of the forbidden state and not
        // because sessions are off.
        for (String key : new String[]{"gaid", "aid", "vid", "scode"}) {
            assertFalse(key, forced.has(key));
        }

        AthenaAnalytics.forbidUpload(false);
        analytics.track("open", new TrackData(), Harness.TID);
        // Waits for exactly one TID event; the assertion after it expects that one to be open.
        Harness.await(() -> server.events(Harness.TID).size() == 1);
        assertEquals("open", server.events(Harness.TID).get(0).getString("event"));
    }
}
