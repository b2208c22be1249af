/*
 * Checks two per-tid behaviours that depend on config values. packageNameHash leaves the name
 * unchanged for TID, whose enmin and enmax are -1 and 100. It hashes the name with
 * AthenaUtil.hashString for TID2, whose range is 0 to 0. It then checks that a translator set with
 * setTranslator renames event keys before upload, so key k arrives as x_k.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;

import app.athena.util.AthenaUtil;

import com.transsion.athena.data.TrackData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HashAndTranslatorTest {
    @Test
    public void packageNamesHashByTidAndKeysPassTheTranslator() throws Exception {
        StandInServer server = Harness.server();
        server.setAppConfig(Harness.APP, new JSONObject()
                .put("" + Harness.TID, Harness.tid(0, 1, 1).put("enmin", -1).put("enmax", 100))
                .put("" + Harness.TID2, Harness.tid(0, 1, 1).put("enmin", 0).put("enmax", 0)));
        Harness.start(server);

        assertEquals("com.example", AthenaAnalytics.packageNameHash(Harness.TID, "com.example"));
        assertEquals(AthenaUtil.hashString("com.example"), AthenaAnalytics.packageNameHash(Harness.TID2, "com.example"));

        // Set after start and before the track call, so the event tracked next is the one whose
        // keys are renamed.
        AthenaAnalytics.setTranslator(key -> "x_" + key);
        AthenaAnalytics.getInstance(Harness.APP).track("click", new TrackData().add("k", "v"), Harness.TID);
        Harness.await(() -> server.events(Harness.TID).size() == 1);
        assertEquals("v", server.events(Harness.TID).get(0).getString("x_k"));
    }
}
