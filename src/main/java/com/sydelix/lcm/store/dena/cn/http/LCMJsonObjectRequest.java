/*
 * Passes every argument unchanged to Volley's JsonObjectRequest. Requests send a JSON body, parse
 * the response into a JSONObject for the listener and route failures to the error listener;
 * VolleyManager.onRunHttp queues them.
 */
package com.sydelix.lcm.store.dena.cn.http;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * 提交和接收JSON的请求
 */
public class LCMJsonObjectRequest extends JsonObjectRequest {

    public LCMJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * 有jsonRequest时为POST，否则为GET
     */
    public LCMJsonObjectRequest(String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }
}
