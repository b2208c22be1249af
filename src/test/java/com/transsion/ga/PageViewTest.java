/*
 * Drives a plain Activity through create, start and stop with page-view tracking set to TID. It
 * expects three events, app_launch, page_enter and page_exit, each with purl equal to the
 * activity's simple class name.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {
    @Test
    public void lifecycleSendsLaunchEnterAndExit() throws Exception {
        StandInServer server = Harness.start();
        AthenaAnalytics.setPVTid(Harness.TID);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        // Lets 600 ms of real time pass between start and stop; no duration value is asserted.
        Thread.sleep(600);
        controller.stop();
        Harness.await(() -> server.events(Harness.TID).size() == 3);

        // Keyed by event name because the three events may arrive in any order; a repeated name
        // would keep only the last one.
        Map<String, JSONObject> byName = new HashMap<>();
        for (JSONObject event : server.events(Harness.TID)) {
            byName.put(event.getString("event"), event);
        }
        assertEquals("Activity", byName.get("app_launch").getString("purl"));
        assertEquals("Activity", byName.get("page_enter").getString("purl"));
        assertEquals("Activity", byName.get("page_exit").getString("purl"));
    }
}
