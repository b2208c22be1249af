/*
 * Exercises RecordUploader with a flag-0 store file for TID and a flag-1 file for TID2. Each pass
 * must consult the callback only for files of its own flag. A refused file must stay pending and
 * make the pass return false, while an allowed file is moved. The test then checks that the server
 * saw both batches, each with a Fixed header that matches its flag. It also checks that copyFile
 * does not give others write permission.
 */
package app.athena.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.db.RecordDatabase;
import com.transsion.ga.Harness;

import app.crypto.storage.EventFileQueue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecordUploaderTest {
    @Test
    public void eachPassMovesTheFilesOfItsFlagThatTheCallbackAllows() throws Exception {
        StandInServer server = Harness.start();
        RecordDatabase database = new RecordDatabase(RuntimeEnvironment.getApplication());
        database.saveRecord(Harness.TID, 0, Harness.record("plain"));
        database.saveRecord(Harness.TID2, 1, Harness.record("free"));
        List<String> asked = new CopyOnWriteArrayList<>();

        // The callback returns what add returns, which is true, so the flag-0 file moves and asked
        // shows that only TID was offered.
        assertTrue(RecordUploader.upload(System.currentTimeMillis(), false, (tid, lines) -> asked.add(tid)));
        assertEquals(List.of(String.valueOf(Harness.TID)), asked);
        // Refusing the flag-1 file leaves its one record pending, so this pass returns false.
        assertFalse(RecordUploader.upload(System.currentTimeMillis(), true, (tid, lines) -> false));
        assertEquals(1, RecordUploader.getPendingCount());
        assertTrue(RecordUploader.upload(System.currentTimeMillis(), true, (tid, lines) -> true));
        assertEquals(0, RecordUploader.getPendingCount());

        Harness.await(() -> server.uploads.size() == 2);
        for (Map<String, List<String>> headers : server.uploads) {
            // Record-id names each batch's tid; the batch for TID2 came from flag 1 and must carry
            // Fixed 1.
            boolean free = headers.get("Record-id").get(0).equals(String.valueOf(Harness.TID2));
            assertEquals(free ? "1" : "0", headers.get("Fixed").get(0));
        }

        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "source");
        new EventFileQueue(source.getPath()).append(Harness.record("copy"));
        File target = new File(source.getPath() + "-copy");
        ReportUtils.copyFile(source.getPath(), target.getPath());
        assertFalse(Files.getPosixFilePermissions(target.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }
}
