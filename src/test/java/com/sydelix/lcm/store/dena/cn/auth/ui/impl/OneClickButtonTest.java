/*
 * Checks how OneClickButton fails when the server cannot be reached. A click disables the button,
 * clears DenaStoreCnProvider.launchLoginPicker and shows a ProgressDialog. When the connection
 * fails, it enables the button again, hides the progress, shows a toast naming ConnectException
 * and shows the picker again. A second click after the picker is dismissed opens a new picker, and
 * the OnGetCredential callback is never called.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import static com.sydelix.lcm.store.dena.cn.StoreTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.ProgressDialog;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class OneClickButtonTest {
    private final List<String> results = new ArrayList<>();

    @Test
    public void failedQuickLoginReenablesAndReshowsPickerWithToast() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnGetCredential callback = new OnGetCredential() {
            public void onGetToken(String extension, String credential) { results.add("token"); }
            public void onError(int code, String msg) { results.add("error"); }
        };
        // Started only for the picker's setup and stopped right after, so the button's own request
        // cannot connect.
        StoreServer server = startServer();
        LoginMethodPickerDialog.showDialog(activity, callback, true);
        await(() -> ShadowDialog.getLatestDialog() != null);
        OneClickButton button = (OneClickButton) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(
                LCMResource.getInstance(activity).getId("dena_store_cn_login_layout"))).getChildAt(0);
        server.stop();

        // Set to true so the test can see the click clear it.
        DenaStoreCnProvider.launchLoginPicker = true;
        button.performClick();
        // The button stays disabled until the request fails, which keeps a second request from
        // starting meanwhile.
        assertFalse(button.isEnabled());
        assertFalse(DenaStoreCnProvider.launchLoginPicker);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(button.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertFalse(progress.isShowing());
        assertTrue(LoginMethodPickerDialog.isShown());

        // Cleared so the toast checked at the end must come from the second click.
        ShadowToast.reset();
        button.performClick();
        // The first shown dialog is the picker; dismissing it shows that the failure path opens a
        // new picker rather than reusing it.
        Dialog picker = ShadowDialog.getShownDialogs().get(0);
        picker.dismiss();
        await(LoginMethodPickerDialog::isShown);
        assertNotSame(picker, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowToast.getLatestToast());
        // Failures go only to toasts and the picker, never to the credential callback.
        assertTrue(results.isEmpty());
    }
}
