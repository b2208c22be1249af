package app.athena.upload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.ga.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyIndexTest {
    private static String record(String name) {
        return "{\"tid\":1,\"event\":\"" + name + "\"}";
    }

    @Test
    public void anUnknownKeyIndexFailsAndBlocks() throws Exception {
        Harness.start();
        assertFalse(ReportUtils.uploadData(false, Harness.TID, record("x"), 1, 7));
        assertTrue(AthenaSettings.isBlocked());
    }
}
