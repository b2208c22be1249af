/*
 * Checks that start-up alone sends exactly one device event under tid 2, with cn set to "test",
 * the channel Harness passes to init. It then lets ten more seconds pass on the main looper and
 * expects no second device event.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {
    @Test
    public void oneDeviceEventAfterStartUp() throws Exception {
        StandInServer server = Harness.start();
        Harness.await(() -> server.events(2).size() == 1);
        JSONObject event = server.events(2).get(0);
        assertEquals("device", event.getString("event"));
        assertEquals("test", event.getString("cn"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Real sleep on top of the looper time, so worker threads get a chance to send a repeat
        // before the count is checked.
        Thread.sleep(500);
        assertEquals(1, server.events(2).size());
    }
}
