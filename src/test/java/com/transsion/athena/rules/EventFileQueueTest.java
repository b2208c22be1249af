/*
 * Checks that records appended to an EventFileQueue stay on disk and can be read back by a second
 * queue opened on the same path. The global config is loaded from a server-style JSON string
 * before the queue is built. The expected results show that readCount counts every appended line,
 * while readEvents returns only the records that carry a tid, joined by a newline in append order.
 */
package com.transsion.athena.rules;

import static org.junit.Assert.assertEquals;

import app.crypto.storage.EventFileQueue;

import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.core.CoreUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventFileQueueTest {
    @Test
    public void recordsRoundTripEncrypted() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        GlobalConfig.getInstance().updateFromServer(new JSONObject().put("cv", 1).put("threshold", 1).put("once", 1)
                .put("p", new JSONArray().put("0123456789abcdef").put("fedcba9876543210")).toString());
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queue").getPath();

        EventFileQueue queue = new EventFileQueue(path);
        queue.append("{\"tid\":1,\"event\":\"a\"}");
        queue.append("{\"note\":\"no tid\"}");
        queue.append("{\"tid\":1,\"event\":\"b\"}");

        // A fresh instance on the same path has only what the first one wrote, so the assertions
        // check what reached the path and not the first queue's memory.
        EventFileQueue reopened = new EventFileQueue(path);
        assertEquals(3, reopened.readCount());
        assertEquals("{\"tid\":1,\"event\":\"a\"}\n{\"tid\":1,\"event\":\"b\"}", reopened.readEvents());
    }
}
