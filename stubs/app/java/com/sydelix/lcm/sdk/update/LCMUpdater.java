/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour.
 */
package com.sydelix.lcm.sdk.update;

import android.util.Log;

public class LCMUpdater {
    private final String targetAppVersion;
    /** Which of the two ways on was taken; read by tests. */
    public boolean defaultUIShown;
    public boolean continued;

    public LCMUpdater(String targetAppVersion) {
        this.targetAppVersion = targetAppVersion;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public void showDefaultUI() {
        Log.i("LCMSDK", "updater showDefaultUI " + targetAppVersion);
        defaultUIShown = true;
    }

    public void continueProcessing() {
        Log.i("LCMSDK", "updater continueProcessing");
        continued = true;
    }
}
