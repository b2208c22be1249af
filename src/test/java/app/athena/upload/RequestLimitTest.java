package app.athena.upload;

import static org.junit.Assert.assertEquals;

import com.transsion.athena.data.upload.UploadController;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.ga.Harness;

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
        controller.submit(Harness.APP);
        assertEquals(65, global.getRetryTimes());
        global.setRetryTimes(3);
        controller.submit(Harness.APP);
        assertEquals(4, global.getRetryTimes());
        global.setFetchTime(System.currentTimeMillis() - 2 * 86400000L);
        controller.submit(Harness.APP);
        assertEquals(0, global.getRetryTimes());
    }
}
