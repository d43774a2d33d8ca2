/*
 * Process-wide static slot: it stays null until first set, and each setVerifyCode overwrites the
 * previous value.
 */
package com.sydelix.lcm.store.dena.cn.auth.mobile;

/**
 * 短信验证码：保存服务器最近发送的验证码
 */
public class SmsContent {

    private static String mVerifyCode;

    public static void setVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public static String getVerifyCode() {
        return mVerifyCode;
    }
}
