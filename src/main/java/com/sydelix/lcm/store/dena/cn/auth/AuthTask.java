/*
 * Sends the login, verification-code and login-method requests to the D-Store server through the
 * shared Volley queue, and reports each outcome through a listener. A login starts in
 * loginAndCallbackToLSDK or loginAndCallback. These build device data with genCapabilities, post
 * it through login, and turn the response into the credential JSON for OnGetCredential. Before
 * that callback they store the access token in DenaStoreCnProvider and the SSO token in
 * preferences, and after it they add the menubar. All requests return at once and deliver their
 * results later through the listeners. Every getInstance call builds a new object bound to the
 * given activity.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.mobile.SmsContent;
import com.sydelix.lcm.store.dena.cn.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarController;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnPreferencesUtil;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnTimerManager;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;
import com.sydelix.lcm.store.dena.cn.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号验证时的任务提交类
 */
public class AuthTask {
    private static final String TAG = AuthTask.class.getSimpleName();

    /**
     * activity
     */
    private Activity mActivity;
    
    /**
     * 登录监听类
     */
    public interface OnLoginListener {
        /**
         * Receives the server's login response unchanged; login does not check it for tokens or
         * user data before passing it on.
         */
        void onSuccess(JSONObject response);
        void onError(DStoreError dStoreError);
    }

    /**
     * 获取登录参数监听类
     */
    public interface OnGetInitParamsListener {
        void onSuccess(List<DLoginMethodBean> tList);
        void onError(DStoreError dStoreError);
    }

    /**
     * 当前实例
     */
    private static AuthTask mInstance;

    /**
     * 国际化
     */
    private LCMResource R;

    /**
     * Read from the application once in the constructor; the sandbox and stage flags below are
     * parsed from its string values.
     */
    Map<String, String> appInfo;

    /**
     * 是否使用沙盒
     */
    private boolean mSandbox;

    /**
     * 是否使用测试环境
     */
    private boolean mStage;

    /**
     * 初始化
     */
    private AuthTask(Activity activity) {
        mActivity = activity;
        R = LCMResource.getInstance(mActivity);
        appInfo = DenaStoreCnUtil.getAppInfoFromApplication(activity);
        DenaStoreCnLog.d(TAG, "appInfo=" + appInfo);
        // Boolean.valueOf(String) gives true only for "true" in any letter case, so a missing key
        // (null) or any other text leaves the flag false.
        mSandbox = Boolean.valueOf(appInfo.get("sandbox"));
        mStage = Boolean.valueOf(appInfo.get("stage"));
    }

    /**
     * 获取实例
     */
    public static AuthTask getInstance(Activity activity) {
        // Nothing is cached: each call overwrites mInstance with a fresh object that reads
        // resources and app info from the activity passed in.
        mInstance = new AuthTask(activity);
        return mInstance;
    }

