/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.sydelix.lcm.sdk.LCMError;

import org.json.JSONObject;

public class Wallet {
    public interface WalletCallback {
        void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error);
    }

    private static int paid = 0;
    private static int free = 0;

    private final int paidBalance;
    private final int freeBalance;

    private Wallet() {
        paidBalance = paid;
        freeBalance = free;
    }

    public int getPaidBalance() {
        return paidBalance;
    }

    public int getFreeBalance() {
        return freeBalance;
    }

    public String getCurrency() {
        return "LCOIN";
    }

    public static void getCurrentBalance(Activity activity, WalletCallback callback) {
        callback.onComplete(new Wallet(), null, null, null);
    }

    /** Only a test's own call sets the balances. */
    public static void setBalances(int paidBalance, int freeBalance) {
        paid = paidBalance;
        free = freeBalance;
    }

    static Wallet credit(int value) {
        paid += value;
        return new Wallet();
    }
}
