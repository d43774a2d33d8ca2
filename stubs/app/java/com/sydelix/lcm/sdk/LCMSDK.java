/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour. It loads the store plug-in as
 * StoreClassMap describes and signs a user in with the credential the plug-in hands back.
 */
package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.StoreAccount;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.StoreClassMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LCMSDK {
    private static final String TAG = "LCMSDK";

    public interface EventHandler {
        void onRemoteMessage(String message, String extras);
        void onQuitComplete(String extra);
        void onSessionError(LCMError error);
        void onSessionUpdate(String accessToken, User user);
        void onUpdate(LCMUpdater updater);
        void onAnnouncement(LCMAnnouncement announcement);
        void onActivation(LCMActivation activation);
        void onLogoutComplete(String extra);
        void onLoginComplete(String accessToken, User user);
        void onInitError(LCMError error);
    }

    public interface OnGetAllUserIdsComplete {
        void onComplete(List<IdBean> idBeanList, LCMError error);
    }

    private static Activity activity;
    private static EventHandler eventHandler;
    private static String storeType;
    private static Object provider;
    /** One user id per distinct store credential. */
    private static final Map<String, Long> userIds = new HashMap<String, Long>();

    public static void init(Activity activity, EventHandler handler) {
        Log.i(TAG, "init");
        LCMSDK.activity = activity;
        eventHandler = handler;
        provider = null;
        storeType = ((LCMApplication) activity.getApplication()).loadAppInfo(activity).get("storeType");
        try {
            Class<?> storeClass = Class.forName(new StoreClassMap().get(storeType));
            provider = storeClass.getMethod(StoreClassMap.METHOD_GETINSTANCE).invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            handler.onInitError(new LCMError(LCMError.ErrorType.INIT_ERROR, "store plug-in " + storeType + ": " + e));
        }
    }

    /** The handler the app gave init, for a test to deliver what the LCM service sends by itself. */
    public static EventHandler getEventHandler() {
        return eventHandler;
    }

    public static void login() {
        Log.i(TAG, "login");
        StoreClassMap map = new StoreClassMap();
        final String success = map.get(storeType + StoreClassMap.STORE_CREDENTIAL_CALLBACK_SUCCESS);
        final String error = map.get(storeType + StoreClassMap.STORE_CREDENTIAL_CALLBACK_ERROR);
        try {
            Class<?> callbackType = Class.forName(map.get(storeType + StoreClassMap.STORE_CREDENTIAL_CALLBACK));
            Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                    (proxy, method, args) -> {
                        if (method.getName().equals(success)) {
                            signIn((String) args[1]);
                        } else if (method.getName().equals(error)) {
                            eventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR,
                                    (Integer) args[0], (String) args[1]));
                        } else if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        } else if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        } else if (method.getName().equals("toString")) {
                            return "LCMSDK credential callback";
                        }
                        return null;
                    });
            provider.getClass().getMethod("getCredential", Activity.class, callbackType)
                    .invoke(provider, activity, callback);
        } catch (ReflectiveOperationException | RuntimeException e) {
            eventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR, e.toString()));
        }
    }

    private static void signIn(String credential) throws JSONException {
        Long userId = userIds.get(credential);
        if (userId == null) {
            userId = 100001L + userIds.size();
            userIds.put(credential, userId);
        }
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject().put("userId", userId).put("credential", credential);
        String unsigned = base64(header) + "." + base64(payload);
        String accessToken = unsigned + "." + Integer.toHexString(unsigned.hashCode());
        User user = new User(userId, new StoreAccount(storeType));
        eventHandler.onLoginComplete(accessToken, user);
        eventHandler.onSessionUpdate(accessToken, user);
    }

    private static String base64(JSONObject json) {
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void logout() {
        Log.i(TAG, "logout");
        eventHandler.onLogoutComplete("");
    }

    public static void checkAnnouncement() {
        Log.i(TAG, "checkAnnouncement");
        eventHandler.onAnnouncement(new LCMAnnouncement(false, LCMError.ErrorType.ANNOUNCEMENT_NONE.getErrorCode()));
    }

    public static void setExtra(String event, String extra) {
        Log.i(TAG, "setExtra " + event + " " + extra);
    }

    public static void getAllUserIds(Activity activity, OnGetAllUserIdsComplete callback) {
        callback.onComplete(new ArrayList<IdBean>(), null);
    }

    public static void recover(Activity activity, List<VCBundle> bundles) {
        Log.i(TAG, "recover " + bundles.size());
    }

    public static void resume(Activity activity) {
        Log.i(TAG, "resume");
        callProvider("onResume", activity);
    }

    public static void pause(Activity activity) {
        Log.i(TAG, "pause");
        callProvider("onPause", activity);
    }

    private static void callProvider(String name, Activity activity) {
        if (provider == null) {
            return;
        }
        try {
            Method method = provider.getClass().getMethod(name, Activity.class);
            method.invoke(provider, activity);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, name + " of the store plug-in", e);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    public static void dispatchTouchEvent(Activity activity, MotionEvent event) {
        Log.i(TAG, "dispatchTouchEvent " + event.getAction());
    }
}
