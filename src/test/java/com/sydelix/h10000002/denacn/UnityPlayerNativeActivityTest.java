/*
 * Drives UnityPlayerNativeActivity under Robolectric and checks what it forwards to the Unity
 * player and to LCMSDK, and what it sends back to the game, by reading log lines tagged "Unity"
 * and "LCMSDK". Each test starts a StoreServer and resets the static access token, the bundle
 * list, the paying flag and the wallet balances. It then builds and sets up the activity and takes
 * the SDK event handler, so tests can fire SDK events straight at that handler. The helpers idle
 * the main looper before reading logs, so that posted work has run before anything is asserted.
 */
package com.sydelix.h10000002.denacn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMError.ErrorType;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.StoreAccount;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.cn.StoreTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
    /**
     * Three dot-separated parts, the first two Base64 of readable JSON; the login tests expect
     * exactly these two JSON bodies back as p1 and p2 in the decodedAccessToken section.
     */
    private static final String TOKEN = b64("{\"alg\":\"none\"}") + "." + b64("{\"userId\":7}") + ".sig";
    /**
     * Id 7 with store type LCM_A_CN, which the game receives as
     * {"userId":"7","storeType":"LCM_A_CN"}, with the id as a string.
     */
    private static final User USER = new User(7, new StoreAccount("LCM_A_CN"));

    private ActivityController<UnityPlayerNativeActivity> controller;
    private UnityPlayerNativeActivity activity;
    /**
     * Taken from LCMSDK after setup; tests call its callbacks directly to play SDK events into the
     * activity.
     */
    private LCMSDK.EventHandler handler;
    private StoreServer server;

    @Before
    public void start() throws Exception {
        server = StoreTestSupport.startServer();
        // accessToken is static, so it is reset before each new activity is built and no earlier
        // login carries over.
        UnityPlayerNativeActivity.accessToken = "";
        // Order matters: index 0 is sku1 (60 gems) and index 1 is sku2 (300 gems), which
        // payItemOrder(1, ...) and onlyPurchase rely on.
        VCBundle.setBundles(Arrays.asList(
                new VCBundle("sku1", "Gems", "60 gems", "T1", 60, "6 CNY", 6.0),
                new VCBundle("sku2", "Chest", "300 gems", "T5", 300, "30 CNY", 30.0)));
        // With paying off, purchases end unpaid: payItemOrder sends LCMItemPayStop and
        // onlyPurchase shows no dialog; tests switch it on for the paid path.
        VCBundle.setPaying(false);
        // Paid 100 plus free 20 gives the 120 that updateMoney and onSessionUpdate send as
        // setLMoney.
        Wallet.setBalances(100, 20);
        // setup() runs create, start and resume, so init has already been called once when a test
        // begins.
        controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        activity = controller.get();
        // Read after setup so that it is the handler in place once the activity is running.
        handler = LCMSDK.getEventHandler();
    }

    @After
    public void stop() {
        server.stop();
        // Removes the security manager that assertExitsWithZero installs, whose checkExit would
        // otherwise keep throwing on any later System.exit.
        System.setSecurityManager(null);
    }

    /**
     * Standard Base64 with padding over UTF-8 bytes, for example "{}" becomes "e30=".
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> logs(String tag) {
        // Idling first runs messages posted to the main thread, so their log lines exist before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> msgs = new ArrayList<>();
        // The log keeps every line written so far in the test, so counts accumulate:
        // sdkCalls("init") goes 1, 2, 3 as init repeats.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    /** What the game received for this LCMCallBack method. */
    private static List<String> sent(String method) {
        // For example, the log line "UnitySendMessage LCMCallBack setLMoney 120" with method
        // "setLMoney" yields "120".
        List<String> msgs = new ArrayList<>();
        String prefix = "UnitySendMessage LCMCallBack " + method + " ";
        for (String msg : logs("Unity")) {
            if (msg.startsWith(prefix)) {
                msgs.add(msg.substring(prefix.length()));
            }
        }
        return msgs;
    }

    /**
     * Counts exact matches only, so "purchase sku1 " with its trailing space matches a purchase
     * with an empty order id and nothing else.
     */
    private static int sdkCalls(String call) {
        return Collections.frequency(logs("LCMSDK"), call);
    }

    /**
     * The most recent alert dialog of the test, which may already be dismissed; callers check
     * isShowing themselves.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click lets the button listener's posted work finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void logIn() {
        // Plays a successful login; the idle lets the announcement check, the recovery and the
        // LCMLoginComplete message all happen first.
        handler.onLoginComplete(TOKEN, USER);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsUnityAndForwardsLifecycleAndInput() {
        // The Unity player view must be the first child of the content view.
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1, sdkCalls("init"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // A multi-character key event for "ab"; with the two A events, one touch and one hover,
        // this gives the 5 injectEvent lines expected below.
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
        activity.onWindowFocusChanged(false);
        controller.configurationChange(new Configuration());
        // Reaches the SDK as "onActivityResult 3 -1", because RESULT_OK is -1.
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        controller.newIntent(new Intent("tapped"));
        // Pause, stop and destroy should produce "pause" and "quit" for Unity, and "pause" and
        // "onDestroy" for the SDK.
        controller.pause().stop().destroy();

        List<String> unity = logs("Unity");
        assertEquals(5, unity.stream().filter(m -> m.startsWith("injectEvent")).count());
        for (String call : new String[]{"resume", "pause", "quit", "windowFocusChanged false"}) {
            assertTrue(call, unity.contains(call));
        }
        assertTrue(unity.stream().anyMatch(m -> m.startsWith("configurationChanged")));
        List<String> sdk = logs("LCMSDK");
        // "dispatchTouchEvent 0" is the ACTION_DOWN touch sent above, since ACTION_DOWN is 0.
        for (String call : new String[]{"resume", "pause", "onActivityResult 3 -1", "dispatchTouchEvent 0", "onDestroy"}) {
            assertTrue(call, sdk.contains(call));
        }
        assertTrue(sdk.stream().anyMatch(m -> m.startsWith("onNewIntent") && m.contains("tapped")));
    }

    @Test
    public void initErrorRetriesOnceSilentlyThenAsks() {
        // A second init on top of the one from setup, which brings the count to 2.
        UnityPlayerNativeActivity.SDKinit();
        assertEquals(2, sdkCalls("init"));
        LCMError error = new LCMError(ErrorType.INIT_ERROR, "down");
        // The first init error retries init silently (count 3) and shows no dialog.
        handler.onInitError(error);
        assertEquals(3, sdkCalls("init"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // A second error in a row asks the user instead, with a non-cancelable dialog, and does
        // not init until Retry is pressed.
        handler.onInitError(error);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(3, sdkCalls("init"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, sdkCalls("init"));
        assertFalse(dialog.isShowing());

        // After the user's retry, the next error again retries silently and creates no new dialog,
        // so the silent retry is allowed again after each user retry.
        handler.onInitError(error);
        assertEquals(5, sdkCalls("init"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The error that follows asks again, and the negative button finishes the activity.
        handler.onInitError(error);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void occupiedSessionOnlyFinishes() {
        // An occupied session shows csOtherLogin with only a positive button, which finishes the
        // activity and never logs in again.
        handler.onSessionError(new LCMError(ErrorType.AUTH_SESSION_OCCUPIED, "elsewhere"));
        AlertDialog dialog = latestDialog();
        assertEquals(activity.csOtherLogin, shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, sdkCalls("login"));
    }

    @Test
    public void sessionErrorRetriesLoginOnceThenAsks() {
        // A credential error with code 503: the first one logs in again silently, and the second
        // asks "Auth error. Retry?".
        LCMError credential = new LCMError(ErrorType.AUTH_STORE_CREDENTIAL_ERROR, 503, "no");
        handler.onSessionError(credential);
        assertEquals(1, sdkCalls("login"));
        handler.onSessionError(credential);
        AlertDialog dialog = latestDialog();
        assertEquals("Auth error. Retry?", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, sdkCalls("login"));

        // Any other error type gets the same pattern after the user's retry: first a silent login
        // (3), then a new dialog with csNetWorkRetry, whose negative button finishes the activity.
        handler.onSessionError(new LCMError(ErrorType.INIT_ERROR, "net"));
        assertEquals(3, sdkCalls("login"));
        handler.onSessionError(new LCMError(ErrorType.INIT_ERROR, "net"));
        assertNotSame(dialog, latestDialog());
        assertEquals(activity.csNetWorkRetry, shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionErrorAfterLoginJustLogsInAgain() {
        // Once logged in, every session error just calls login again, with no dialog and no retry
        // limit.
        logIn();
        handler.onSessionError(new LCMError(ErrorType.INIT_ERROR, "net"));
        handler.onSessionError(new LCMError(ErrorType.INIT_ERROR, "net"));
        handler.onSessionError(new LCMError(ErrorType.INIT_ERROR, "net"));
        assertEquals(3, sdkCalls("login"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginCompleteChecksAnnouncementLoadsItemsAndTellsTheGame() throws Exception {
        logIn();
        assertEquals(1, sdkCalls("checkAnnouncement"));
        // After login, the announcement check and the recovery each run exactly once.
        assertEquals(1, sdkCalls("recover 2"));
        // The payload is token#user#<user JSON>#decodedAccessToken#"p1":<part 1>,"p2":<part 2>,
        // with the decoded header and body inserted as JSON.
        assertEquals(Collections.singletonList(TOKEN + "#user#{\"userId\":\"7\",\"storeType\":\"LCM_A_CN\"}"
                + "#decodedAccessToken#\"p1\":{\"alg\":\"none\"},\"p2\":{\"userId\":7}"), sent("LCMLoginComplete"));

        // After login, the list holds both bundles in order, and each entry carries sku, value,
        // price and displayPrice.
        UnityPlayerNativeActivity.getPayItemList();
        JSONObject list = new JSONObject(sent("payItemList").get(0));
        assertEquals(2, list.getInt("count"));
        JSONObject chest = list.getJSONArray("payItemObjLst").getJSONObject(1);
        assertEquals("sku2", chest.getString("sku"));
        assertEquals(300, chest.getInt("value"));
        assertEquals(30.0, chest.getDouble("price"), 0);
        assertEquals("30 CNY", chest.getString("displayPrice"));
    }

    @Test
    public void accessTokenDecodesOnlyThreeBase64Parts() {
        String body = b64("{}");
        // Only the first two parts are decoded, so "e30=.e30=.s" gives "p1":{},"p2":{} and the
        // third part is ignored.
        assertEquals("\"p1\":{},\"p2\":{}", activity.getDeCodeAccessToken(body + "." + body + ".s"));
        // Two parts, an empty third part, a first part that is not valid Base64, an empty string
        // and null must all give "".
        for (String token : new String[]{body + "." + body, body + "." + body + ".", "a." + body + ".s", "%%%." + body + ".s",
                "***.***.***", "", null}) {
            assertEquals(token, "", activity.getDeCodeAccessToken(token));
        }
        // A token that does not decode still sends LCMLoginComplete, with nothing after the
        // decodedAccessToken marker.
        handler.onLoginComplete("a.b", USER);
        assertTrue(sent("LCMLoginComplete").get(0).endsWith("#decodedAccessToken#"));
    }

    @Test
    public void loginInfoIsResentOnlyAfterASessionUpdate() {
        // Before any session update there is no stored login, so nothing is sent.
        UnityPlayerNativeActivity.getSDKLoginInfo();
        assertTrue(sent("LCMLoginComplete").isEmpty());
        // A session update sends the balance as setLMoney (120) and one LCMLoginComplete, which
        // getSDKLoginInfo then sends again unchanged.
        handler.onSessionUpdate(TOKEN, USER);
        assertEquals(Collections.singletonList("120"), sent("setLMoney"));
        UnityPlayerNativeActivity.getSDKLoginInfo();
        List<String> logins = sent("LCMLoginComplete");
        assertEquals(2, logins.size());
        assertEquals(logins.get(0), logins.get(1));
        assertTrue(logins.get(0).startsWith(TOKEN + "#user#{\"userId\":\"7\""));
    }

    /**
     * Carries the exit status out of checkExit, so System.exit is aborted and the test can read
     * the code.
     */
    private static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    private void assertExitsWithZero(Runnable call) {
        // checkExit throws to stop the exit; checkPermission is empty so that every other check
        // passes, including stop() later removing this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            call.run();
            // Reached only if the call returned without calling System.exit.
            throw new AssertionError("no exit");
        } catch (ExitTrapped e) {
            assertEquals(0, e.status);
        }
        // The activity must already be finishing when it exits.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutFinishesAndExits() {
        assertExitsWithZero(UnityPlayerNativeActivity::logout);
        assertEquals(1, sdkCalls("logout"));
    }

    @Test
    public void exitSdkFinishesAndExits() {
        assertExitsWithZero(UnityPlayerNativeActivity::exitSDK);
    }

    @Test
    public void payItemListIsEmptyBeforeItemsLoad() throws Exception {
        // Before login no bundles are listed and lmoney is 0, even though the wallet holds 120,
        // until updateMoney or a session update sets it.
        UnityPlayerNativeActivity.getPayItemList();
        JSONObject list = new JSONObject(sent("payItemList").get(0));
        assertEquals(0, list.getInt("count"));
        assertEquals(0, list.getInt("lmoney"));
        assertEquals(0, list.getJSONArray("payItemObjLst").length());
    }

    @Test
    public void payItemOrderSpendsPaysOrStops() {
        logIn();
        // With last argument 1, the game only gets an empty LCMItemSpend and no purchase is made.
        UnityPlayerNativeActivity.payItemOrder(1, "g-1", 1);
        assertEquals(Collections.singletonList(""), sent("LCMItemSpend"));
        assertEquals(0, sdkCalls("purchase sku2 g-1"));

        // With 0, bundle 1 (sku2) is bought under the game's order id, and because paying is off
        // the game gets LCMItemPayStop mentioning "unpaid".
        UnityPlayerNativeActivity.payItemOrder(1, "g-2", 0);
        assertEquals(1, sdkCalls("purchase sku2 g-2"));
        assertTrue(sent("LCMItemPayStop").get(0).contains("unpaid"));

        VCBundle.setPaying(true);
        // When the payment goes through, the game gets LCMItemSpend with an order id starting
        // "order-".
        UnityPlayerNativeActivity.payItemOrder(1, "g-3", 0);
        List<String> spent = sent("LCMItemSpend");
        assertEquals(2, spent.size());
        assertTrue(spent.get(1).startsWith("order-"));
    }

    @Test
    public void onlyPurchaseBuysTheFirstBundleAndOkUpdatesTheBalance() {
        logIn();
        // Buys bundle 0 with an empty order id; unpaid, so no dialog appears.
        UnityPlayerNativeActivity.onlyPurchase();
        assertEquals(1, sdkCalls("purchase sku1 "));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        VCBundle.setPaying(true);
        UnityPlayerNativeActivity.onlyPurchase();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // OK on the success dialog sends the new balance: 100 + 20 + 60 gems from sku1 = 180.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("180"), sent("setLMoney"));
    }

    @Test
    public void updateMoneySendsPaidPlusFree() throws Exception {
        UnityPlayerNativeActivity.updateMoney();
        assertEquals(Collections.singletonList("120"), sent("setLMoney"));
        // The item list reports the same 120 that updateMoney just sent.
        UnityPlayerNativeActivity.getPayItemList();
        assertEquals(120, new JSONObject(sent("payItemList").get(0)).getInt("lmoney"));
    }

    @Test
    public void createRoleSendsTheRoleAsExtra() throws Exception {
        long before = System.currentTimeMillis();
        // Sent to the SDK as "setExtra CreateRole <JSON>" with the three values and createRoleTime
        // as a string of milliseconds no earlier than the test start.
        UnityPlayerNativeActivity.CreateRole("r9", "Hero", "z2");
        String prefix = "setExtra CreateRole ";
        String extra = logs("LCMSDK").stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        JSONObject json = new JSONObject(extra.substring(prefix.length()));
        assertEquals("r9", json.getString("roleId"));
        assertEquals("Hero", json.getString("roleName"));
        assertEquals("z2", json.getString("zoneId"));
        assertTrue(Long.parseLong(json.getString("createRoleTime")) >= before);
    }

    @Test
    public void sdkEventsShowTheirUi() {
        LCMUpdater newer = new LCMUpdater("2.0.0");
        // A 2.0.0 update shows the default UI and does not continue; 1.0.0 continues without UI.
        handler.onUpdate(newer);
        assertTrue(newer.defaultUIShown && !newer.continued);
        LCMUpdater same = new LCMUpdater("1.0.0");
        handler.onUpdate(same);
        assertTrue(same.continued && !same.defaultUIShown);

        int none = ErrorType.ANNOUNCEMENT_NONE.getErrorCode();
        int error = ErrorType.ANNOUNCEMENT_ERROR.getErrorCode();
        // The default UI appears when the first flag is true, or when the code is neither
        // ANNOUNCEMENT_NONE nor ANNOUNCEMENT_ERROR.
        LCMAnnouncement[] shown = {new LCMAnnouncement(true, none), new LCMAnnouncement(false, 4711)};
        LCMAnnouncement[] logged = {new LCMAnnouncement(false, none), new LCMAnnouncement(false, error)};
        for (LCMAnnouncement a : shown) {
            handler.onAnnouncement(a);
            assertTrue(a.defaultUIShown);
        }
        for (LCMAnnouncement a : logged) {
            handler.onAnnouncement(a);
            assertFalse(a.defaultUIShown);
        }

        LCMActivation activation = new LCMActivation();
        // Activation always shows its default UI.
        handler.onActivation(activation);
        assertTrue(activation.defaultUIShown);
    }
}