    /**
     * 登录的具体方法
     */
    public void login(String credential, JSONObject capability, OnLoginListener onLoginListener) {

        // Posts a body of the form {"credential": ..., "capability": {...}}. A success passes the
        // raw JSON to the listener, and a failure wraps the VolleyError as AUTH_LOGIN_ERROR.
        String api = AuthApiConst.getLoginApi(mActivity);
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("credential", credential);//api参数
        params.put("capability", capability);//提交登录所需参数的对象
        JSONObject json = new JSONObject(params);

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        DenaStoreCnLog.i(TAG, "D-Store login success.");
                        onLoginListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "D-Store login error", error);
                onLoginListener.onError(new DStoreError(error, DStoreError.DErrorType.AUTH_LOGIN_ERROR));
            }
        });

        // Only queues the request; this method returns before any listener runs.
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }

    /**
     * 将parameters放入json对象
     */
    public JSONObject genCapabilities() {
        // JSONObject.put with a null value removes the key, so uuid, idfa and advertisingId are
        // never present in the object sent to the server.
        JSONObject capability = new JSONObject();
        try {
            capability.put("sdkVersion", "1.0.0");
            capability.put("ip", DenaStoreCnUtil.getIp(mActivity));
            capability.put("uuid", null);
            capability.put("idfa", null);
            capability.put("imei", DenaStoreCnUtil.getImei(mActivity));
            capability.put("imsi", DenaStoreCnUtil.getImsi(mActivity));
            capability.put("mac", DenaStoreCnUtil.getMacAddress(mActivity));
            capability.put("androidId", DenaStoreCnUtil.getAndroidId(mActivity));
            capability.put("advertisingId", null);
            capability.put("bundleId", DenaStoreCnUtil.getPackageName(mActivity));
            capability.put("deviceId", 16);
        } catch (JSONException e) {
            DenaStoreCnLog.e(TAG, "Error generate capability.", e);
        }

        DenaStoreCnLog.d(TAG, "Generated capability: " + capability);
        return capability;
    }

    /**
     * 登录并且将结果回调到LCM，进行登录后的初始化
     */
    public void loginAndCallbackToLSDK(final String extensionFrom, String dSdkCredential, final OnGetCredential onGetCredential) {
        // Handles the whole login: it builds the capability, logs in, and on success stores the
        // tokens, reports the credential and adds the menubar. On any failure it shows a toast and
        // reports code 503.
        DenaStoreCnLog.d(TAG, "Invoke loginAndCallbackToLSDK()." + "\n" +
                "extensionFrom: " + extensionFrom);

        JSONObject capability = genCapabilities();
        AuthTask.getInstance(mActivity).login(dSdkCredential, capability, new OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {

                DenaStoreCnLog.d(TAG, "login success.");

                try {
                    // optString returns "" when a key is missing, so a response without tokens
                    // stores empty strings, not null.
                    String accessToken = response.optString("accessToken");
                    String ssoToken = response.optString("ssoToken");

                    JSONObject userInfo = response.optJSONObject("userInfo");

                    JSONObject extensionJson = new JSONObject();
                    extensionJson.put("from", extensionFrom);

                    // Both tokens are saved before onGetToken runs, so code reacting to the
                    // callback already finds them stored.
                    DenaStoreCnProvider.mAccessToken = accessToken;
                    DenaStoreCnPreferencesUtil.getInstance(mActivity).setCommonString("sso_token_dena_store_cn", ssoToken);

                    // Without userInfo the inner credential stays {}, and it is still passed on
                    // with the login method.
                    JSONObject credential = new JSONObject();
                    if (userInfo != null) {
                        credential.put("openId", userInfo.optString("openId"));
                        credential.put("mid", userInfo.optString("mid"));
                    }

                    JSONObject lSdkCredential = new JSONObject();
                    lSdkCredential.put("loginMethod", "DENA_A_CN");
                    lSdkCredential.put("credential", credential);

                    // If extensionFrom is "sso", for example, the caller gets {"from":"sso"} and
                    // {"loginMethod":"DENA_A_CN","credential":{"openId":"...","mid":"..."}}.
                    onGetCredential.onGetToken(extensionJson.toString(), lSdkCredential.toString());

                    // Runs only after onGetToken returns; when a put fails, the catch block skips
                    // it, so no menubar appears.
                    MenubarController.addMenubar(mActivity);
                } catch (JSONException e) {
                    String errorMsg = "Error generating json.";
                    DenaStoreCnLog.e(TAG, errorMsg, e);
                    DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_auth_picker_error_message_login_failed"));

                    // When extensionFrom is "sso", the exception text is replaced by a fixed
                    // message that tells the caller to fall back to the common login.
                    String msg = e.getMessage();
                    if ("sso".equals(extensionFrom)) {
                        // sso failed do common login
                        msg = "SSO Login failed, do common login";
                        DenaStoreCnLog.w(TAG, msg);
                    }
                    onGetCredential.onError(503, msg);
                }
            }

            @Override
            public void onError(DStoreError dStoreError) {

                DenaStoreCnLog.e(TAG, "login error. dStoreError=" + dStoreError);
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_auth_picker_error_message_login_failed"));

                // Network failures are reported with code 503 as well, whatever code the
                // DStoreError carries; only the message comes from the error, unless the SSO text
                // replaces it.
                String msg = dStoreError.getErrorMsg();
                if ("sso".equals(extensionFrom)) {
                    // sso failed do common login
                    msg = "SSO Login failed, do common login";
                    DenaStoreCnLog.w(TAG, msg);
                }
                onGetCredential.onError(503, msg);
            }
        });
    }

    /**
     * 回调结果到LCM
     */
    public void loginAndCallback(final String extensionFrom, String dSdkCredential, final OnGetCredential onGetCredential) {
        // Follows the same success path as loginAndCallbackToLSDK, but shows no toast and never
        // uses the SSO message. A network failure passes on the DStoreError's own code and message
        // instead of 503.
        DenaStoreCnLog.d(TAG, "Invoke loginAndCallbackToLSDK()." + "\n" +
                "extensionFrom: " + extensionFrom);

        JSONObject capability = genCapabilities();
        AuthTask.getInstance(mActivity).login(dSdkCredential, capability, new OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {

                DenaStoreCnLog.d(TAG, "login success.");

                try {
                    String accessToken = response.optString("accessToken");
                    String ssoToken = response.optString("ssoToken");

                    JSONObject userInfo = response.optJSONObject("userInfo");

                    JSONObject extensionJson = new JSONObject();
                    extensionJson.put("from", extensionFrom);

                    DenaStoreCnProvider.mAccessToken = accessToken;
                    DenaStoreCnPreferencesUtil.getInstance(mActivity).setCommonString("sso_token_dena_store_cn", ssoToken);

                    JSONObject credential = new JSONObject();
                    if (userInfo != null) {
                        credential.put("openId", userInfo.optString("openId"));
                        credential.put("mid", userInfo.optString("mid"));
                    }

                    JSONObject lSdkCredential = new JSONObject();
                    lSdkCredential.put("loginMethod", "DENA_A_CN");
                    lSdkCredential.put("credential", credential);

                    onGetCredential.onGetToken(extensionJson.toString(), lSdkCredential.toString());

                    MenubarController.addMenubar(mActivity);
                } catch (JSONException e) {
                    onGetCredential.onError(503, e.getMessage());
                }
            }

            @Override
            public void onError(DStoreError dStoreError) {
                onGetCredential.onError(dStoreError.getErrorCode(), dStoreError.getErrorMsg());
            }
        });
    }

    /**
     * 发送校验码
     */
    public void sendVerificationCode(final DenaStoreCnTimerManager timer, final Activity activity, final String phoneNum, final int areaId) {
        String api = AuthApiConst.getSendVerifyApi(mActivity);

        Map<String, Object> param = new HashMap<String, Object>();

        // The signature is the MD5 hex of the phone number followed by a fixed suffix. The body
        // carries it with the bundle id, phone and areaId.
        String sig = phoneNum + "SIG_SALT_PLACEHOLDER";

        param.put("bundleId", activity.getPackageName());
        param.put("phone", phoneNum);
        param.put("areaId", areaId);
        param.put("sig", MD5.encode2Hex(sig));

        JSONObject jo = new JSONObject(param);

        // The timer starts before the request is queued, so the resend countdown runs while the
        // request is pending. It is closed on status "2" or on a network error, which lets the
        // user retry at once.
        timer.startTimer();
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, jo,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        DenaStoreCnLog.i(TAG, "D-Store sendVerificationCode response success.");

                        // Any status other than "2" counts as sent, including "" when the key is
                        // missing. In that case the timer keeps running and verifyCode, possibly
                        // "", is stored in SmsContent.
                        if (response != null) {
                            String status = response.optString("status");
                            String verifyCode = response.optString("verifyCode");

                            // status "2": resend interval not reached yet
                            if ("2".equals(status)) {
                                timer.closeTimer();
                                DenaStoreCnLog.d(TAG, "Interval not reached");
                                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_auth_mobile_error_interval_not_reached"));
                            } else {
                                DenaStoreCnLog.d(TAG, "Send verify code success");
                                SmsContent.setVerifyCode(verifyCode);
                            }
                        }
                    }
                }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "D-Store sendVerificationCode error", error);
                DenaStoreCnUtil.showShortToast(mActivity, R.getString("dena_store_cn_auth_mobile_error_send_verification_error"));
                timer.closeTimer();
            }
        });

        VolleyManager.getInstance(activity).onRunHttp(request);
    }

    /**
     * 获取参数
     */
    public void getInitParams(Activity activity, final OnGetInitParamsListener onGetInitParamsListener) {
        // The endpoint comes from mActivity, but the package name in the query and the request
        // queue come from the activity argument.
        String api = AuthApiConst.getGetInitParamsApi(mActivity);
        api += "?bundleId=" + activity.getPackageName();

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.GET, api, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        DenaStoreCnLog.i(TAG, "D-Store getInitParams success. response=" + response);

                        // The listener always receives a list. It is empty when the response or
                        // its loginList array is missing or empty, so callers must handle the
                        // empty case rather than an error.
                        List<DLoginMethodBean> loginList = new ArrayList<DLoginMethodBean>();

                        if (response != null) {
                            JSONArray jsonArr = response.optJSONArray("loginList");

                            if (jsonArr != null && jsonArr.length() > 0) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject json = jsonArr.optJSONObject(i);

                                    // A missing loginName becomes "" and a missing priority
                                    // becomes 0. The list keeps the server's order, since nothing
                                    // here sorts by priority.
                                    DLoginMethodBean loginMethodBean = new DLoginMethodBean(json.optString("loginName"), json.optInt("priority"));
                                    DenaStoreCnLog.d(TAG, loginMethodBean.toString());

                                    loginList.add(loginMethodBean);
                                }
                            }
                        }

                        onGetInitParamsListener.onSuccess(loginList);
                    }
                }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                DenaStoreCnLog.e(TAG, "D-Store getInitParams error", error);
                // Only transport failures reach this path, each wrapped as
                // AUTH_GET_INIT_PARAMS_ERROR; a malformed success body still ends in onSuccess.
                onGetInitParamsListener.onError(new DStoreError(error, DStoreError.DErrorType.AUTH_GET_INIT_PARAMS_ERROR));
            }
        });

        VolleyManager.getInstance(activity).onRunHttp(request);
    }

}
