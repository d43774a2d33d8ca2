/*
 * Robolectric tests of MenubarController, which shows a floating menubar as two TYPE_SYSTEM_ERROR
 * windows in the app's WindowManager: a MenubarView with a draggable icon and an expandable list,
 * and a mask view. setUp clears the controller's static state by reflection, starts StoreServer at
 * storeApiHost and then calls init. Tests drive showMenubar or addMenubar, touches on the inner
 * icon, pause, resume and configuration changes, and read results from the windows' layout params.
 * Timers and the list fetch run on other threads, so tests pump the main looper and poll with
 * waitFor.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.h10000002.denacn.UnityPlayerNativeActivity;
import com.sydelix.lcm.LCMApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MenubarControllerTest {
    /**
     * The two entries shown before any server list arrives, and kept when the fetch returns
     * nothing or fails.
     */
    private static final List<String> DEFAULTS = Arrays.asList("账号", "客服");
    private Activity activity;
    private StoreServer server;
    private WindowManager wm;
    /**
     * Icon edge in pixels from the dena_store_cn_menubar_width dimen; the collapsed window width
     * and the visible mask width both equal it.
     */
    private int icon;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a test in the same JVM, so each static non-final field is reset to
        // false, 0 or null; a Timer found there is cancelled first so a pending task cannot fire
        // into the next test. Fields named handler or isAnimator are left alone.
        for (Field f : MenubarController.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().matches("handler|isAnimator")) continue;
            f.setAccessible(true);
            if (f.get(null) instanceof Timer) ((Timer) f.get(null)).cancel();
            // Field.set unwraps the boxed 0 and widens it, so the same value serves int, long,
            // float and double fields.
            f.set(null, f.getType() == boolean.class ? (Object) false : f.getType().isPrimitive() ? (Object) 0 : null);
        }
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Each test gets its own server at the app's storeApiHost; tearDown stops it unless a test
        // already stopped it and set the field to null.
        server = StoreServer.start(((LCMApplication) activity.getApplication()).loadAppInfo(activity).get("storeApiHost"));
        wm = (WindowManager) activity.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        icon = activity.getResources().getDimensionPixelSize(id("dena_store_cn_menubar_width", "dimen"));
        // init runs after the activity and the server exist and before any show or add call.
        MenubarController.init(activity);
    }

    @After
    public void tearDown() {
        // hideMenubar detaches any windows still attached, and setMenubarList(null) clears a list
        // a test put on the static StoreServer setting.
        MenubarController.hideMenubar(activity);
        StoreServer.setMenubarList(null);
        if (server != null) server.stop();
    }

    private int id(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Keeps only views whose params use TYPE_SYSTEM_ERROR, the type both menubar windows carry, so
     * the activity's own windows are not counted.
     */
    private List<View> windows() {
        List<View> list = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (lp(v).type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) list.add(v);
        }
        return list;
    }

    /**
     * The menubar window is found by its class and the mask as the other matching window; each
     * returns null once the menubar is hidden.
     */
    private MenubarView view() {
        for (View v : windows()) if (v instanceof MenubarView) return (MenubarView) v;
        return null;
    }

    private View mask() {
        for (View v : windows()) if (!(v instanceof MenubarView)) return v;
        return null;
    }

    private static WindowManager.LayoutParams lp(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private int screenWidth() {
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Reads the label of each button in the list container in child order, which is the display
     * order of the entries.
     */
    private List<String> entries() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < view().menubarListContainer.getChildCount(); i++) {
            View button = view().menubarListContainer.getChildAt(i);
            list.add(((TextView) button.findViewById(id("dena_store_cn_menubar_button_text", "id"))).getText().toString());
        }
        return list;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for up to 8 seconds, running main-looper tasks that are already due without moving the
     * clock and sleeping 20 ms so background threads progress; the final assert fails the test on
     * timeout.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(0);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Matches by message prefix under the MenubarController tag, which is how a test sees a fetch
     * finish when it leaves the entries unchanged.
     */
    private boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MenubarController")) if (item.msg.startsWith(msg)) return true;
        return false;
    }

    /**
     * Events go straight to the inner icon with equal down and event times, then due main-looper
     * tasks run so posted layout updates apply.
     */
    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view().menubarIconInner.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle(0);
    }

    /**
     * A down and an up at the same point with no move count as a tap; one simulated second then
     * lets delayed main-looper work finish.
     */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(1000);
    }

    private void assertAt(int x, int y) {
        assertEquals(x, lp(view()).x);
        assertEquals(y, lp(view()).y);
    }

    /**
     * getRule returns 0 for a verb rule that is not set, so nonzero means the view is aligned that
     * way.
     */
    private boolean aligned(View v, int rule) {
        return ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRule(rule) != 0;
    }

    @Test
    public void addMenubarShowsDefaultsThenServerListByPriority() throws Exception {
        // addMenubar shows the defaults at once in the top-left corner, and later replaces them
        // with the three entries StoreServer serves, in the expected order.
        MenubarController.addMenubar(activity);
        assertEquals(2, windows().size());
        assertEquals(DEFAULTS, entries());
        assertAt(0, 0);
        // The mask starts as wide as the icon.
        assertEquals(icon, lp(mask()).width);
        waitFor(() -> entries().size() == 3);
        assertEquals(Arrays.asList("账号", "礼包", "论坛"), entries());
    }

    @Test
    public void emptyOrFailedListKeepsCurrentEntries() throws Exception {
        // An empty array is logged as received but leaves the defaults in place.
        StoreServer.setMenubarList("[]");
        MenubarController.addMenubar(activity);
        waitFor(() -> logged("menubar list:"));
        assertEquals(DEFAULTS, entries());
        // With the server stopped and the field nulled so tearDown skips it, a second addMenubar
        // logs a fetch error and again keeps the defaults.
        server.stop();
        server = null;
        MenubarController.addMenubar(activity);
        waitFor(() -> logged("getMenubarList error"));
        assertEquals(DEFAULTS, entries());
    }

    @Test
    public void tapOpensListAwayFromEdgeAndSecondTapCloses() {
        MenubarController.showMenubar(activity);
        MenubarView v = view();
        // Open width is list width plus icon plus the scroll radius dimen; for example a 300 px
        // list, a 60 px icon and a 10 px radius give 370.
        int open = v.getMenubarListWidth() + icon + activity.getResources().getDimensionPixelSize(id("dena_store_cn_menubar_scroll_radius", "dimen"));
        tap();
        assertEquals(View.VISIBLE, v.menubarScrollLayout.getVisibility());
        assertEquals(open, lp(v).width);
        assertEquals(0, lp(v).x);
        // On the left edge the icon stays aligned to the parent's left, so the list opens to the
        // right with x still 0.
        assertTrue(aligned(v.menubarIconOutter, RelativeLayout.ALIGN_PARENT_LEFT));
        tap();
        assertEquals(View.GONE, v.menubarScrollLayout.getVisibility());
        assertEquals(icon, lp(v).width);

        // The same open and close cycle, repeated at the top-right corner.
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_RIGTH_TOP);
        idle(1000);
        tap();
        assertEquals(View.VISIBLE, view().menubarScrollLayout.getVisibility());
        // x is screen width minus open width, so the list extends left from the right edge and the
        // icon aligns to the parent's right.
        assertAt(screenWidth() - open, 0);
        assertTrue(aligned(view().menubarIconOutter, RelativeLayout.ALIGN_PARENT_RIGHT));
        tap();
        assertEquals(View.GONE, view().menubarScrollLayout.getVisibility());
        assertEquals(View.VISIBLE, view().getVisibility());
        // After closing, the window stays visible, goes back to the right edge and collapses to
        // the icon width.
        assertAt(screenWidth() - icon, 0);
    }

    @Test
    public void dragMovesIconAndReleaseSnapsToNearerEdge() throws Exception {
        MenubarController.showMenubar(activity);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        Thread.sleep(120);
        touch(MotionEvent.ACTION_MOVE, 100, 60);
        // Down at (10,10) and a move to (100,60) shift the window from (0,0) by the same delta, to
        // (90,50).
        assertAt(90, 50);
        Thread.sleep(50);
        // Released nearer the right edge, x snaps to screen width minus icon and y stays 50; the
        // mask becomes visible at x equal to screen width, with the icon width.
        touch(MotionEvent.ACTION_UP, screenWidth() - 100, 60);
        assertAt(screenWidth() - icon, 50);
        assertEquals(View.VISIBLE, mask().getVisibility());
        assertEquals(screenWidth(), lp(mask()).x);
        assertEquals(icon, lp(mask()).width);

        // Dragged back to x 100, the icon snaps to the left edge, where the mask is hidden and
        // shrunk to zero width.
        touch(MotionEvent.ACTION_DOWN, screenWidth() - 10, 60);
        Thread.sleep(160);
        touch(MotionEvent.ACTION_MOVE, 100, 60);
        touch(MotionEvent.ACTION_UP, 100, 60);
        assertAt(0, 50);
        assertEquals(View.GONE, mask().getVisibility());
        assertEquals(0, lp(mask()).width);
    }

    @Test
    public void silentAfterFiveSecondsAndTapRestoresAndRestartsCountdown() throws Exception {
        MenubarController.showMenubar(activity);
        long start = System.currentTimeMillis();
        waitFor(() -> view().menubarIconSilent.getVisibility() == View.VISIBLE);
        // After about five seconds the icon turns silent; the 4900 ms bound allows 100 ms of
        // slack.
        assertTrue(System.currentTimeMillis() - start >= 4900);
        // The silent window is half the icon width, for example 30 px for a 60 px icon, with the
        // inner icon hidden and the left-facing silent drawable shown.
        assertEquals(icon / 2, lp(view()).width);
        assertEquals(View.GONE, view().menubarIconInner.getVisibility());
        assertEquals(id("dena_store_cn_menubar_silent_left", "drawable"), shadowOf(view().menubarIconSilent.getDrawable()).getCreatedFromResId());

        // Clicking the silent image restores full width and the inner icon, and the countdown
        // starts again, as the second wait shows.
        view().menubarIconSilent.performClick();
        idle(0);
        assertEquals(View.VISIBLE, view().menubarIconInner.getVisibility());
        assertEquals(View.GONE, view().menubarIconSilent.getVisibility());
        assertEquals(icon, lp(view()).width);
        waitFor(() -> view().menubarIconSilent.getVisibility() == View.VISIBLE);
    }

    @Test
    public void silentOnRightSitsAtScreenEdge() throws Exception {
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_RIGHT_BOTTOM);
        waitFor(() -> view().menubarIconSilent.getVisibility() == View.VISIBLE);
        // On the right edge the silent window sits at x equal to screen width and uses the
        // right-facing drawable.
        assertEquals(screenWidth(), lp(view()).x);
        assertEquals(id("dena_store_cn_menubar_silent_right", "drawable"), shadowOf(view().menubarIconSilent.getDrawable()).getCreatedFromResId());
        view().menubarIconSilent.performClick();
        idle(0);
        MenubarController.hideMenubar(activity);
        idle(1000);
        // Hiding after leaving the silent state must detach both windows, with pending main-looper
        // work run by the idle.
        assertEquals(0, windows().size());
    }

    @Test
    public void hideWhileRightListClosesLeavesNothingToUpdate() {
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_RIGTH_TOP);
        idle(1000);
        tap();
        // A second tap closes the right-side list and hideMenubar follows at once; six simulated
        // seconds cover the silent countdown and close updates, and no window may remain
        // afterwards.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        MenubarController.hideMenubar(activity);
        idle(6000);
        assertEquals(0, windows().size());
    }

    @Test
    public void showMenubarPlacesIconInEachCornerAndHideRemovesWindows() {
        int w = screenWidth();
        int h = wm.getDefaultDisplay().getHeight();
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_LEFT_BOTTOM);
        // In each corner x is 0 or width minus icon and y is 0 or height minus icon; calling
        // showMenubar again moves the same windows, so only two exist.
        assertAt(0, h - icon);
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_RIGTH_TOP);
        assertAt(w - icon, 0);
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_RIGHT_BOTTOM);
        assertAt(w - icon, h - icon);
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_LEFT_TOP);
        assertAt(0, 0);
        assertEquals(2, windows().size());
        MenubarController.hideMenubar(activity);
        assertEquals(0, windows().size());
    }

    @Test
    public void pauseHidesAtZeroSizeAndResumeRestoresOnlyForOwningActivity() {
        MenubarController.showMenubar(activity);
        tap();
        int open = lp(view()).width;
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // onPause and onResume act only for the activity that showed the menubar, so calls made
        // with another activity change nothing.
        MenubarController.onPause(other);
        assertEquals(View.VISIBLE, view().getVisibility());
        MenubarController.onPause(activity);
        assertEquals(View.GONE, view().getVisibility());
        // Pause hides the window and sets its size to zero; resume brings back the open width from
        // before the pause and the icon height.
        assertEquals(0, lp(view()).width);
        assertEquals(0, lp(view()).height);
        MenubarController.onResume(other);
        assertEquals(0, lp(view()).width);
        MenubarController.onResume(activity);
        assertEquals(View.VISIBLE, view().getVisibility());
        assertEquals(open, lp(view()).width);
        assertEquals(icon, lp(view()).height);
    }

    @Test
    public void configurationChangeReadsScreenAgainAndRedocksIcon() {
        MenubarController.showMenubar(activity, MenubarPosition.MENUBR_POSTION_RIGTH_TOP);
        idle(1000);
        // The new qualifiers change the configuration and make the display 600 px wide.
        RuntimeEnvironment.setQualifiers("w600dp-h320dp");
        assertEquals(600, screenWidth());
        // the next login's init keeps the attached mask and its size
        MenubarController.init(activity);
        MenubarController.onConfigurationChanged(activity, activity.getResources().getConfiguration());
        // After onConfigurationChanged, both the icon window and the mask sit at x 600, the new
        // screen width, and the mask keeps the icon width.
        assertAt(600, 0);
        assertEquals(600, lp(mask()).x);
        assertEquals(icon, lp(mask()).width);
        MenubarController.hideMenubar(activity);
        assertEquals(0, windows().size());
    }
}
