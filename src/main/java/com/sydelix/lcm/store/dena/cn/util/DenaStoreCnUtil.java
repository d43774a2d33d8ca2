package com.sydelix.lcm.store.dena.cn.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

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
            return String.valueOf(error.getMessage() != null ? error.getMessage() : error);
        }
        String body = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        return response.statusCode + " " + body;
    }
}
