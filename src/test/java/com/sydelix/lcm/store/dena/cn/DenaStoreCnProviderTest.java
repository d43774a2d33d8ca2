/*
 * Runs the CN store login end to end under Robolectric against StoreServer. A game login opens the
 * picker with a single one-click button, and clicking it stores an SSO token, sets an access
 * token, sends LCMLoginComplete and adds a MenubarView to the window manager. A second login then
 * uses the stored SSO token, opens no dialog and sends the same message. A stored token that the
 * server refuses brings back the picker with a failure toast and sends nothing to the game.
 */
package com.sydelix.lcm.store.dena.cn;

import static com.sydelix.lcm.store.dena.cn.StoreTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sydelix.h10000002.denacn.UnityPlayerNativeActivity;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarController;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarView;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnPreferencesUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Base64;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DenaStoreCnProviderTest {
    private StoreServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // MenubarController keeps these in static fields, so they are cleared before each test, as
        // if no menubar had ever been added.
        for (String name : new String[]{"mWindowManager", "isAdded", "isAddMask"}) {
            Field f = MenubarController.class.getDeclaredField(name);
            f.setAccessible(true);
            // Booleans get false and the rest get null, because setting null on a primitive field
            // throws IllegalArgumentException.
            f.set(null, f.getType() == boolean.class ? false : null);
        }
        server = startServer();
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void quickLoginReachesGameThenSsoSignsInWithoutPicker() throws Exception {
        UnityPlayerNativeActivity.login();
        // Login runs in the background; await idles the main looper and polls for up to about 10
        // seconds.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(LoginMethodPickerDialog.isShown());
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(
                LCMResource.getInstance(activity).getId("dena_store_cn_login_layout"));
        // Exactly one button is shown, and it is the one-click login.
        assertEquals(1, buttons.getChildCount());
        assertTrue(buttons.getChildAt(0) instanceof OneClickButton);
        buttons.getChildAt(0).performClick();
        await(() -> !unityLogins().isEmpty());

        assertFalse(LoginMethodPickerDialog.isShown());
        assertNotNull(DenaStoreCnPreferencesUtil.getInstance(activity).getCommonString("sso_token_dena_store_cn"));
        // The static access token has three parts; the middle one is Base64 JSON carrying the
        // openId that the game message must repeat.
        String[] parts = DenaStoreCnProvider.mAccessToken.split("\\.");
        assertEquals(3, parts.length);
        String openId = new org.json.JSONObject(new String(Base64.getDecoder().decode(parts[1]))).getString("openId");
        String message = unityLogins().get(unityLogins().size() - 1);
        // The pattern requires a three-part token, a numeric userId as a string with store type
        // LCM_A_CN, and a p2 that contains DENA_A_CN and the same openId.
        assertTrue(message, message.matches("[^#]+\\.[^#]+\\.[^#]+#user#\\{\"userId\":\"\\d+\",\"storeType\":\"LCM_A_CN\"\\}"
                + "#decodedAccessToken#\"p1\":\\{.*\\},\"p2\":\\{.*DENA_A_CN.*" + openId + ".*\\}"));
        WindowManager wm = (WindowManager) activity.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream().anyMatch(v -> v instanceof MenubarView));

        // These counts are taken before the second login, to show that it opens no dialog and
        // sends an identical message.
        int dialogs = ShadowDialog.getShownDialogs().size();
        int logins = unityLogins().size();
        UnityPlayerNativeActivity.login();
        await(() -> unityLogins().size() > logins);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(message, unityLogins().get(unityLogins().size() - 1));
    }

    @Test
    public void refusedSsoTokenFallsBackToPicker() throws Exception {
        // "not-issued" is a token the server refuses, so the SSO attempt fails and the picker must
        // come back.
        DenaStoreCnPreferencesUtil.getInstance(activity).setCommonString("sso_token_dena_store_cn", "not-issued");
        UnityPlayerNativeActivity.login();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(LoginMethodPickerDialog.isShown());
        assertEquals(string("dena_store_cn_auth_picker_error_message_login_failed"), ShadowToast.getTextOfLatestToast());
        assertTrue(unityLogins().isEmpty());
    }
}
