/*
 * Builds a JSON credential that names the oneclick method and adds a device id. It hands the
 * credential as a string to AuthTask.loginAndCallback, which reports the outcome to the given
 * callback.
 */
package com.sydelix.lcm.store.dena.cn.auth.oneclick;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.AuthTask;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速登录：用识别本设备的凭证登录
 */
public class OneClickUtil {
    private static final String TAG = OneClickUtil.class.getSimpleName();

    /**
     * 快速登录的登录方式名称
     */
    public static final String LOGIN_NAME = "oneclick";

    private final Activity mActivity;

    private OneClickUtil(Activity activity) {
        mActivity = activity;
    }

    /**
     * 获取实例
     */
    public static OneClickUtil getInstance(Activity activity) {
        // Not cached: every call wraps the given activity in a new object.
        return new OneClickUtil(activity);
    }

    /**
     * 快速登录，结果回调到onGetCredential
     */
    public void authorization(OnGetCredential onGetCredential) {
        JSONObject credential = new JSONObject();
        try {
            credential.put("loginMethod", LOGIN_NAME);
            // 设备标识：ANDROID_ID和包名
            credential.put("deviceId", MD5.encode2Hex(DenaStoreCnUtil.getAndroidId(mActivity)
                    + DenaStoreCnUtil.getPackageName(mActivity)));
        } catch (JSONException e) {
            // The login still goes ahead with whatever fields were put before the failure.
            DenaStoreCnLog.e(TAG, "Error generating credential.", e);
        }
        AuthTask.getInstance(mActivity).loginAndCallback(LOGIN_NAME, credential.toString(), onGetCredential);
    }
}
