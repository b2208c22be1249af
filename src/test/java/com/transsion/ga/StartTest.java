/*
 * Follows the start-up config path through sdkInit and init with an empty channel. Right after
 * init the tid is not yet enabled. Once the fetched configs arrive, the config listener receives
 * the tid beans, global.cfg and app.cfg are written under CONFIG_DIR, and the channel reads "un
 * set".
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.entry.config.TidConfigBean;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void initFetchesSavesAndHandsOnTheConfigs() throws Exception {
        List<Long> synced = new ArrayList<>();
        // The listener is set before any init call so that it receives the first config sync; each
        // bean's tid is collected as a long.
        AthenaAnalytics.setConfigListener(list -> {
            for (TidConfigBean bean : list) {
                synced.add(bean.getTid());
            }
        });
        Harness.server();
        AthenaAnalytics.sdkInit(RuntimeEnvironment.getApplication());
        AthenaAnalytics.init(RuntimeEnvironment.getApplication(), "", Harness.APP, false);
        // Checked immediately after init, before the awaited config has had time to enable the
        // tid.
        assertFalse(AthenaAnalytics.isTidEnable(Harness.TID));
        Harness.await(() -> AthenaAnalytics.isTidEnable(Harness.TID) && AthenaAnalytics.isTidEnable(Harness.TID2));

        assertTrue(synced.contains((long) Harness.TID));
        File dir = new File(CoreUtil.getContext().getFilesDir(), AthenaSettings.CONFIG_DIR);
        // The test waits for global.cfg to be written but checks app.cfg directly once that is
        // done.
        Harness.await(() -> new File(dir, "global.cfg").length() > 0);
        assertTrue(new File(dir, "app.cfg").length() > 0);
        assertEquals("un set", AthenaSettings.getChannel());
    }
}
