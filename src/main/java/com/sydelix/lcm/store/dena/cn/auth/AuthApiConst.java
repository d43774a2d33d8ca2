/*
 * Builds the account endpoint URLs by appending fixed paths to Const.getApiHost, which is read
 * afresh on every call; for a host value H the login URL is H followed by /auth/login.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import android.content.Context;

import com.sydelix.lcm.store.dena.cn.util.Const;

/**
 * 账号验证接口的地址
 */
public class AuthApiConst {

    /**
     * 登录
     */
    public static String getLoginApi(Context context) {
        return Const.getApiHost(context) + "/auth/login";
    }

    /**
     * 发送验证码
     */
    public static String getSendVerifyApi(Context context) {
        return Const.getApiHost(context) + "/auth/sendVerifyCode";
    }

    /**
     * 获取登录参数（可用的登录方式）
     */
    public static String getGetInitParamsApi(Context context) {
        return Const.getApiHost(context) + "/auth/initParams";
    }
}
