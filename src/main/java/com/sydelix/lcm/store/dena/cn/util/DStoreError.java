/*
 * Pairs an error type, whose fixed code getErrorCode returns, with a message taken from the Volley
 * error at construction. LoginMethodPickerDialog forwards both to OnGetCredential.onError.
 */
package com.sydelix.lcm.store.dena.cn.util;

import com.android.volley.VolleyError;

/**
 * 商店接口的错误：错误类型的错误码，以及网络错误的信息
 */
public class DStoreError {

    /**
     * 错误类型
     */
    public enum DErrorType {
        /** 登录失败 */
        AUTH_LOGIN_ERROR(1001),
        /** 获取登录参数失败 */
        AUTH_GET_INIT_PARAMS_ERROR(1002);

        private final int errorCode;

        DErrorType(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final DErrorType mErrorType;

    private final String mErrorMsg;

    public DStoreError(VolleyError error, DErrorType errorType) {
        mErrorType = errorType;
        // Only the message text is kept, not the VolleyError itself.
        mErrorMsg = DenaStoreCnUtil.getErrorMsgFromVolleyError(error);
    }

    public int getErrorCode() {
        return mErrorType.getErrorCode();
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    @Override
    public String toString() {
        // An enum's toString is the constant name, so this yields for example
        // AUTH_LOGIN_ERROR(1001): 500 followed by the response body.
        return mErrorType + "(" + getErrorCode() + "): " + mErrorMsg;
    }
}
