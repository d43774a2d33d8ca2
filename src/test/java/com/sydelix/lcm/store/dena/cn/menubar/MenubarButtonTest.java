/*
 * Robolectric tests of MenubarButton, which takes a JSON entry through setMenubarObj, shows its
 * description and icon, and acts on a click. Each test builds the Unity activity and a new button,
 * fills the button through the set helper, and reads views back by resource name. The icon test
 * starts the local StoreServer at the app's storeApiHost and pumps the main looper while the image
 * arrives from another thread.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.h10000002.denacn.UnityPlayerNativeActivity;
import com.sydelix.lcm.LCMApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MenubarButtonTest {
    private Activity activity;
    private MenubarButton button;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        button = new MenubarButton(activity);
    }

    /**
     * Resolves a resource by name in the app's own package; getIdentifier returns 0 for an unknown
     * name, which surfaces later as a null view or a mismatched drawable id rather than as an
     * exception here.
     */
    private int id(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private ImageView icon() {
        return (ImageView) button.findViewById(id("dena_store_cn_menubar_button_icon", "id"));
    }

    /**
     * Every entry gets the same description, so tests differ only in type, icon_url and content;
     * empty strings are stored as given, not left out.
     */
    private void set(String type, String icon, String content) throws Exception {
        button.setMenubarObj(new JSONObject().put("type", type).put("icon_url", icon)
                .put("content", content).put("description", "账号"));
    }

    @Test
    public void showsDescriptionAndDrawableIcon() throws Exception {
        set("native", "dena_store_cn_menubar_button_account_icon", "a");
        assertEquals("账号", ((TextView) button.findViewById(id("dena_store_cn_menubar_button_text", "id"))).getText().toString());
        // An icon_url with no URL scheme is expected to name a drawable: the shadow reports which
        // resource id created the drawable, and it must equal the id of that name.
        assertEquals(id("dena_store_cn_menubar_button_account_icon", "drawable"), shadowOf(icon().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void httpIconLoadsFromServer() throws Exception {
        String host = ((LCMApplication) activity.getApplication()).loadAppInfo(activity).get("storeApiHost");
        StoreServer server = StoreServer.start(host);
        try {
            set("webview", host + "/menubar/icon/gift.png", "gift");
            // Right after set the drawable is still null, so the download does not block the
            // caller.
            assertNull(icon().getDrawable());
            // Polls for up to 8 seconds, advancing the paused main looper 20 ms at a time so work
            // posted back from the loading thread runs, and sleeping so that thread gets real
            // time.
            long end = System.currentTimeMillis() + 8000;
            while (icon().getDrawable() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            assertTrue(icon().getDrawable() instanceof BitmapDrawable);
            // an https icon is fetched too
            try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // accept waits at most 8 seconds; if the button never connects to this port,
                // accept throws SocketTimeoutException and the test fails. Only the TCP connect is
                // checked, and the socket is closed without a TLS handshake.
                tls.setSoTimeout(8000);
                set("webview", "https://127.0.0.1:" + tls.getLocalPort() + "/gift.png", "gift");
                tls.accept().close();
            }
        } finally {
            // In finally so the server's port is released even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void nativeEntryStartsItsActionInThisPackage() throws Exception {
        set("NATIVE", "", MenubarController.ACTION_ACCOUNT_INFO);
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The entry's type was given as NATIVE in upper case, so the Intent shows the type matched
        // regardless of case; its action is the entry's content and its package is the activity's
        // own.
        assertEquals(MenubarController.ACTION_ACCOUNT_INFO, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getPackage());
    }

    @Test
    public void otherEntryShowsDevelopingToast() throws Exception {
        set("webview", "", "gift");
        button.performClick();
        assertEquals(activity.getString(id("dena_store_cn_menubar_developmenting", "string")), ShadowToast.getTextOfLatestToast());
        // A webview entry shows the developing toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a native entry that no activity of the app answers
        shadowOf(activity.getApplication()).checkActivities(true);
        set("native", "", "");
        button.performClick();
        // With checkActivities(true) an action that no activity resolves cannot be started, and
        // the button is expected to show a second toast instead of opening anything.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
