/*
 * Process-wide entry object for the store plugin, created lazily by getInstance. getCredential
 * first initialises MenubarController, then tries a silent login through AuthTask with the token
 * saved under SSO_TOKEN_KEY. A missing or empty token, or any error from that login, opens
 * LoginMethodPickerDialog instead, so the saved-token path never reaches the caller's onError.
 * onPause and onResume only forward to MenubarController.
 */
package com.sydelix.lcm.store.dena.cn;

import android.app.Activity;
import android.text.TextUtils;

import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarController;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnPreferencesUtil;

/**
 * 商店LCM_A_CN的插件入口，由LCM SDK通过StoreClassMap加载
 */
public class DenaStoreCnProvider {
    private static final String TAG = DenaStoreCnProvider.class.getSimpleName();

    /**
     * AuthTask保存sso token时用的键
     */
    private static final String SSO_TOKEN_KEY = "sso_token_dena_store_cn";

    /**
     * 商店的access token，登录成功后设置
     */
    public static String mAccessToken;

    /**
     * 是否打开了登录方式选择框，选择登录方式后为false
     */
    public static boolean launchLoginPicker;

    /**
     * Single shared instance; because getInstance is synchronized, two threads cannot create
     * separate ones.
     */
    private static DenaStoreCnProvider mInstance;

    private DenaStoreCnProvider() {
    }

    /**
     * 获取实例
     */
    public static synchronized DenaStoreCnProvider getInstance() {
        if (mInstance == null) {
            mInstance = new DenaStoreCnProvider();
        }
        return mInstance;
    }

    /**
     * 获取商店凭证：有保存的sso token时用它登录，没有或失败时显示登录方式选择框
     */
    public void getCredential(final Activity activity, final OnGetCredential onGetCredential) {
        DenaStoreCnLog.d(TAG, "getCredential");
        // addMenubar需要先初始化
        MenubarController.init(activity);

        // TextUtils.isEmpty treats both null, which is returned when nothing was saved, and an
        // empty string as having no token.
        String ssoToken = DenaStoreCnPreferencesUtil.getInstance(activity).getCommonString(SSO_TOKEN_KEY);
        if (TextUtils.isEmpty(ssoToken)) {
            showLoginPicker(activity, onGetCredential);
            return;
        }
        AuthTask.getInstance(activity).loginAndCallbackToLSDK("sso", ssoToken, new OnGetCredential() {
            @Override
            public void onGetToken(String extension, String credential) {
                onGetCredential.onGetToken(extension, credential);
            }

            @Override
            public void onError(int code, String msg) {
                // The failed login's code and message are dropped here; the user is shown the
                // picker, which reports to the same callback.
                showLoginPicker(activity, onGetCredential);
            }
        });
    }

    private void showLoginPicker(Activity activity, OnGetCredential onGetCredential) {
        launchLoginPicker = true;
        // Passing true makes the picker fetch login methods from the server every time rather than
        // reuse the cached list.
        LoginMethodPickerDialog.showDialog(activity, onGetCredential, true);
    }

    public void onPause(Activity activity) {
        MenubarController.onPause(activity);
    }

    public void onResume(Activity activity) {
        MenubarController.onResume(activity);
    }
}
