package com.sydelix.lcm.store.dena.cn;

/**
 * 获取商店凭证的回调，由LCM SDK传入
 */
public interface OnGetCredential {

    /**
     * 获取成功
     *
     * @param extension 附加信息（JSON）
     * @param credential 交给LCM的凭证（JSON）
     */
    void onGetToken(String extension, String credential);

    /**
     * 获取失败
     */
    void onError(int code, String msg);
}
