/*
 * Sends one large and one small event through the full pipeline to StandInServer and checks the
 * headers of each upload, which the server records per request with a Record-id equal to the tid.
 * With the server threshold at 1, the test expects the 2000-character event under TID to go out
 * with gzip Accept-encoding and Encrypt-level 3. It expects the small one under TID2 to go out
 * with text/example and level 0. The two tid configs from Harness differ only in el, which is 1
 * for TID and 0 for TID2.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;

import com.transsion.athena.data.TrackData;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CompressionTest {
    @Test
    public void largeBatchesAreGzippedAndEncryptedAsConfigured() throws Exception {
        StandInServer server = Harness.server();
        server.threshold = 1;
        Harness.start(server);
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        // Builds a 2000-character string of x by replacing the nulls of a zero-filled char array.
        String large = new String(new char[2000]).replace('\0', 'x');

        analytics.track("large", new TrackData().add("v", large), Harness.TID);
        Harness.await(() -> server.events(Harness.TID).size() == 1);
        analytics.track("small", new TrackData(), Harness.TID2);
        Harness.await(() -> server.events(Harness.TID2).size() == 1);

        // The payload must still come back as the original string, whatever encoding the upload
        // used.
        assertEquals(large, server.events(Harness.TID).get(0).getString("v"));
        Map<String, List<String>> first = upload(server, Harness.TID);
        assertEquals("gzip, deflate", first.get("Accept-encoding").get(0));
        assertEquals("3", first.get("Encrypt-level").get(0));
        Map<String, List<String>> second = upload(server, Harness.TID2);
        assertEquals("text/example", second.get("Accept-encoding").get(0));
        assertEquals("0", second.get("Encrypt-level").get(0));
    }

    /**
     * Scans the recorded header maps while holding the lock on the uploads list and matches the
     * Record-id header against the tid as a string; fails the test if no upload matches.
     */
    private static Map<String, List<String>> upload(StandInServer server, int tid) {
        synchronized (server.uploads) {
            for (Map<String, List<String>> headers : server.uploads) {
                if (headers.get("Record-id").get(0).equals(String.valueOf(tid))) {
                    return headers;
                }
            }
        }
        throw new AssertionError("no upload for " + tid);
    }
}
