/*
 * Tests the counting of app config requests. The retry count in GlobalConfig must stop rising past
 * 64 on the same day and reset to zero once the fetch time is two days old. A device info request
 * for a short id must still post a reply, with a null object, to the manager's handler.
 */
package app.athena.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.transsion.athena.data.upload.UploadController;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.ga.Harness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestLimitTest {

    @Test
    public void configRequestsStopPast64ADay() throws Exception {
        Harness.start();
        UploadController controller = new UploadController();
        GlobalConfig global = GlobalConfig.getInstance();
        global.setFetchTime(System.currentTimeMillis());
        global.setRetryTimes(65);
        controller.requestAppConfig(Harness.APP);
        // 65 is over the daily cap, so this request is not counted.
        assertEquals(65, global.getRetryTimes());
        global.setRetryTimes(3);
        controller.requestAppConfig(Harness.APP);
        assertEquals(4, global.getRetryTimes());
        global.setFetchTime(System.currentTimeMillis() - 2 * 86400000L);
        controller.requestAppConfig(Harness.APP);
        // A fetch time two days back resets the count instead of adding to it.
        assertEquals(0, global.getRetryTimes());
    }

    @Test
    public void aDeviceInfoRequestForAShortIdStillGetsAReply() throws Exception {
        List<Object> replies = new ArrayList<>();
        UploadManager manager = new UploadManager(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.obj)));
        assertTrue(manager.requestAppConfig(123));
        Harness.await(() -> replies.size() == 1);
        assertNull(replies.get(0));
    }
}
