package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInKeyStore;
import stub.StandInServer;

/**
 * Plays the host app under Robolectric: starts the library against the stand-in server, tracks a
 * few events and prints what the server received, per tid.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final int APP = 1026;
    private static final int HOME = 10260001;
    private static final int PLAYER = 10260002;

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        // Both tids share one config. The second copy is rebuilt from toString so that the two
        // JSON objects stay independent.
        JSONObject tid = new JSONObject().put("cv", 0).put("ur", 100).put("iw", 0).put("ct", 1).put("el", 1);
        server.setAppConfig(APP, new JSONObject().put("" + HOME, tid).put("" + PLAYER, new JSONObject(tid.toString())));
        AthenaSettings.setLocalBaseUrl(server.baseUrl());
        StandInKeyStore.install();

        AthenaAnalytics.init(RuntimeEnvironment.getApplication(), "example", APP, false);
        // Waits for the config reply to enable both tids before any event is tracked.
        waitFor(() -> AthenaAnalytics.isTidEnable(HOME) && AthenaAnalytics.isTidEnable(PLAYER));

        AthenaAnalytics analytics = AthenaAnalytics.getInstance(APP);
        AthenaAnalytics.supportSession(true);
        Bundle bundle = new Bundle();
        bundle.putString("entry", "launcher");
        AthenaAnalytics.changeSession(HOME, bundle);
        analytics.track("open", new TrackData().add("page", "home"), HOME);
        analytics.track("play", new TrackData().add("song", "intro"), PLAYER);
        waitFor(() -> server.events(HOME).size() >= 2 && server.events(PLAYER).size() >= 1);
        for (int i = 0; i < 3; i++) {
            analytics.track("plays", new TrackData().add("count&add", 1), PLAYER);
        }
        waitFor(() -> server.events(HOME).size() >= 2 && server.events(PLAYER).size() >= 2);

        for (int t : new int[]{HOME, PLAYER}) {
            System.out.println("tid " + t + ":");
            for (JSONObject event : server.events(t)) {
                System.out.println("  " + event);
            }
        }
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 400 rounds of 100 ms looper time plus 50 ms real sleep, about 20 s of wall time.
        // It then returns without failing even if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
