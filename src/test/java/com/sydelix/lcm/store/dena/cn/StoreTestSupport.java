/*
 * Shared test helpers for the store code. startServer starts StoreServer on the host that
 * Const.getApiHost gives for the application, so store requests reach it. await polls a condition
 * while running main-looper work and fails after about 10 seconds. string reads a named store
 * resource, and unityLogins pulls the LCMLoginComplete payloads out of the "Unity" log.
 */
package com.sydelix.lcm.store.dena.cn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydelix.lcm.store.dena.cn.util.Const;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import storeserver.StoreServer;

public class StoreTestSupport {
    public static StoreServer startServer() throws IOException {
        return StoreServer.start(Const.getApiHost(RuntimeEnvironment.getApplication()));
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10,000 ms from the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            // Results that network work posts to the main looper run only when it is idled here,
            // so without this the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static String string(String name) {
        return LCMResource.getInstance(RuntimeEnvironment.getApplication()).getString(name);
    }

    /** The messages the game received with LCMLoginComplete. */
    public static List<String> unityLogins() {
        // Reads the log as it stands and does not idle, so callers run await first when the
        // message comes from posted work.
        String prefix = "UnitySendMessage LCMCallBack LCMLoginComplete ";
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length()))
                .collect(Collectors.toList());
    }
}
