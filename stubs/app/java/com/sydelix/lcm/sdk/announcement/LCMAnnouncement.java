/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour.
 */
package com.sydelix.lcm.sdk.announcement;

import android.util.Log;

public class LCMAnnouncement {
    public interface AnnouncementCallback {
        void onDismiss();
    }

    private final boolean beforeLogin;
    private final int errorCode;
    /** Read by tests. */
    public boolean defaultUIShown;

    public LCMAnnouncement(boolean beforeLogin, int errorCode) {
        this.beforeLogin = beforeLogin;
        this.errorCode = errorCode;
    }

    public boolean isBeforeLoginAnnouncement() {
        return beforeLogin;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void showDefaultUI(AnnouncementCallback callback) {
        Log.i("LCMSDK", "announcement showDefaultUI " + errorCode);
        defaultUIShown = true;
        callback.onDismiss();
    }
}
