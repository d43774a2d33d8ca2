/*
 * Holds a lookup table that turns a store type, optionally followed by a callback suffix, into a
 * class name or method name string. The constructor records the suffixes in keyList and fills the
 * map. Each store gets one provider entry, plus entries keyed by store type joined with each
 * suffix constant. get redirects any missing or empty lookup to the same suffix under
 * DEFAULT_STORE_TYPE, or to the default provider when no suffix matches, so a store may omit
 * entries it shares with the default. Values are plain strings; nothing here loads or checks the
 * named classes.
 */
package com.sydelix.lcm.store;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreClassMap extends HashMap<String, String> {

    /**
     * Serves both as the key of the fallback provider entry and as the prefix of the fallback
     * callback entries that get substitutes.
     */
    public final static String DEFAULT_STORE_TYPE = "DEFAULT_STORE_TYPE";

    /**
     * Unlike the constants below, this one is not added to keyList, so get never treats it as a
     * fallback suffix.
     */
    public final static String METHOD_GETINSTANCE = "getInstance";
    /**
     * The suffix constants from here on are appended to a store type to form keys; the ones ending
     * in CALLBACK or LISTENER map to a callback class name, and the SUCCESS, ERROR, LOGOUT and
     * ONQUIT ones map to a method name on that class.
     */
    public final static String STORE_CREDENTIAL_CALLBACK = "StoreCredentialCallback";
    public final static String STORE_CREDENTIAL_CALLBACK_SUCCESS = "StoreCredentialCallbackSuccess";
    public final static String STORE_CREDENTIAL_CALLBACK_ERROR = "StoreCredentialCallbackError";
    public final static String STORE_ACCOUNT_CALLBACK = "StoreAccountCallback";
    public final static String STORE_ACCOUNT_CALLBACK_SUCCESS = "StoreAccountCallbackSuccess";
    public final static String STORE_ACCOUNT_CALLBACK_ERROR = "StoreAccountCallbackError";
    public final static String RECOVERY_CALLBACK = "RecoveryCallback";
    public final static String RECOVERY_CALLBACK_SUCCESS = "RecoveryCallbackSuccess";
    public final static String RECOVERY_CALLBACK_ERROR = "RecoveryCallbackError";
    public final static String PURCHASE_CALLBACK = "PurchaseCallback";
    public final static String PURCHASE_CALLBACK_SUCCESS = "PurchaseCallbackSuccess";
    public final static String PURCHASE_CALLBACK_ERROR = "PurchaseCallbackError";
    public final static String STRORE_LOGOUT_CALLBACK = "OnLogoutListener";
    public final static String STRORE_LOGOUT_CALLBACK_LOGOUT = "onLogout";
    /**
     * This suffix is itself a full class name, so quit keys read like
     * "LCM_A_TWcom.sydelix.lcm.store.dena.OnQuitListener"; it still works as a suffix because get
     * only checks endsWith.
     */
    public final static String STORE_QUIT_CALLBACK = "com.sydelix.lcm.store.dena.OnQuitListener";
    public final static String STORE_QUIT_CALLBACK_ONQUIT = "onQuitComplete";

    /**
     * Suffixes that get tests, in order, against a failed key; the first one the key ends with
     * wins. No current entry ends with another, so order does not change results now, but a new
     * suffix that ends with an existing one must be listed before it.
     */
    private List<String> keyList = null;

    public StoreClassMap() {
        // keyList is filled before any put, so every suffix is in place once the constructor
        // returns.
        keyList = new ArrayList<>();
        keyList.add(STORE_CREDENTIAL_CALLBACK);
        keyList.add(STORE_CREDENTIAL_CALLBACK_SUCCESS);
        keyList.add(STORE_CREDENTIAL_CALLBACK_ERROR);
        keyList.add(STORE_ACCOUNT_CALLBACK);
        keyList.add(STORE_ACCOUNT_CALLBACK_SUCCESS);
        keyList.add(STORE_ACCOUNT_CALLBACK_ERROR);
        keyList.add(PURCHASE_CALLBACK);
        keyList.add(PURCHASE_CALLBACK_SUCCESS);
        keyList.add(PURCHASE_CALLBACK_ERROR);
        keyList.add(STRORE_LOGOUT_CALLBACK);
        keyList.add(STRORE_LOGOUT_CALLBACK_LOGOUT);
        keyList.add(RECOVERY_CALLBACK);
        keyList.add(RECOVERY_CALLBACK_SUCCESS);
        keyList.add(RECOVERY_CALLBACK_ERROR);
        keyList.add(STORE_QUIT_CALLBACK);
        keyList.add(STORE_QUIT_CALLBACK_ONQUIT);

        // Each store block maps the bare store type to a provider class name, and store type plus
        // suffix to a callback class or method name. GOOGLE has no quit entries, so get("GOOGLE" +
        // STORE_QUIT_CALLBACK) falls back to "com.sydelix.lcm.store.alliance.OnQuitListener".
        put("GOOGLE", "com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider");
        put("GOOGLE" + STORE_CREDENTIAL_CALLBACK, "com.sydelix.lcm.store.googleplay.OnGetCredential");
        put("GOOGLE" + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put("GOOGLE" + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put("GOOGLE" + STORE_ACCOUNT_CALLBACK, "com.sydelix.lcm.store.googleplay.OnGetStoreAccount");
        put("GOOGLE" + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put("GOOGLE" + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put("GOOGLE" + PURCHASE_CALLBACK, "com.sydelix.lcm.store.googleplay.OnPurchase");
        put("GOOGLE" + PURCHASE_CALLBACK_SUCCESS, "onSuccess");
        put("GOOGLE" + PURCHASE_CALLBACK_ERROR, "onError");
        put("GOOGLE" + RECOVERY_CALLBACK, "com.sydelix.lcm.store.googleplay.OnStoreRecovery");
        put("GOOGLE" + RECOVERY_CALLBACK_SUCCESS, "onFinish");
        put("GOOGLE" + RECOVERY_CALLBACK_ERROR, "onError");
        put("GOOGLE" + STRORE_LOGOUT_CALLBACK, "com.sydelix.lcm.store.googleplay.OnLogoutListener");
        put("GOOGLE" + STRORE_LOGOUT_CALLBACK_LOGOUT, "onLogout");


        put("LCM_A_TW", "com.sydelix.lcm.store.dena.DenaStoreProvider");
        put("LCM_A_TW" + STORE_CREDENTIAL_CALLBACK, "com.sydelix.lcm.store.dena.OnGetCredential");
        put("LCM_A_TW" + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put("LCM_A_TW" + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put("LCM_A_TW" + STORE_ACCOUNT_CALLBACK, "com.sydelix.lcm.store.dena.OnGetStoreAccount");
        put("LCM_A_TW" + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put("LCM_A_TW" + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put("LCM_A_TW" + PURCHASE_CALLBACK, "com.sydelix.lcm.store.dena.OnPurchase");
        put("LCM_A_TW" + PURCHASE_CALLBACK_SUCCESS, "onSuccess");
        put("LCM_A_TW" + PURCHASE_CALLBACK_ERROR, "onError");
        put("LCM_A_TW" + RECOVERY_CALLBACK, "com.sydelix.lcm.store.dena.OnStoreRecovery");
        put("LCM_A_TW" + RECOVERY_CALLBACK_SUCCESS, "onFinish");
        put("LCM_A_TW" + RECOVERY_CALLBACK_ERROR, "onError");
        put("LCM_A_TW" + STRORE_LOGOUT_CALLBACK, "com.sydelix.lcm.store.dena.OnLogoutListener");
        put("LCM_A_TW" + STRORE_LOGOUT_CALLBACK_LOGOUT, "onLogout");
        put("LCM_A_TW" + STORE_QUIT_CALLBACK, "com.sydelix.lcm.store.dena.OnQuitListener");
        put("LCM_A_TW" + STORE_QUIT_CALLBACK_ONQUIT, "onQuitComplete");

        put("LCM_A_KR", "com.sydelix.lcm.store.onestore.OneStoreProvider");
        put("LCM_A_KR" + STORE_CREDENTIAL_CALLBACK, "com.sydelix.lcm.store.onestore.OnGetCredential");
        put("LCM_A_KR" + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put("LCM_A_KR" + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put("LCM_A_KR" + STORE_ACCOUNT_CALLBACK, "com.sydelix.lcm.store.onestore.OnGetStoreAccount");
        put("LCM_A_KR" + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put("LCM_A_KR" + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put("LCM_A_KR" + PURCHASE_CALLBACK, "com.sydelix.lcm.store.onestore.OnPurchase");
        put("LCM_A_KR" + PURCHASE_CALLBACK_SUCCESS, "onSuccess");
        put("LCM_A_KR" + PURCHASE_CALLBACK_ERROR, "onError");
        put("LCM_A_KR" + RECOVERY_CALLBACK, "com.sydelix.lcm.store.onestore.OnStoreRecovery");
        put("LCM_A_KR" + RECOVERY_CALLBACK_SUCCESS, "onFinish");
        put("LCM_A_KR" + RECOVERY_CALLBACK_ERROR, "onError");
        put("LCM_A_KR" + STRORE_LOGOUT_CALLBACK, "com.sydelix.lcm.store.onestore.OnLogoutListener");
        put("LCM_A_KR" + STRORE_LOGOUT_CALLBACK_LOGOUT, "onLogout");
        // The quit entries of this block and of the LCM_A_CN block name the class in the dena
        // package rather than one in their own package.
        put("LCM_A_KR" + STORE_QUIT_CALLBACK, "com.sydelix.lcm.store.dena.OnQuitListener");
        put("LCM_A_KR" + STORE_QUIT_CALLBACK_ONQUIT, "onQuitComplete");

        put("LCM_A_CN", "com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider");
        put("LCM_A_CN" + STORE_CREDENTIAL_CALLBACK, "com.sydelix.lcm.store.dena.cn.OnGetCredential");
        put("LCM_A_CN" + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put("LCM_A_CN" + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put("LCM_A_CN" + STORE_ACCOUNT_CALLBACK, "com.sydelix.lcm.store.dena.cn.OnGetStoreAccount");
        put("LCM_A_CN" + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put("LCM_A_CN" + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put("LCM_A_CN" + PURCHASE_CALLBACK, "com.sydelix.lcm.store.dena.cn.OnPurchase");
        put("LCM_A_CN" + PURCHASE_CALLBACK_SUCCESS, "onSuccess");
        put("LCM_A_CN" + PURCHASE_CALLBACK_ERROR, "onError");
        put("LCM_A_CN" + STRORE_LOGOUT_CALLBACK, "com.sydelix.lcm.store.dena.cn.OnLogoutListener");
        put("LCM_A_CN" + STRORE_LOGOUT_CALLBACK_LOGOUT, "onLogout");
        put("LCM_A_CN" + RECOVERY_CALLBACK, "com.sydelix.lcm.store.dena.cn.OnStoreRecovery");
        put("LCM_A_CN" + RECOVERY_CALLBACK_SUCCESS, "onFinish");
        put("LCM_A_CN" + RECOVERY_CALLBACK_ERROR, "onError");
        put("LCM_A_CN" + STORE_QUIT_CALLBACK, "com.sydelix.lcm.store.dena.OnQuitListener");
        put("LCM_A_CN" + STORE_QUIT_CALLBACK_ONQUIT, "onQuitComplete");

        // Like GOOGLE, ZHIFANDI defines no quit entries and relies on the default-store fallback
        // for them.
        put("ZHIFANDI", "com.sydelix.lcm.store.gfi.GfiStoreProvider");
        put("ZHIFANDI" + STORE_CREDENTIAL_CALLBACK, "com.sydelix.lcm.store.gfi.OnGetCredential");
        put("ZHIFANDI" + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put("ZHIFANDI" + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put("ZHIFANDI" + STORE_ACCOUNT_CALLBACK, "com.sydelix.lcm.store.gfi.OnGetStoreAccount");
        put("ZHIFANDI" + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put("ZHIFANDI" + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put("ZHIFANDI" + PURCHASE_CALLBACK, "com.sydelix.lcm.store.gfi.OnPurchase");
        put("ZHIFANDI" + PURCHASE_CALLBACK_SUCCESS, "onSuccess");
        put("ZHIFANDI" + PURCHASE_CALLBACK_ERROR, "onError");
        put("ZHIFANDI" + RECOVERY_CALLBACK, "com.sydelix.lcm.store.gfi.OnStoreRecovery");
        put("ZHIFANDI" + RECOVERY_CALLBACK_SUCCESS, "onFinish");
        put("ZHIFANDI" + RECOVERY_CALLBACK_ERROR, "onError");
        put("ZHIFANDI" + STRORE_LOGOUT_CALLBACK, "com.sydelix.lcm.store.gfi.OnLogoutListener");
        put("ZHIFANDI" + STRORE_LOGOUT_CALLBACK_LOGOUT, "onLogout");

        // The default block defines all sixteen suffixes in keyList, so any fallback lookup that
        // matches a suffix finds a value here unless the entry is later removed or emptied.
        put(DEFAULT_STORE_TYPE, "com.sydelix.lcm.store.alliance.DeNAAllianceStoreProvider");
        put(DEFAULT_STORE_TYPE + STORE_CREDENTIAL_CALLBACK, "com.sydelix.lcm.store.alliance.OnGetCredential");
        put(DEFAULT_STORE_TYPE + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put(DEFAULT_STORE_TYPE + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put(DEFAULT_STORE_TYPE + STORE_ACCOUNT_CALLBACK, "com.sydelix.lcm.store.alliance.OnGetStoreAccount");
        put(DEFAULT_STORE_TYPE + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put(DEFAULT_STORE_TYPE + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put(DEFAULT_STORE_TYPE + PURCHASE_CALLBACK, "com.sydelix.lcm.store.alliance.OnPurchase");
        put(DEFAULT_STORE_TYPE + PURCHASE_CALLBACK_SUCCESS, "onSuccess");
        put(DEFAULT_STORE_TYPE + PURCHASE_CALLBACK_ERROR, "onError");
        put(DEFAULT_STORE_TYPE + RECOVERY_CALLBACK, "com.sydelix.lcm.store.alliance.OnStoreRecovery");
        put(DEFAULT_STORE_TYPE + RECOVERY_CALLBACK_SUCCESS, "onFinish");
        put(DEFAULT_STORE_TYPE + RECOVERY_CALLBACK_ERROR, "onError");
        put(DEFAULT_STORE_TYPE + STRORE_LOGOUT_CALLBACK, "com.sydelix.lcm.store.alliance.OnLogoutListener");
        put(DEFAULT_STORE_TYPE + STRORE_LOGOUT_CALLBACK_LOGOUT, "onLogout");
        put(DEFAULT_STORE_TYPE + STORE_QUIT_CALLBACK, "com.sydelix.lcm.store.alliance.OnQuitListener");
        put(DEFAULT_STORE_TYPE + STORE_QUIT_CALLBACK_ONQUIT, "onQuitComplete");
    }

    /**
     * Only get is overridden; containsKey and iteration still see the raw entries, without any
     * fallback.
     */
    @Override
    public String get(Object key) {
        // A key mapped to an empty string is treated like an absent key, since the check below
        // uses TextUtils.isEmpty rather than containsKey.
        String str = super.get(key);
        // Unknown store entries fall back to the matching default-store entry
        if (TextUtils.isEmpty(str) && key instanceof String && key != null && keyList != null && !keyList.isEmpty()) {
            String requestKey = null;
            // Matching is a case-sensitive endsWith on the whole key, so the store prefix is
            // ignored: "FOO" + PURCHASE_CALLBACK_ERROR becomes DEFAULT_STORE_TYPE +
            // PURCHASE_CALLBACK_ERROR and returns "onError".
            for (String k : keyList) {
                if (!TextUtils.isEmpty(k)) {
                    if (((String) key).endsWith(k)) {
                        requestKey = DEFAULT_STORE_TYPE + k;
                        break;
                    }
                }
            }
            // A key with no known suffix, such as an unknown bare store type "FOO", resolves to
            // the default provider class name.
            if (requestKey == null) {
                requestKey = DEFAULT_STORE_TYPE;
            }
            // The fallback result is returned without a second fallback, so it is null if the
            // default entry is missing.
            return super.get(requestKey);
        }
        // Reached when the direct lookup found a non-empty value or the key is not a String.
        return str;
    }
}
