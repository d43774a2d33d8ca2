/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour.
 */
package com.sydelix.lcm.sdk.activation;

import android.util.Log;

public class LCMActivation {
    public interface ActivationCallback {
        void onDismiss(String code);
    }

    /** Read by tests. */
    public boolean defaultUIShown;

    public void showDefaultUI(ActivationCallback callback) {
        Log.i("LCMSDK", "activation showDefaultUI");
        defaultUIShown = true;
        callback.onDismiss(null);
    }
}
