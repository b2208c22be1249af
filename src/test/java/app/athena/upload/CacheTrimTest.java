package app.athena.upload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.crypto.storage.EventFileQueue;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.ga.Harness;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTrimTest {
    @Test
    public void batchesPastTheCacheSizeAreTrimmed() throws Exception {
        StandInServer server = Harness.start();
        File batch = new File(RecordBatchSender.getCacheDir() + "f_" + Harness.TID + "-upload1");
        new EventFileQueue(batch.getPath()).append(Harness.record("old"));
        AthenaSettings.maxCacheSize = 1;
        RecordBatchSender.checkCache();
        assertFalse(batch.exists());
        // Gives the upload started by checkCache time to run before asserting that nothing was
        // sent.
        Thread.sleep(500);
        assertTrue(server.uploads.isEmpty());
    }
}
