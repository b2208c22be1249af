/*
 * Checks how AppConfig and GlobalConfig read server JSON. On the AppConfig side it covers per-tid
 * push settings from cv, ur, iw, ct and el, the session timeout from s, and the device bucket
 * range in gmin and gmax. It also covers push time modes and cached-item counts. On the
 * GlobalConfig side it covers the threshold, URL overrides, keys and push status.
 */
package com.transsion.athena.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.entry.config.PushConfig;
import com.transsion.core.CoreUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    @Before
    public void setUp() {
        CoreUtil.init(RuntimeEnvironment.getApplication());
    }

    private static JSONObject tid(int cv) throws Exception {
        // A tid config with interval cv, ur 100, iw 1 and ct 0. The assertions below read cv as
        // minutes, iw as the network flag and ct as the stream flag.
        return new JSONObject().put("cv", cv).put("ur", 100).put("iw", 1).put("ct", 0);
    }

    @Test
    public void serverDataSetsTidConfigs() throws Exception {
        AppConfig config = AppConfig.getInstance();
        config.queryOrGenConfigByTid(20000001);
        config.changeDataFlag(20000001, 1);
        // s of 5 becomes a 5 minute session timeout, and el of 1 becomes the encrypt level.
        config.setServerData(new JSONObject().put("20000001", tid(30).put("s", 5).put("el", 1)).toString());

        PushConfig push = config.findConfigByTid(20000001).getTidConfig();
        // cv 30 gives 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, push.getPushDuration());
        assertEquals(0, push.getStreamFlag());
        assertEquals(1, push.getNetWorkFlag());
        assertEquals(1, push.getEncryptLevel());
        assertEquals(5 * 60 * 1000L, AthenaSettings.getSessionTimeout());
        // a tid first seen as a generated config keeps its data flag
        assertEquals(1, push.getDataFlag());

        // nothing but disabled tids: the default tids are seeded disabled
        config.setServerData(new JSONObject().put("20000002", tid(-1)).toString());
        // Tid 5 is absent from the server data, yet it has a config whose duration is -1.
        assertEquals(-1, config.findConfigByTid(5).getTidConfig().getPushDuration());
    }

    @Test
    public void pushIntervalFollowsTheDeviceBucket() throws Exception {
        AppConfig config = AppConfig.getInstance();
        // Computes the bucket the config is expected to use: the absolute value of the uuid's
        // hash, modulo 100, so 0 to 99.
        int bucket = Math.abs(GlobalConfig.getInstance().getUuid().hashCode()) % 100;
        config.setServerData(new JSONObject()
                .put("20000003", tid(1).put("gmin", bucket).put("gmax", bucket))
                .put("20000004", tid(1).put("gmin", (bucket + 1) % 100).put("gmax", (bucket + 1) % 100))
                .toString());
        // cv 1 gives one minute when the device bucket lies in gmin..gmax. The tid set to the next
        // bucket, with 99 wrapping to 0, gets -1.
        assertEquals(60 * 1000L, config.getPushDuring(20000003));
        assertEquals(-1, config.getPushDuring(20000004));
        // an unknown tid gets a generated 10 minute interval
        assertEquals(10 * 60 * 1000L, config.getPushDuring(20000005));
        assertNull(config.findConfigByTid(20000005));
    }

    @Test
    public void pushTimeModeAndCachedItems() throws Exception {
        AppConfig config = AppConfig.getInstance();
        config.setServerData(new JSONObject().put("20000006", tid(10).put("num", 2)).toString());
        // A freshly set tid reports PUSH_TIME_OUT, and reports PUSH_TIME_NORMAL only after
        // resetDataFlag.
        assertEquals(AppConfig.PUSH_TIME_OUT, config.checkTimeMode(20000006));
        config.resetDataFlag(20000006);
        assertEquals(AppConfig.PUSH_TIME_NORMAL, config.checkTimeMode(20000006));
        assertFalse(config.checkCachedItems(20000006));
        config.changeDataFlag(20000006, 0);
        config.changeDataFlag(20000006, 0);
        // With num 2, checkCachedItems turns true only after two changeDataFlag calls with flag 0.
        assertTrue(config.checkCachedItems(20000006));
    }

    @Test
    public void globalPushStatusAndServerUpdate() throws Exception {
        GlobalConfig global = GlobalConfig.getInstance();
        // Status is 1 before any push time is set; below, a push just now gives 3 and one two
        // hours back gives 2.
        assertEquals(1, global.getPushStatus());
        AppConfig.getInstance().setServerData(new JSONObject().put("20000007", tid(1)).toString());

        global.updateFromServer(new JSONObject().put("cv", 1).put("threshold", 4).put("once", 0)
                .put("networks", new JSONObject().put("url", "http://127.0.0.1/u")
                        .put("tids", new JSONObject().put("20000007", "http://127.0.0.1/t").put("20000008", "http://127.0.0.1/x")))
                .put("p", new JSONArray().put("0123456789abcdef")).toString());
        assertEquals(4, global.getThreshold());
        assertFalse(global.isOnce());
        assertEquals("http://127.0.0.1/u", global.getGlobalUrl());
        assertEquals("http://127.0.0.1/t", AppConfig.getInstance().findConfigByTid(20000007).getUrl());
        // A URL given for a tid that has no app config does not create one.
        assertNull(AppConfig.getInstance().findConfigByTid(20000008));
        // The p array holds one key string, which adds one entry to keyBytes.
        assertEquals(1, global.keyBytes.size());

        // a threshold of zero keeps the old one
        global.updateFromServer(new JSONObject().put("cv", 1).put("threshold", 0).put("once", 1).toString());
        assertEquals(4, global.getThreshold());

        global.setLastPushTime(System.currentTimeMillis());
        assertEquals(3, global.getPushStatus());
        global.setLastPushTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        assertEquals(2, global.getPushStatus());
    }
}
