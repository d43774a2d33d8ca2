/*
 * Resolves resource ids at run time from their names, using Resources.getIdentifier in the
 * application's own package. The instance is bound to the application context. An unknown name
 * yields id 0: getDrawable turns that into null, getDimensionPixelSize and getString pass 0 on to
 * Resources, which throws Resources.NotFoundException, and getLayoutForId and getId return 0 to
 * the caller.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 按名称在应用的包中查找资源
 */
public class LCMResource {

    private static LCMResource mInstance;

    private final Context mContext;

    private final Resources mResources;

    private LCMResource(Context context) {
        mContext = context;
        mResources = context.getResources();
    }

    /**
     * 获取实例
     */
    public static LCMResource getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new LCMResource(appContext);
        }
        return mInstance;
    }

    private int getIdentifier(String name, String type) {
        // Names are looked up only in the package of the held application context.
        return mResources.getIdentifier(name, type, mContext.getPackageName());
    }

    public int getLayoutForId(String name) {
        return getIdentifier(name, "layout");
    }

    public int getId(String name) {
        return getIdentifier(name, "id");
    }

    public int getDimenId(String name) {
        return getIdentifier(name, "dimen");
    }

    public int getDimensionPixelSize(String name) {
        return mResources.getDimensionPixelSize(getDimenId(name));
    }

    public String getString(String name) {
        return mResources.getString(getIdentifier(name, "string"));
    }

    /**
     * 没有该名称的图片时返回null
     */
    public Drawable getDrawable(String name) {
        int id = getIdentifier(name, "drawable");
        return id == 0 ? null : mResources.getDrawable(id);
    }
}
