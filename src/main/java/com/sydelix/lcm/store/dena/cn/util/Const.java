/*
 * Builds store URLs from the storeApiHost entry of the application's app info map, which is looked
 * up on every call; the menubar URL is that host plus /menubar/list.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.content.Context;

/**
 * 商店接口的地址，主机取自res/raw/appinfo的storeApiHost
 */
public class Const {

    public static String getApiHost(Context context) {
        return DenaStoreCnUtil.getAppInfoFromApplication(context).get("storeApiHost");
    }

    /**
     * 浮动菜单列表的接口
     */
    public static String getMenubarListApi(Context context) {
        return getApiHost(context) + "/menubar/list";
    }
}
