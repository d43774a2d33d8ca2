/*
 * Shows one non-cancelable dialog with a button for each login method it knows. showDialog either
 * reuses the cached list or asks AuthTask.getInitParams, sorts the result by ascending priority
 * and caches it in mLoginList. show then dismisses any earlier dialog and builds a new one whose
 * callback wrapper closes the dialog on success before forwarding. Both the dialog and the list
 * are static, so setEnable and isShown act on whichever dialog mDialog currently holds.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.auth.DLoginMethodBean;
import com.sydelix.lcm.store.dena.cn.auth.oneclick.OneClickUtil;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 登录方式选择框：按优先级列出服务器给出的登录方式，取得凭证后关闭
 */
public class LoginMethodPickerDialog extends Dialog {
    private static final String TAG = LoginMethodPickerDialog.class.getSimpleName();

    /**
     * 当前显示的选择框
     */
    private static LoginMethodPickerDialog mDialog;

    /**
     * 上次从服务器取得的登录方式
     */
    private static List<DLoginMethodBean> mLoginList;

    private final List<LoginButton> mButtons = new ArrayList<LoginButton>();

    /**
     * Reads mLoginList, so a dialog may only be built after showDialog has stored a list; every
     * path into show ensures this.
     */
    private LoginMethodPickerDialog(Activity activity, OnGetCredential onGetCredential) {
        super(activity);
        LCMResource R = LCMResource.getInstance(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.getLayoutForId("dena_store_cn_auth_picker_layout"));
        // With cancel off, the back key cannot close the dialog; it closes on a successful login
        // or when show replaces it.
        setCancelable(false);

        ViewGroup loginLayout = (ViewGroup) findViewById(R.getId("dena_store_cn_login_layout"));
        // Buttons are added in sorted list order. Names without a button class are skipped, so the
        // layout can end up empty.
        for (DLoginMethodBean bean : mLoginList) {
            LoginButton button = createButton(activity, bean.getLoginName(), onGetCredential);
            if (button != null) {
                mButtons.add(button);
                loginLayout.addView(button);
            }
        }
    }

    /**
     * 有按钮类的登录方式才显示
     */
    private static LoginButton createButton(Activity activity, String loginName, OnGetCredential onGetCredential) {
        // Only the oneclick method has a button class; any other name returns null and is logged.
        if (OneClickUtil.LOGIN_NAME.equals(loginName)) {
            return new OneClickButton(activity, onGetCredential);
        }
        DenaStoreCnLog.d(TAG, "No button for login method " + loginName);
        return null;
    }

    /**
     * 显示选择框
     *
     * @param loadLoginList true：从服务器获取登录方式；false：使用上次获取的登录方式（还没有时仍从服务器获取）
     */
    public static void showDialog(final Activity activity, final OnGetCredential onGetCredential, boolean loadLoginList) {
        // A false flag reuses the cache only when one exists, so the first call always fetches.
        if (!loadLoginList && mLoginList != null) {
            show(activity, onGetCredential);
            return;
        }
        AuthTask.getInstance(activity).getInitParams(activity, new AuthTask.OnGetInitParamsListener() {
            @Override
            public void onSuccess(List<DLoginMethodBean> tList) {
                Collections.sort(tList, new Comparator<DLoginMethodBean>() {
                    @Override
                    public int compare(DLoginMethodBean lhs, DLoginMethodBean rhs) {
                        // Ascending order: priorities 3, 1, 2 sort to 1, 2, 3, and the lowest
                        // number is laid out first.
                        return lhs.getPriority() - rhs.getPriority();
                    }
                });
                mLoginList = tList;
                show(activity, onGetCredential);
            }

            @Override
            public void onError(DStoreError dStoreError) {
                DenaStoreCnLog.e(TAG, "Get login methods error. dStoreError=" + dStoreError);
                // No dialog appears on this path; the DStoreError code and message go straight to
                // the caller.
                onGetCredential.onError(dStoreError.getErrorCode(), dStoreError.getErrorMsg());
            }
        });
    }

    private static void show(Activity activity, final OnGetCredential onGetCredential) {
        // Keeps at most one picker on screen: the old one is dismissed before mDialog is replaced.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // 取得凭证后关闭选择框
        mDialog = new LoginMethodPickerDialog(activity, new OnGetCredential() {
            @Override
            public void onGetToken(String extension, String credential) {
                // mDialog is checked because a later show or an earlier success may already have
                // replaced or cleared it.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                onGetCredential.onGetToken(extension, credential);
            }

            @Override
            public void onError(int code, String msg) {
                // Errors leave the dialog open so the user can pick a method again.
                onGetCredential.onError(code, msg);
            }
        });
        mDialog.show();
    }

    /**
     * 启用或停用各个登录按钮
     */
    public static void setEnable(boolean enable) {
        if (mDialog != null) {
            for (LoginButton button : mDialog.mButtons) {
                button.setEnabled(enable);
            }
        }
    }

    /**
     * 选择框是否正在显示
     */
    public static boolean isShown() {
        return mDialog != null && mDialog.isShowing();
    }
}
