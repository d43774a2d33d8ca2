/*
 * Checks StoreClassMap, which turns a store type, alone or followed by a role suffix, into a class
 * or method name that callers load by reflection. The LCM_A_CN entries must name classes that
 * load, with a static provider method and credential callbacks of the expected signatures. Keys
 * with no entry of their own fall back to the default store's entry with the same suffix, an
 * unknown bare type gives the default provider, and null gives null.
 */
package com.sydelix.lcm.store;

import static com.sydelix.lcm.store.StoreClassMap.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreClassMapTest {
    private final StoreClassMap map = new StoreClassMap();

    @Test
    public void storeRowsLoadThePlugIn() throws Exception {
        Class<?> provider = Class.forName(map.get("LCM_A_CN"));
        // invoke(null) works only on a static method, so this also checks that METHOD_GETINSTANCE
        // is static.
        assertNotNull(provider.getMethod(METHOD_GETINSTANCE).invoke(null));
        Class<?> callback = Class.forName(map.get("LCM_A_CN" + STORE_CREDENTIAL_CALLBACK));
        // getMethod throws NoSuchMethodException if the parameter types differ, which fails the
        // test: success takes (String, String) and error takes (int, String).
        callback.getMethod(map.get("LCM_A_CN" + STORE_CREDENTIAL_CALLBACK_SUCCESS), String.class, String.class);
        callback.getMethod(map.get("LCM_A_CN" + STORE_CREDENTIAL_CALLBACK_ERROR), int.class, String.class);
        assertEquals("com.sydelix.lcm.store.onestore.OnPurchase", map.get("LCM_A_KR" + PURCHASE_CALLBACK));
        assertEquals("com.sydelix.lcm.store.dena.OnQuitListener", map.get("LCM_A_KR" + STORE_QUIT_CALLBACK));
    }

    @Test
    public void missingRowsFallBackToDefaultStoreBySuffix() {
        // The key is absent from the map, yet get still returns a value, so the fallback happens
        // inside get and no extra entries are stored.
        assertFalse(map.containsKey("GOOGLE" + STORE_QUIT_CALLBACK));
        assertEquals("com.sydelix.lcm.store.alliance.OnQuitListener", map.get("GOOGLE" + STORE_QUIT_CALLBACK));
        assertEquals("onQuitComplete", map.get("ZHIFANDI" + STORE_QUIT_CALLBACK_ONQUIT));
        assertEquals("com.sydelix.lcm.store.alliance.OnStoreRecovery", map.get("FOO" + RECOVERY_CALLBACK));
        assertEquals("onError", map.get("FOO" + PURCHASE_CALLBACK_ERROR));
    }

    @Test
    public void unknownBareStoreTypeGetsDefaultProvider() {
        assertEquals("com.sydelix.lcm.store.alliance.DeNAAllianceStoreProvider", map.get("UNKNOWN"));
        assertNull(map.get(null));
    }
}
