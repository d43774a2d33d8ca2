/*
 * Stores plugin strings in one private SharedPreferences file. The instance is bound to the
 * application context and rebuilt only when a different one is passed.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 商店插件保存在本地的设置
 */
public class DenaStoreCnPreferencesUtil {

    private static final String PREFERENCES_NAME = "dena_store_cn";

    private static DenaStoreCnPreferencesUtil mInstance;

    private final Context mContext;

    private final SharedPreferences mPreferences;

    private DenaStoreCnPreferencesUtil(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取实例
     */
    public static DenaStoreCnPreferencesUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new DenaStoreCnPreferencesUtil(appContext);
        }
        return mInstance;
    }

    /**
     * 保存字符串
     */
    public void setCommonString(String key, String value) {
        // apply() writes to disk in the background, but the new value is visible at once to reads
        // through the same SharedPreferences.
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * 读取字符串，没有时为null
     */
    public String getCommonString(String key) {
        // A missing key yields null, which DenaStoreCnProvider treats like an empty string.
        return mPreferences.getString(key, null);
    }
}
