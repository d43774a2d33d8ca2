/*
 * Starts the server from StoreTestSupport before building the activity, so login requests get
 * answers. It then triggers login, waits for the picker dialog, clicks its first method and waits
 * until a login reaches the game. Next it requests the pay item list and money, tears the activity
 * down before stopping the server, and prints the log entries under the game's tag.
 */
package com.sydelix.h10000002.denacn;

import static com.sydelix.lcm.store.dena.cn.StoreTestSupport.await;
import static com.sydelix.lcm.store.dena.cn.StoreTestSupport.startServer;
import static com.sydelix.lcm.store.dena.cn.StoreTestSupport.unityLogins;

import android.view.ViewGroup;

import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import storeserver.StoreServer;

/**
 * The start (README): launches the app under Robolectric with the store server stand-in running,
 * plays the game's login and first calls, and prints what the game receives. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        StoreServer server = startServer();
        ActivityController<UnityPlayerNativeActivity> app =
                Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        UnityPlayerNativeActivity.login();
        // The picker appears only after the login methods come back, so the run waits for it
        // rather than checking once.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ViewGroup methods = ShadowDialog.getLatestDialog().findViewById(
                LCMResource.getInstance(app.get()).getId("dena_store_cn_login_layout"));
        // The first child is the method with the lowest priority number among those that have a
        // button class.
        methods.getChildAt(0).performClick();
        await(() -> !unityLogins().isEmpty());
        UnityPlayerNativeActivity.getPayItemList();
        UnityPlayerNativeActivity.updateMoney();
        app.pause().stop().destroy();
        server.stop();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("game receives: " + item.msg);
        }
    }
}
