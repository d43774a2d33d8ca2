/*
 * Shows a draggable floating menu button in a system-level overlay window, with a small mask
 * window, and opens a list of entries beside it. All state is static. init builds the views and
 * window parameters, and addMenubar places the button at a corner and attaches both windows. Each
 * touch or timer event becomes a message that MenubarHandler runs to drag, snap to the nearer
 * side, open or close the list with animations, or shrink to a half-width silent icon after five
 * idle seconds. Lifecycle calls act only for the activity last given to init, and getMenubarList
 * swaps in a server list sorted by priority.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.util.Const;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenubarController {
    private static final String TAG = MenubarController.class.getSimpleName();

    /**
     * Degrees the outer icon turns while the list opens; closing turns it back from this value to
     * zero.
     */
    private static final float ANIMATOR_ROTATION = 360;
    /**
     * Idle time in milliseconds before SilentTimerTask switches the button to its half-width
     * silent icon; addTimer restarts this countdown from zero.
     */
    private static final long MENUBAR_IN_SILENT_TIME = 5000;

    /**
     * An ACTION_UP within this many milliseconds of ACTION_DOWN counts as a tap; a longer press
     * ends a drag and snaps the button to an edge.
     */
    private static final int CLICK_THRESHOLD_IN_MILLIS = 150;
    /**
     * Moves reported within this many milliseconds of ACTION_DOWN do not shift the window, so a
     * short tap with slight finger jitter stays in place.
     */
    private static final int MOVE_THRESHOLD_IN_MILLIS = 100;

    /**
     * Message codes handled by MenubarHandler; the touch listeners and the timer thread only post
     * these, so window and view changes all run on the handler's thread.
     */
    private static final int MENUBAR_UPDATE = 10001;
    private static final int MENUBAR_IN_SILENT = 10002;
    private static final int MENUBAR_OUT_SILENT = 10003;
    private static final int MENUBAR_ON_CLICK = 10004;
    private static final int MENUBAR_ADD_MASK_SHOW = 10005;
    private static final int MENUBAR_ADD_MASK_HIDE = 10006;
    private static final int MENUBAR_SHOW_MENUBAR = 10007;

    /**
     * Action strings stored as the content of the two built-in native entries.
     */
    public static final String ACTION_ACCOUNT_INFO = "com.dena.lcm.account";
    public static final String ACTION_CUSTOMER_SERVICE = "com.dena.lcm.customer_service";

    private static final int MENUBAR_REQUEST_PERMISSION_SYSTEM_ALERT_WINDOW = 2000;

    /**
     * These views and window parameters are shared for the whole process; init creates each once
     * and later calls reuse them.
     */
    private static MenubarView menubarView;
    private static ImageView menubarMask;
    private static WindowManager mWindowManager;
    private static WindowManager.LayoutParams layoutParams;
    /**
     * Activity given to the latest init call; lifecycle callbacks act only when their activity is
     * this one, and resources and the list fetch are read through it.
     */
    private static Activity mActivity;
    /**
     * Raw screen point of the previous touch step; updateViewPosition moves the window by the
     * difference to x and y and then advances this point, so each move adds only its own delta.
     */
    private static float mTouchStartX;
    private static float mTouchStartY;
    /**
     * Latest raw touch point, written by the move and up events just before each update message is
     * posted.
     */
    private static float x;
    private static float y;
    /**
     * Time of the last ACTION_DOWN, compared with the move and up times against the two thresholds
     * above.
     */
    private static long downTime;
    private static LCMResource R;
    /**
     * Screen size in pixels, read once when the window manager is first obtained and re-read on
     * each configuration change.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static Timer mTimer;
    /**
     * Set while mActivity is paused; a button added in that state is attached at zero size and no
     * idle timer starts.
     */
    private static boolean isPause = false;
    /**
     * Set at the end of init's setup so addMenubar and onConfigurationChanged run init only once.
     */
    private static boolean isInit = false;
    /**
     * True while both windows are attached, from the first addMenubar until hideMenubar; onPause
     * leaves it true because it only shrinks the window.
     */
    private static boolean isAdded = false;
    /**
     * True while the entry list is open; MENUBAR_ON_CLICK toggles it and addMenubar(boolean)
     * stores the requested state at its end.
     */
    private static boolean isShow = false;
    /**
     * Passed to the open and close methods; false would make them run with zero duration.
     */
    private static boolean isAnimator = true;
    /**
     * Tracks whether the mask window currently has its visible icon size, so removeMask only
     * shrinks it when it is up.
     */
    private static boolean isAddMask = false;
    private static WindowManager.LayoutParams maskParams;
    private static List<JSONObject> menubarList;
    /**
     * Handler() with no arguments binds to the looper of the thread that initializes this class,
     * so the class must first be touched on the main thread for view changes to run there.
     */
    private static Handler handler = new MenubarHandler();
    /**
     * Side the button is docked on; after placement it is MENUBAR_POSITION_LEFT or
     * MENUBAR_POSITION_RIGHT, and it chooses which way the list opens and whether the mask sits
     * beside the button.
     */
    private static MenubarPosition menuBtnPosition;
    /**
     * The list's last open or close animation; hideMenubar ends it before removing the windows.
     */
    private static AnimatorSet listAnimator;

    /**
     * Builds or reuses the button view, window manager, window parameters and mask, wires the
     * touch listeners and loads the two built-in entries; it attaches nothing. Views and the
     * window manager are created once, but each call replaces mActivity and resets the list to the
     * built-in entries, dropping any fetched list.
     */
    public static void init(Activity activity) {
        mActivity = activity;
        if (R == null) {
            R = LCMResource.getInstance(activity);
        }
        if (menubarView == null) {
            menubarView = new MenubarView(activity);
        }
        if (mWindowManager == null) {
            // The window manager comes from the application context, so the overlay is not tied to
            // one activity's window.
            mWindowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        }
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
        }
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Not focusable, so key input and the soft keyboard stay with the app window underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag and snap arithmetic relies on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Listeners are attached only after the view exists; the isInit flag then keeps addMenubar
        // and onConfigurationChanged from running init again.
        initListener();
        isInit = true;

        //初始化menubar list
        buildDefaultMenubarList();
        // The view gets the same list instance that getMenubarList later clears and refills, so
        // both always see the same entries.
        menubarView.setMenubarList(menubarList);

        //初始化蒙层
        if (menubarMask == null) {
            menubarMask = new ImageView(activity);
        }
        menubarMask.setScaleType(ImageView.ScaleType.FIT_XY);
        // The mask shows the menu icon drawable, stretched to whatever size maskParams give it.
        menubarMask.setImageDrawable(R.getDrawable("dena_store_cn_menubar_icon"));

        // Only flags, format and type are set here; the mask's position and size are filled in by
        // addMenubar and addMask before it is shown.
        if (maskParams == null) {
            maskParams = new WindowManager.LayoutParams();
        }
        maskParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        maskParams.format = PixelFormat.TRANSLUCENT;
        maskParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    /**
     * Starts a fetch of the server list and attaches the button at the top-left corner; a fetched
     * list replaces the built-in entries whenever its response arrives.
     */
    public static void addMenubar(Activity activity){
        getMenubarList();
        //默认左上角位置
        addMenubar(activity, MenubarPosition.MENUBR_POSTION_LEFT_TOP);
    }

    private static void initListener() {
        if (menubarView != null) {
            // Tapping the silent icon restores the full-size button and restarts the idle
            // countdown.
            menubarView.menubarIconSilent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(MENUBAR_OUT_SILENT).sendToTarget();
                }
            });
            menubarView.menubarIconInner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Down records the start point and time and cancels the idle timer, so the
                        // button cannot go silent in the middle of a gesture.
                        case MotionEvent.ACTION_DOWN:
                            mTouchStartX = event.getRawX();
                            mTouchStartY = event.getRawY();
                            downTime = System.currentTimeMillis();
                            removeTimer();
                            break;
                        // Drags only move the window while it is attached and the list is closed;
                        // the non-final update shifts x and y by this step's delta.
                        case MotionEvent.ACTION_MOVE:
                            x = event.getRawX();
                            y = event.getRawY();
                            long moveTime = System.currentTimeMillis();
                            if ((moveTime - downTime) > MOVE_THRESHOLD_IN_MILLIS
                                    && isAdded && !isShow) {
                                handler.obtainMessage(MENUBAR_UPDATE, false).sendToTarget();
                            }
                            break;
                        // A press held past the click threshold ends a drag with a final update
                        // that snaps to an edge, unless the list is open, in which case nothing is
                        // sent; a shorter press is a tap that opens or closes the list.
                        case MotionEvent.ACTION_UP:
                            x = event.getRawX();
                            y = event.getRawY();
                            long upTime = System.currentTimeMillis();
                            if ((upTime - downTime) > CLICK_THRESHOLD_IN_MILLIS) {
                                if (!isShow) {
                                    handler.obtainMessage(MENUBAR_UPDATE, true).sendToTarget();
                                }
                            } else {
                                handler.obtainMessage(MENUBAR_ON_CLICK).sendToTarget();
                            }
                            break;
                    }
                    // Returning true keeps the rest of each gesture coming to this listener.
                    return true;
                }
            });
            menubarView.menubarIconInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(MENUBAR_ON_CLICK).sendToTarget();
                }
            });
        }
    }

    /**
     * MenubarView状态改变时，对menubar位置进行更新
     */
    private static void updateViewPosition(boolean isFinal) {
        // The final step snaps to the side holding the finger's last x. Example: with screenWidth
        // 1080 and x 700, 700 > 540, so the window moves to 1080 minus its width and docks right;
        // x 300 docks left at 0.
        if (isFinal) {
            if (x > (screenWidth / 2)) {
                layoutParams.x = screenWidth - menubarView.getWidth();
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
            } else {
                layoutParams.x = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
            }
        } else {
            // During a drag x follows the finger and the mask is taken down; the final step puts
            // it back only when the button lands on the right.
            layoutParams.x = layoutParams.x + (int) (x - mTouchStartX);
            removeMask();
        }
        // y follows the finger in both cases, and storing x and y as the new start makes the next
        // delta relative to this step. Example: start y 500 and finger at 530 add 30 to
        // layoutParams.y, and the next move is measured from 530.
        layoutParams.y = layoutParams.y + (int) (y - mTouchStartY);
        mTouchStartX = x;
        mTouchStartY = y;
        // Positions are only pushed to the window while it is attached; otherwise they are kept
        // for the next add.
        if (isAdded) {
            mWindowManager.updateViewLayout(menubarView, layoutParams);
            if (isFinal) {
                if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
                    addMask();
                }
            }
        }
    }

    /**
     * Refills the shared list with two native entries: icon_url holds a drawable resource name,
     * content holds the action string, and priorities 1 and 2 put account before customer service.
     * Clearing first keeps repeated init calls from duplicating entries.
     */
    private static void buildDefaultMenubarList() {
        if (menubarList == null) {
            menubarList = new ArrayList<>();
        }
        menubarList.clear();

        Map<String, String> accountMap = new HashMap<>();
        accountMap.put("icon_url", "dena_store_cn_menubar_button_account_icon");
        accountMap.put("type", "native");
        accountMap.put("content", ACTION_ACCOUNT_INFO);
        accountMap.put("priority", "1");
        accountMap.put("description", R.getString("dena_store_cn_menubar_button_account_text"));
        JSONObject accountObj = new JSONObject(accountMap);
        menubarList.add(accountObj);

        Map<String, String> customerServiceMap = new HashMap<>();
        customerServiceMap.put("icon_url", "dena_store_cn_menubar_button_customer_service_icon");
        customerServiceMap.put("type", "native");
        customerServiceMap.put("content", ACTION_CUSTOMER_SERVICE);
        customerServiceMap.put("priority", "2");
        customerServiceMap.put("description", R.getString("dena_store_cn_menubar_button_customer_service_text"));
        JSONObject customerServiceObj = new JSONObject(customerServiceMap);
        menubarList.add(customerServiceObj);
    }

    /**
     * 展开左侧menubar
     */
    private static void showMenubarList2Right(boolean isAnimation) {
        // Opens the list to the right of a left-docked button. Full width is list plus icon plus
        // corner radius, capped at the screen: list 400, icon 120 and radius 20 give 540. The
        // window is widened first, then the list slides in from -width to 0 while the outer icon
        // turns a full circle.
        final int iconWidth = menubarView.menubarIconOutter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        final int padding = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_padding_top_bottom"));
        int width = listWidth + iconWidth + radius;
        if(width > screenWidth){
            width = screenWidth;
        }
        // Old alignment rules are cleared before both icons are pinned to the left edge, so they
        // hold only the rule for this side.
        resetMenubarParams();
        ((RelativeLayout.LayoutParams)menubarView.menubarIconOutter.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ((RelativeLayout.LayoutParams)menubarView.menubarIconInner.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        layoutParams.width = width;
        mWindowManager.updateViewLayout(menubarView, layoutParams);

        ObjectAnimator stretchLayoutAnimator = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", -width, 0);
        stretchLayoutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // On start the list is laid out to begin under the icon's centre, half an icon in,
                // and the icon is disabled so a tap cannot start a second animation.
                menubarView.resetMenubar(true);

                menubarView.menubarListContainer.setPadding(iconWidth/2, 0, 0, 0);
                RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams)menubarView.menubarListLayout.getLayoutParams();
                listLayoutParams.width = listWidth + iconWidth/2 + radius ;
                listLayoutParams.leftMargin = iconWidth/2;
                listLayoutParams.rightMargin = 0;

                menubarView.menubarIconInner.setEnabled(false);
                menubarView.menubarScrollLayout.setBackgroundDrawable(R.getDrawable("dena_store_cn_menubar_bg_right"));
                menubarView.menubarScrollLayout.setPadding(0, padding, radius, padding);
                menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
                menubarView.menubarScrollLayout.getLayoutParams().width = listWidth + iconWidth/2 + radius ;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On end the window is trimmed to the list's measured width. Example: container
                // 380, icon 120 and radius 20 give 380 + 60 + 20 = 460, so the list layouts get
                // 400 and the window 460; a width reaching the screen keeps the capped size.
                menubarView.menubarIconInner.setEnabled(true);
                int width = menubarView.menubarListContainer.getWidth() + iconWidth/2 + radius;
                if(width < screenWidth){
                    menubarView.menubarScrollLayout.getLayoutParams().width = width - iconWidth/2;
                    menubarView.menubarListLayout.getLayoutParams().width = width - iconWidth/2;
                    layoutParams.width = width;
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }

            }
        });

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation", 0, ANIMATOR_ROTATION);
        AnimatorSet set = new AnimatorSet();
        // Kept so hideMenubar can end an unfinished animation before the windows are removed.
        listAnimator = set;
        // Duration zero makes the change land at once; the start and end listeners still run.
        if(!isAnimation){
            set.setDuration(0);
        }
        set.playTogether(stretchLayoutAnimator, rotationAnimator);
        set.start();
    }

    /**
     * 展开右侧menubar
     */
    private static void showMenubarList2Left(boolean isAnimation) {
        // Opens the list to the left of a right-docked button, using the same width rule as the
        // rightward opening. Because the window grows leftward, its x must change to screenWidth
        // minus width together with its width.
        final int iconWidth = menubarView.menubarIconOutter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        final int padding = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_padding_top_bottom"));
        int width = listWidth + iconWidth + radius;
        if(width > screenWidth){
            width = screenWidth;
        }

        //将自身从window中移除（低版本改为隐藏），之后重新定位以向左展开
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWindowManager.removeView(menubarView);
            DenaStoreCnLog.i(TAG, "remove menubar");
        }else{
            menubarView.setVisibility(View.GONE);
            layoutParams.width = 0;
            mWindowManager.updateViewLayout(menubarView, layoutParams);
        }
        // The mask is put back at the right edge while the button window is rebuilt.
        addMask();

        resetMenubarParams();
        ((RelativeLayout.LayoutParams)menubarView.menubarIconOutter.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams)menubarView.menubarIconInner.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Example: screenWidth 1080 and width 540 put the window's left edge at 540, so its right
        // edge stays on the screen edge.
        layoutParams.width = width;
        layoutParams.x = screenWidth - width;
        menubarView.getLayoutParams().width = width;

        //以新的位置重新添加（低版本延迟显示）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWindowManager.addView(menubarView, layoutParams);
            DenaStoreCnLog.i(TAG, "add menubar");
        }else{
            mWindowManager.updateViewLayout(menubarView, layoutParams);
            handler.sendEmptyMessageDelayed(MENUBAR_SHOW_MENUBAR, 30);
        }

        // The list slides in from +width to 0, entering from the right, with right padding of half
        // an icon leaving room under the icon.
        ObjectAnimator stretchLayoutAnimator = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", width, 0);
        stretchLayoutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                DenaStoreCnLog.i(TAG, "start show");
                menubarView.resetMenubar(false);

                menubarView.menubarIconInner.setEnabled(false);
                menubarView.menubarListContainer.setPadding(0, 0, iconWidth/2, 0);
                RelativeLayout.LayoutParams listLayoutParams =(RelativeLayout.LayoutParams)menubarView.menubarListLayout.getLayoutParams();
                listLayoutParams.width = listWidth + iconWidth/2 + radius ;
                listLayoutParams.rightMargin = iconWidth/2;

                menubarView.menubarScrollLayout.setBackgroundDrawable(R.getDrawable("dena_store_cn_menubar_bg_left"));
                menubarView.menubarScrollLayout.setPadding(radius, padding, 0, padding);
                menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
                menubarView.menubarScrollLayout.getLayoutParams().width = listWidth + iconWidth/2 + radius ;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DenaStoreCnLog.i(TAG, "end show");
                // Same trimming as the rightward opening, using the container width measured after
                // layout.
                int width = menubarView.menubarListContainer.getWidth()+ iconWidth/2 + radius;
                menubarView.menubarIconInner.setEnabled(true);
                if(width < screenWidth){
                    menubarView.menubarScrollLayout.getLayoutParams().width = width - iconWidth/2;
                    menubarView.menubarListLayout.getLayoutParams().width = width - iconWidth/2;
                    layoutParams.width = width;
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }
            }
        });

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation", 0, ANIMATOR_ROTATION);
        AnimatorSet set = new AnimatorSet();
        listAnimator = set;
        if(!isAnimation){
            set.setDuration(0);
        }
        set.playTogether(stretchLayoutAnimator, rotationAnimator);
        set.start();
    }



    /**
     * 隐藏左侧menubar
     */
    private static void hideMenubarList2Left(boolean isAnimation) {
        // Closes the list of a left-docked button: slides it out to -width and turns the icon
        // back, then shrinks the window to one icon width, hides the list and restarts the idle
        // countdown.
        final int iconWidth = menubarView.menubarIconOutter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        int width = listWidth + iconWidth + radius;
        if(width > screenWidth){
            width = screenWidth;
        }

        ObjectAnimator stretchLayoutAnimator = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", 0, -width);
        stretchLayoutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menubarView.getLayoutParams().width = iconWidth;
                menubarView.menubarScrollLayout.setVisibility(View.GONE);
                layoutParams.width = iconWidth;
                menubarView.menubarIconInner.setEnabled(true);
                mWindowManager.updateViewLayout(menubarView, layoutParams);

                addTimer();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                menubarView.menubarIconInner.setEnabled(false);
            }
        });
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation", ANIMATOR_ROTATION, 0);

        AnimatorSet set = new AnimatorSet();
        listAnimator = set;
        if(!isAnimation){
            set.setDuration(0);
        }
        set.playTogether(stretchLayoutAnimator, rotationAnimator);
        set.start();
    }

    /**
     * 隐藏右侧menubar
     */
    private static void hideMenubarList2Right(boolean isAnimation){
        // Closes the list of a right-docked button by sliding it out to +width. On end the window
        // returns to one icon width at screenWidth minus iconWidth, is hidden while relaid out,
        // and reappears 200 ms later through MENUBAR_SHOW_MENUBAR.
        final int iconWidth = menubarView.menubarIconOutter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        int width = listWidth + iconWidth + radius;
        if(width > screenWidth){
            width = screenWidth;
        }

        ObjectAnimator stretchLayoutAnimator = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", 0, width);
        stretchLayoutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menubarView.getLayoutParams().width = iconWidth;
                menubarView.menubarScrollLayout.setVisibility(View.GONE);
                layoutParams.width = iconWidth;
                layoutParams.x = screenWidth-iconWidth;
                menubarView.menubarIconInner.setEnabled(true);
                menubarView.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(menubarView, layoutParams);

                // The delayed message runs on the handler after this relayout has been applied, so
                // the button reappears at its new size and place.
                handler.sendEmptyMessageDelayed(MENUBAR_SHOW_MENUBAR, 200);

                DenaStoreCnLog.i(TAG, "end time:"+System.currentTimeMillis());
                addTimer();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                menubarView.menubarIconInner.setEnabled(false);
            }
        });
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation", ANIMATOR_ROTATION, 0);

        AnimatorSet set = new AnimatorSet();
        listAnimator = set;
        if(!isAnimation){
            set.setDuration(0);
        }
        set.playTogether(stretchLayoutAnimator, rotationAnimator);
        set.start();
    }

    /**
     * 添加蒙层
     */
    private static void addMask() {
        DenaStoreCnLog.i(TAG, "add mask");
        // Sizes the mask window to the icon dimension and aligns it with the button's y, with x
        // set to the screen width. It needs the mask window attached, since updateViewLayout on a
        // detached view throws.
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        maskParams.gravity = layoutParams.gravity;
        maskParams.x = screenWidth;
        maskParams.y = layoutParams.y;
        maskParams.width = iconWidth;
        maskParams.height = iconWidth;
        menubarMask.setVisibility(View.VISIBLE);
        mWindowManager.updateViewLayout(menubarMask, maskParams);
        isAddMask = true;
    }

    /**
     * 移除蒙层
     */
    private static void removeMask() {
        // Shrinking to 0x0 and hiding keeps the mask window attached, so addMask can restore it
        // with updateViewLayout alone; the flag is cleared even when it was already off.
        DenaStoreCnLog.i(TAG, "remove mask");
        if(isAddMask){
            maskParams.width = 0;
            maskParams.height = 0;
            menubarMask.setVisibility(View.GONE);
            mWindowManager.updateViewLayout(menubarMask, maskParams);
        }
        isAddMask = false;
    }

    /**
     * 重置menubar
     */
    private static void resetMenubarParams(){
        // Clears both side rules on both icons; removeRule exists from API 17, and older versions
        // clear a rule by adding it with anchor 0.
        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams)menubarView.menubarIconOutter.getLayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else{
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        }
        iconParams = (RelativeLayout.LayoutParams)menubarView.menubarIconInner.getLayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else{
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        }

        // Only the list layout's margins are reset here; the window's layoutParams keep theirs.
        RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams)menubarView.menubarListLayout.getLayoutParams();
        listLayoutParams.setMargins(0,0,0,0);
    }

     /**
      * Attaches the button at the requested corner; unlike addMenubar(Activity), no list fetch
      * starts here.
      */
     public static void showMenubar(Activity activity, MenubarPosition position){
         DenaStoreCnLog.i(TAG, "showMenubar");
         DenaStoreCnLog.i(TAG, "position:"+position);
         addMenubar(activity, position);
     }

    /**
     * Attaches at the top-left corner without starting a list fetch.
     */
    public static void showMenubar(Activity activity){
        DenaStoreCnLog.i(TAG, "showMenubar");
        addMenubar(activity, MenubarPosition.MENUBR_POSTION_LEFT_TOP);
    }

     /**
      * Removes both windows only when they are attached; a running list animation is ended first,
      * while they are still attached. The idle timer and pending messages are cancelled either way.
      */
     public static void hideMenubar(Activity activity){
         DenaStoreCnLog.i(TAG, "hideMenubar");
         if(isAdded){
             DenaStoreCnLog.i(TAG, "remove menubar");
             if (listAnimator != null) {
                 listAnimator.end();
             }
             mWindowManager.removeView(menubarMask);
             mWindowManager.removeView(menubarView);
             isAdded = false;
             isAddMask = false;
         }
         removeTimer();
         handler.removeCallbacksAndMessages(null);
     }

    /**
     * Hides rather than detaches: the window shrinks to 0x0 and turns invisible but stays
     * attached, so isAdded stays true and onResume can restore it by relayout. The idle timer
     * stops, and pause is recorded only for the activity given to init.
     */
    public static void onPause(Activity activity) {
        DenaStoreCnLog.i(TAG, "onPause");
        if(isAdded && mActivity == activity) {
            DenaStoreCnLog.i(TAG, "remove menubar");
            removeMask();
            menubarView.setVisibility(View.GONE);
            layoutParams.width = 0;
            layoutParams.height = 0;
            mWindowManager.updateViewLayout(menubarView, layoutParams);
            removeTimer();
        }
        DenaStoreCnLog.i(TAG, "activity:"+activity+"   mActivity:"+mActivity);
        if(activity == mActivity) {
            isPause = true;
        }
    }

    /**
     * addMenubar(isShow) rebuilds the size for the list's current open or closed state; since the
     * window is still attached, it relays out instead of adding.
     */
    public static void onResume(Activity activity) {
        DenaStoreCnLog.i(TAG, "onResume");
        if (mActivity == activity) {
            isPause = false;
        }
        if(isAdded && mActivity == activity){
            DenaStoreCnLog.i(TAG, "add menubar");
            addMenubar(isShow);
        }
    }

    /**
     * After a rotation the screen size is re-read and the button is moved to its docked side, x 0
     * on the left or the screen width on the right. An open list's width is recomputed from the
     * measured container and capped at the screen width.
     */
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        if(!isInit){
            init(activity);
        }else{
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        }
        if(isAdded){
            int iconWidth = menubarView.menubarIconOutter.getWidth();
            int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
            if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT){
                layoutParams.x = 0;
                maskParams.x = 0;
            }else{
                layoutParams.x = screenWidth;
                maskParams.x = screenWidth;
            }
            if(isShow) {
                int width = menubarView.menubarListContainer.getWidth() + iconWidth / 2 + radius;
                if (width > screenWidth) {
                    width = screenWidth;
                }
                menubarView.menubarScrollLayout.getLayoutParams().width = width;
                menubarView.menubarListLayout.getLayoutParams().width = width;
                layoutParams.width = width;
            }

            mWindowManager.updateViewLayout(menubarMask, maskParams);
            mWindowManager.updateViewLayout(menubarView, layoutParams);
        }
    }

    /**
     * Attaches at a corner. Example: screenHeight 1920 and icon dimension 120 put the bottom
     * corners at y 1800, and the right corners at x screenWidth minus 120. The mask takes the same
     * spot, and any other position falls back to the top-left.
     */
    private static void addMenubar(Activity activity, MenubarPosition position) {
        DenaStoreCnLog.i(TAG, "add menubar");
        if (!isInit) {
            init(activity);
        }

        int iconWidth = activity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        maskParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The mask is shrunk first so it is not left at the old place while the button moves.
        removeMask();
        switch (position) {
            case MENUBR_POSTION_LEFT_TOP:
                layoutParams.x = 0;
                layoutParams.y = 0;
                maskParams.x = 0;
                maskParams.y = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                break;
            case MENUBR_POSTION_LEFT_BOTTOM:
                layoutParams.x = 0;
                layoutParams.y = screenHeight - iconWidth;
                maskParams.x = 0;
                maskParams.y = screenHeight - iconWidth;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                break;
            case MENUBR_POSTION_RIGTH_TOP:
                layoutParams.x = screenWidth - iconWidth;
                layoutParams.y = 0;
                maskParams.x = screenWidth - iconWidth;
                maskParams.y = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                break;
            case MENUBR_POSTION_RIGHT_BOTTOM:
                layoutParams.x = screenWidth - iconWidth;
                layoutParams.y = screenHeight - iconWidth;
                maskParams.x = screenWidth - iconWidth;
                maskParams.y = screenHeight - iconWidth;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                break;
            default:
                layoutParams.x = 0;
                layoutParams.y = 0;
                maskParams.x = 0;
                maskParams.y = 0;
                menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                break;
        }

        addMenubar(false);
    }

    /**
     * The parameter isShow shadows the field: the parameter is the requested list state, while
     * MenubarController.isShow is the state before this call and is updated at the end. Height is
     * one icon; width is the capped list width when open or one icon when closed.
     */
    private static void addMenubar(boolean isShow){
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        int listWidth = menubarView.getMenubarListWidth();
        int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_scroll_radius"));
        int width = listWidth + iconWidth + radius;
        if(width > screenWidth){
            width = screenWidth;
        }

        layoutParams.height = iconWidth;
        maskParams.width = iconWidth;
        maskParams.height = iconWidth;
        menubarView.setVisibility(View.VISIBLE);

        if(isShow){
            menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
            layoutParams.width = width;
        }else{
            menubarView.menubarScrollLayout.setVisibility(View.GONE);
            layoutParams.width = iconWidth;
        }

        // First attach adds the mask and then the button; when paused both are added at zero size
        // with the button hidden, so onResume only has to relayout.
        if (!isAdded) {
            menubarReset(isShow);

            if(isPause) {
                DenaStoreCnLog.i(TAG, "is pause");
                layoutParams.width = 0;
                layoutParams.height = 0;
                maskParams.width = 0;
                maskParams.height = 0;
                menubarView.setVisibility(View.GONE);
            }
            mWindowManager.addView(menubarMask, maskParams);
            mWindowManager.addView(menubarView, layoutParams);
            isAdded = true;
            isAddMask = true;
        }else{
            // A silent button is returned to its full icons before the relayout.
            if(menubarView.menubarIconSilent.isShown()){
                menubarReset(isShow);
            }
            // For a right-docked button the mask comes back after 600 ms if the list was open, 200
            // ms if the mask was down and the list closed, and otherwise at once.
            if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
                long delayed = 0;
                if(MenubarController.isShow) {
                    delayed = 600;
                }
                if(!isAddMask && !MenubarController.isShow){
                    delayed = 200;
                }
                DenaStoreCnLog.i(TAG, "delayed:"+delayed);
                handler.sendEmptyMessageDelayed(MENUBAR_ADD_MASK_SHOW, delayed);
            }
            mWindowManager.updateViewLayout(menubarView, layoutParams);
        }

        // The idle countdown starts only for a closed list while not paused; an open list does not
        // start one here.
        if(!isShow && !isPause){
            addTimer();
        }
        MenubarController.isShow = isShow;
    }

    /**
     * Shows the normal inner and outer icons and hides the silent one; for a closed list the
     * window is set back to one icon width.
     */
    private static void menubarReset(boolean isShow){
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.VISIBLE);
        menubarView.menubarIconOutter.setVisibility(View.VISIBLE);
        menubarView.menubarIconSilent.setVisibility(View.GONE);
        if (!isShow) {
            layoutParams.width = iconWidth;
        }
    }


    /**
     * Silent state: only the silent icon shows, facing the docked side, and the window narrows to
     * half an icon. Example: icon 120 gives a 60-wide window; on the right, x is set to
     * screenWidth and the mask is taken down.
     */
    private static void menubarInSilent() {
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.GONE);
        menubarView.menubarIconOutter.setVisibility(View.GONE);
        menubarView.menubarIconSilent.setVisibility(View.VISIBLE);
        if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
            menubarView.menubarIconSilent.setImageDrawable(R.getDrawable("dena_store_cn_menubar_silent_left"));
        } else {
            menubarView.menubarIconSilent.setImageDrawable(R.getDrawable("dena_store_cn_menubar_silent_right"));
            layoutParams.x = screenWidth;
        }
        removeMask();
        layoutParams.width = iconWidth / 2;
        mWindowManager.updateViewLayout(menubarView, layoutParams);
    }

    /**
     * Restores full-size icons at one icon width, brings the mask back 200 ms later on the right
     * side, and restarts the idle countdown.
     */
    private static void menubarOutSilent() {
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_cn_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.VISIBLE);
        menubarView.menubarIconOutter.setVisibility(View.VISIBLE);
        menubarView.menubarIconSilent.setVisibility(View.GONE);
        layoutParams.width = iconWidth;
        mWindowManager.updateViewLayout(menubarView, layoutParams);
        if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
            handler.sendEmptyMessageDelayed(MENUBAR_ADD_MASK_SHOW, 200);
        }
        addTimer();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so each restart cancels the old one and
     * creates a new one-shot timer with its own thread.
     */
    private static void addTimer() {
        removeTimer();
        mTimer = new Timer();
        mTimer.schedule(new SilentTimerTask(), MENUBAR_IN_SILENT_TIME);
    }


    /**
     * Works when no timer exists; mTimer is null afterwards in every case.
     */
    private static void removeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }


    /**
     * Runs every view and window change posted by the touch listeners, the timer and the delayed
     * calls, one message at a time on the handler's looper.
     */
    static class MenubarHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MENUBAR_UPDATE:
                    // obj is the Boolean final flag sent by the touch listener; a final update
                    // also restarts the idle countdown.
                    boolean isFinish = (Boolean) msg.obj;
                    updateViewPosition(isFinish);
                    if (isFinish) {
                        addTimer();
                    }

                    break;
                case MENUBAR_IN_SILENT:
                    menubarInSilent();
                    break;
                case MENUBAR_OUT_SILENT:
                    menubarOutSilent();
                    break;
                case MENUBAR_ON_CLICK:
                    DenaStoreCnLog.i(TAG, "onclick");
                    // The direction follows the docked side: a left button opens rightward and
                    // closes leftward, a right button the reverse. isShow flips as soon as the
                    // animation starts, not when it ends.
                    if (!isShow) {
                        if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                            showMenubarList2Right(isAnimator);
                        } else {
                            showMenubarList2Left(isAnimator);
                        }
                    } else {
                        if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                            hideMenubarList2Left(isAnimator);
                        } else {
                            hideMenubarList2Right(isAnimator);
                        }
                    }
                    isShow = !isShow;
                    break;
                case MENUBAR_ADD_MASK_SHOW:
                    // Makes the mask visible and resizes it beside the button.
                    menubarMask.setVisibility(View.VISIBLE);
                    isAddMask = false;
                    addMask();
                    break;
                case MENUBAR_ADD_MASK_HIDE:
                    isAddMask = false;
                    menubarMask.setVisibility(View.GONE);
                    addMask();
                    break;
                // Ends the hide-then-show step used when the window was relaid out while
                // invisible, making its new size and place appear at once.
                case MENUBAR_SHOW_MENUBAR:
                    DenaStoreCnLog.i(TAG, "start time:"+System.currentTimeMillis());
                    menubarView.setVisibility(View.VISIBLE);
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                    break;
            }
        }
    }

    /**
     * It runs on the Timer's own thread, so it only posts MENUBAR_IN_SILENT and leaves the views to
     * the handler.
     */
    static class SilentTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.obtainMessage(MENUBAR_IN_SILENT).sendToTarget();
        }
    }

    /**
     * Posts the app's package name as bundleId to the menubar API. A non-empty menubar_button_list
     * is sorted by ascending priority, with entries lacking one counting as 0, and then replaces
     * the shared list and refreshes the view. An empty list, a parse error or a failed request
     * leaves the current entries in place.
     */
    private static void getMenubarList() {
        DenaStoreCnLog.i(TAG, "getMenubarList");
        String url = Const.getMenubarListApi(mActivity);
        Map<String, String> map = new HashMap<>();
        map.put("bundleId", mActivity.getPackageName());
        JSONObject jsonObject = new JSONObject(map);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        DenaStoreCnLog.i(TAG, "menubar list:" + jsonObject);
                        JSONArray menubarArray = jsonObject.optJSONArray("menubar_button_list");
                        if (menubarArray != null && menubarArray.length() > 0) {
                            // A JSONException on any element drops the whole response, since temp
                            // is only copied into the shared list after the loop and sort finish.
                            try {
                                List<JSONObject> temp = new ArrayList<>();
                                int count = menubarArray.length();
                                for (int i = 0; i < count; i++) {
                                    temp.add(menubarArray.getJSONObject(i));
                                }

                                Collections.sort(temp, new Comparator<JSONObject>() {
                                    @Override
                                    public int compare(JSONObject lhs, JSONObject rhs) {
                                        int priority1 = lhs.optInt("priority");
                                        int priority2 = rhs.optInt("priority");
                                        return priority1 - priority2;
                                    }
                                });

                                if (temp != null && !temp.isEmpty()) {
                                    if (menubarList == null) {
                                        menubarList = new ArrayList<>();
                                    }
                                    menubarList.clear();
                                    menubarList.addAll(temp);
                                    menubarView.setMenubarList(menubarList);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        DenaStoreCnLog.e(TAG, "getMenubarList error");
                        DenaStoreCnLog.e(TAG, "errorMsg:" + DenaStoreCnUtil.getErrorMsgFromVolleyError(volleyError));
                    }
                });
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }

    /**
     * Only logs the request code; nothing else is done with the result.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        DenaStoreCnLog.i(TAG, "onRequestPermissionsResult");
        DenaStoreCnLog.i(TAG, "requestCode:"+requestCode);
    }

    /**
     * Only logs the request and result codes; the returned data is not read.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        DenaStoreCnLog.i(TAG, "onActivityResult");
        DenaStoreCnLog.i(TAG, "requestCode:"+requestCode);
        DenaStoreCnLog.i(TAG, "resultCode:"+resultCode);
    }
}
