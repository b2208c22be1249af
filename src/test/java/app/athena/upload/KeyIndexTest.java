/*
 * Checks that an upload with key index 7, unknown after harness setup, returns false and leaves
 * AthenaSettings blocked.
 */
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
    @Test
    public void anUnknownKeyIndexFailsAndBlocks() throws Exception {
        Harness.start();
        assertFalse(ReportUtils.uploadData(false, Harness.TID, Harness.record("x"), 1, 7));
        assertTrue(AthenaSettings.isBlocked());
    }
}
