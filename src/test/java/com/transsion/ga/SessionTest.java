/*
 * With session support on, changeSession sends a session event that carries the bundle's values
 * and a scode, and the following event shares that scode. Moving the last active time back past
 * the session timeout makes the next event open a second session with a new scode. Once support is
 * turned off, events carry no scode. Events are sorted by ts before lookup because the server may
 * receive them out of order.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.data.TrackData;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void sessionCodesFollowTheSession() throws Exception {
        StandInServer server = Harness.start();
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(Harness.APP);
        AthenaAnalytics.supportSession(true);
        Bundle bundle = new Bundle();
        bundle.putString("from", "home");
        AthenaAnalytics.changeSession(Harness.TID, bundle);
        analytics.track("a", new TrackData(), Harness.TID);
        // Two events: the session event from changeSession and a.
        Harness.await(() -> server.events(Harness.TID).size() == 2);

        // past the timeout the next event opens a new session first
        AthenaSettings.setLastActiveTime(System.currentTimeMillis() - AthenaSettings.getSessionTimeout() - 1000);
        analytics.track("b", new TrackData(), Harness.TID);
        // Four in all: the new session event and b join the first two.
        Harness.await(() -> server.events(Harness.TID).size() == 4);
        AthenaAnalytics.supportSession(false);
        analytics.track("c", new TrackData(), Harness.TID);
        Harness.await(() -> server.events(Harness.TID).size() == 5);

        List<JSONObject> events = server.events(Harness.TID);
        // Sorting by ts, with 0 for a missing value, puts the earlier session event first, so find
        // with nth 0 and 1 picks the first and the second session.
        events.sort((x, y) -> Long.compare(x.optLong("ts"), y.optLong("ts")));
        JSONObject first = find(events, "session", 0);
        assertEquals("home", first.getString("from"));
        assertEquals(first.getString("scode"), find(events, "a", 0).getString("scode"));
        JSONObject second = find(events, "session", 1);
        assertNotEquals(first.getString("scode"), second.getString("scode"));
        assertEquals(second.getString("scode"), find(events, "b", 0).getString("scode"));
        assertFalse(find(events, "c", 0).has("scode"));
    }

    /**
     * Returns the nth event, counting from 0, with the given name. nth is decremented only for
     * matching names, so nth 1 skips one match and returns the second. Throws if there are fewer
     * matches than that.
     */
    private static JSONObject find(List<JSONObject> events, String name, int nth) throws Exception {
        for (JSONObject event : events) {
            if (event.getString("event").equals(name) && nth-- == 0) {
                return event;
            }
        }
        throw new AssertionError(name);
    }
}
