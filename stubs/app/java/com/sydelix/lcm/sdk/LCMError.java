/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour.
 */
package com.sydelix.lcm.sdk;

public class LCMError {
    public enum ErrorType {
        INIT_ERROR(1000),
        AUTH_STORE_ACCOUNT_ERROR(2000),
        AUTH_STORE_CREDENTIAL_ERROR(2001),
        AUTH_SESSION_OCCUPIED(2002),
        BANK_PURCHASE_ERROR(3000),
        ANNOUNCEMENT_NONE(4000),
        ANNOUNCEMENT_ERROR(4001);

        private final int errorCode;

        ErrorType(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final ErrorType errorType;
    private final int errorCode;
    private final String errorMsg;

    public LCMError(ErrorType errorType, int errorCode, String errorMsg) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public LCMError(ErrorType errorType, String errorMsg) {
        this(errorType, errorType.getErrorCode(), errorMsg);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return errorType + "(" + errorCode + "): " + errorMsg;
    }
}
