/*
 * Static helpers shared by the plugin: a short toast, a readable message from a Volley error, the
 * app info map held by the LCMApplication, and device and network identifiers. The Wi-Fi and
 * telephony lookups return null when the system service is missing or a SecurityException is
 * thrown, so callers must handle null.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 商店插件的工具类
 */
public class DenaStoreCnUtil {

    /**
     * 显示短时间的提示
     */
    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 从网络错误中取出错误信息：有响应时为状态码和响应内容
     */
    public static String getErrorMsgFromVolleyError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            // Without a response, as when no connection was made, the error's message is used, or
            // the error's own string form when the message is null.
            return String.valueOf(error.getMessage() != null ? error.getMessage() : error);
        }
        // A response body is decoded as UTF-8: status 404 with body not found yields 404 not
        // found, and a missing body leaves just the status and a space.
        String body = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        return response.statusCode + " " + body;
    }

    /**
     * 应用信息（res/raw/appinfo）
     */
    public static Map<String, String> getAppInfoFromApplication(Context context) {
        // The application object must be an LCMApplication, otherwise the cast throws
        // ClassCastException.
        return ((LCMApplication) context.getApplicationContext()).loadAppInfo(context);
    }

    /**
     * 无线网络的IP地址，读不到时为null
     */
    public static String getIp(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info == null) {
            return null;
        }
        int ip = info.getIpAddress();
        // WifiInfo stores the address with its lowest byte first, so that byte becomes the first
        // dotted part. Masking each shifted value with 0xff keeps every part between 0 and 255,
        // even when the int is negative.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * 无线网卡的MAC地址，读不到时为null
     */
    public static String getMacAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getMacAddress();
    }

    private static WifiInfo getWifiInfo(Context context) {
        // The Wi-Fi service is looked up through the application context rather than the given
        // one.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return wifiManager == null ? null : wifiManager.getConnectionInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 设备的IMEI，没有权限时为null
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * SIM卡的IMSI，没有权限时为null
     */
    public static String getImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 设备的ANDROID_ID
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 应用的包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
