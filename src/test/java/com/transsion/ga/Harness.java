/*
 * Shared set-up for the integration tests. server builds a StandInServer holding the app config
 * for both tids, installs StandInKeyStore and points AthenaSettings at the server's base URL.
 * start then initialises AthenaAnalytics and waits until TID is enabled. Tests that need a
 * different config call server, change its config and pass it to start. await is the polling loop
 * every test uses to wait for asynchronous results.
 */
package com.transsion.ga;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.transsion.athena.data.AthenaSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stub.StandInKeyStore;
import stub.StandInServer;

/**
 * Starts the library the way a host app does, against the stand-in server: app 1026 with tids
 * 10260001 and 10260002.
 */
public class Harness {
    public static final int APP = 1026;
    public static final int TID = 10260001;
    public static final int TID2 = 10260002;

    /**
     * Builds one tid entry of the app config; cv, ct and el vary per call, while ur is always 100
     * and iw always 0.
     */
    public static JSONObject tid(int cv, int ct, int el) throws Exception {
        return new JSONObject().put("cv", cv).put("ur", 100).put("iw", 0).put("ct", ct).put("el", el);
    }

    /** A stored record as the pipeline writes it. */
    public static String record(String name) {
        return "{\"tid\":1,\"event\":\"" + name + "\"}";
    }

    public static StandInServer server() throws Exception {
        StandInServer server = new StandInServer();
        // Keys are the tids as strings; TID gets el 1 and TID2 gets el 0, which CompressionTest
        // relies on.
        server.setAppConfig(APP, new JSONObject().put("" + TID, tid(0, 1, 1)).put("" + TID2, tid(0, 1, 0)));
        StandInKeyStore.install();
        AthenaSettings.setLocalBaseUrl(server.baseUrl());
        return server;
    }

    public static StandInServer start() throws Exception {
        return start(server());
    }

    public static StandInServer start(StandInServer server) throws Exception {
        AthenaAnalytics.init(RuntimeEnvironment.getApplication(), "test", APP, true);
        // Returns only once isTidEnable reports TID as enabled, so callers can track events
        // straight away.
        await(() -> AthenaAnalytics.isTidEnable(TID));
        return server;
    }

    /** Lets time pass on the main looper and the worker until the condition holds, 20 s at most. */
    public static void await(BooleanSupplier condition) throws Exception {
        // Each of up to 400 rounds advances the main looper by 100 ms and sleeps 50 ms of real
        // time for the worker threads: about 20 s of real sleep and 40 s of looper time in all.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checked again after the loop so that a condition that turns true during the last round
        // still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
