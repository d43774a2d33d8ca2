/*
 * Tests AuthTask's server calls against StoreServer: the login body, error reports for a refused
 * SSO token, sending an SMS verification code with its resend timer, and fetching the init params.
 * Every listener adds what it receives to results, and awaitResults waits until the list holds
 * enough entries.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import static com.sydelix.lcm.store.dena.cn.StoreTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;

import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.mobile.SmsContent;
import com.sydelix.lcm.store.dena.cn.util.DStoreError;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnTimerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTaskTest {
    private final List<Object> results = new ArrayList<>();
    private StoreServer server;
    private Activity activity;
    private AuthTask task;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        task = AuthTask.getInstance(activity);
        // The verification code is static, so it is cleared so that the SMS test waits for this
        // test's code.
        SmsContent.setVerifyCode(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OnGetCredential credentialCallback() {
        return new OnGetCredential() {
            public void onGetToken(String extension, String credential) { results.add(credential); }
            public void onError(int code, String msg) { results.add(code + " " + msg); }
        };
    }

    private void awaitResults(int n) throws Exception {
        await(() -> results.size() >= n);
    }

    @Test
    public void loginPostsCredentialAndCapabilities() throws Exception {
        // Sets ANDROID_ID so the capability sent with the login can be checked against it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        task.login("{\"k\":1}", task.genCapabilities(), new AuthTask.OnLoginListener() {
            public void onSuccess(JSONObject response) { results.add(response); }
            public void onError(DStoreError dStoreError) { results.add(dStoreError); }
        });
        awaitResults(1);
        // The raw JSON body of the last login request the server received.
        JSONObject body = new JSONObject(server.lastLoginBody());
        assertEquals("{\"k\":1}", body.getString("credential"));
        JSONObject capability = body.getJSONObject("capability");
        assertEquals("a1b2c3", capability.getString("androidId"));
        assertEquals(activity.getPackageName(), capability.getString("bundleId"));
        assertEquals(16, capability.getInt("deviceId"));
        assertEquals("1.0.0", capability.getString("sdkVersion"));
        assertEquals(3, ((JSONObject) results.get(0)).getString("accessToken").split("\\.").length);
    }

    @Test
    public void refusedLoginReportsErrors() throws Exception {
        // With "sso", a refused token reports 503 with a fixed message and shows the login-failed
        // toast.
        task.loginAndCallbackToLSDK("sso", "not-issued", credentialCallback());
        awaitResults(1);
        assertEquals("503 SSO Login failed, do common login", results.get(0));
        assertEquals(string("dena_store_cn_auth_picker_error_message_login_failed"), ShadowToast.getTextOfLatestToast());
        // With "oneclick", both calls pass on the server's 401 "unknown sso token":
        // loginAndCallbackToLSDK under 503, and loginAndCallback under AUTH_LOGIN_ERROR's code.
        task.loginAndCallbackToLSDK("oneclick", "not-issued", credentialCallback());
        task.loginAndCallback("oneclick", "not-issued", credentialCallback());
        awaitResults(3);
        assertTrue((String) results.get(1), ((String) results.get(1)).matches("503 401 .*unknown sso token.*"));
        int code = DStoreError.DErrorType.AUTH_LOGIN_ERROR.getErrorCode();
        assertTrue((String) results.get(2), ((String) results.get(2)).matches(code + " 401 .*unknown sso token.*"));
    }

    @Test
    public void sendVerificationCodeStoresCodeThenRefusesResendWithinInterval() throws Exception {
        // A 60-second timer; onTick's first value must be 60, and onFinish marks that the send was
        // refused or failed.
        DenaStoreCnTimerManager timer = new DenaStoreCnTimerManager(60, new DenaStoreCnTimerManager.OnTimerListener() {
            public void onTick(int remainSeconds) { results.add(remainSeconds); }
            public void onFinish() { results.add("finish"); }
        });
        task.sendVerificationCode(timer, activity, "13800001111", 86);
        await(() -> SmsContent.getVerifyCode() != null);
        assertTrue(SmsContent.getVerifyCode().matches("\\d{6}"));
        assertEquals(60, results.get(0));
        assertFalse(results.contains("finish"));

        // A second send with the same timer while the interval runs finishes the timer and shows
        // the interval toast.
        task.sendVerificationCode(timer, activity, "13800001111", 86);
        await(() -> results.contains("finish"));
        assertEquals(string("dena_store_cn_auth_mobile_error_interval_not_reached"), ShadowToast.getTextOfLatestToast());

        results.clear();
        // An invalid number finishes the timer and shows the send-error toast.
        task.sendVerificationCode(timer, activity, "not-a-phone", 86);
        await(() -> results.contains("finish"));
        assertEquals(string("dena_store_cn_auth_mobile_error_send_verification_error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getInitParamsListsLoginMethodsOrReportsError() throws Exception {
        AuthTask.OnGetInitParamsListener listener = new AuthTask.OnGetInitParamsListener() {
            public void onSuccess(List<DLoginMethodBean> tList) { results.add(tList); }
            public void onError(DStoreError dStoreError) { results.add(dStoreError.getErrorCode()); }
        };
        task.getInitParams(activity, listener);
        awaitResults(1);
        // The expected string fixes both the order (mobile, oneclick, wechat; not priority order,
        // which is 2, 1, 3) and the toString format.
        assertEquals("[DLoginMethodBean{loginName=mobile, priority=2}, DLoginMethodBean{loginName=oneclick, priority=1}, "
                + "DLoginMethodBean{loginName=wechat, priority=3}]", results.get(0).toString());
        // With the server stopped the request fails, and the listener gets
        // AUTH_GET_INIT_PARAMS_ERROR's code.
        server.stop();
        task.getInitParams(activity, listener);
        awaitResults(2);
        assertEquals(DStoreError.DErrorType.AUTH_GET_INIT_PARAMS_ERROR.getErrorCode(), results.get(1));
    }
}
