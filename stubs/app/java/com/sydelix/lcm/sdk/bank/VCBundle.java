/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;
import android.util.Log;

import com.sydelix.lcm.sdk.LCMError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VCBundle {
    public interface VCBundleCallback {
        void onComplete(List<VCBundle> bundles, LCMError error);
    }

    private static List<VCBundle> bundles = new ArrayList<VCBundle>();
    /** Purchases answer unpaid until a test's own call sets this. */
    private static boolean paying = false;
    private static int orders = 0;

    private final String sku;
    private final String itemName;
    private final String bundleDesc;
    private final String priceTier;
    private final int value;
    private final String displayPrice;
    private final double price;

    public VCBundle(String sku, String itemName, String bundleDesc, String priceTier, int value,
                    String displayPrice, double price) {
        this.sku = sku;
        this.itemName = itemName;
        this.bundleDesc = bundleDesc;
        this.priceTier = priceTier;
        this.value = value;
        this.displayPrice = displayPrice;
        this.price = price;
    }

    public static void setBundles(List<VCBundle> list) {
        bundles = new ArrayList<VCBundle>(list);
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public static void getAsList(Activity activity, VCBundleCallback callback) {
        callback.onComplete(new ArrayList<VCBundle>(bundles), null);
    }

    public void purchase(Activity activity, String memo, Wallet.WalletCallback callback) {
        Log.i("LCMSDK", "purchase " + sku + " " + memo);
        if (!paying) {
            callback.onComplete(null, null, memo, new LCMError(LCMError.ErrorType.BANK_PURCHASE_ERROR, "unpaid"));
            return;
        }
        JSONObject payInfo = new JSONObject();
        try {
            payInfo.put("orderId", "order-" + (++orders));
            payInfo.put("payType", "stand-in");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onComplete(Wallet.credit(value), payInfo, memo, null);
    }

    public String getSku() {
        return sku;
    }

    public String getItemName() {
        return itemName;
    }

    public String getBundleDesc() {
        return bundleDesc;
    }

    public String getPriceTier() {
        return priceTier;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public double getPrice() {
        return price;
    }
}
