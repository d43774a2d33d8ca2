/*
 * View for the floating menu bar. The constructor inflates a named layout into itself and exposes
 * its icons and list views as public fields for other code to drive. setMenubarList turns JSON
 * objects into MenubarButton children, getMenubarListWidth sums their widths with margins, and
 * resetMenubar pins the list to the left or right edge.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.json.JSONObject;

import java.util.List;

/**
 * 浮动菜单的视图：外圈图标、内圈图标、静默图标，以及可展开的按钮列表
 */
public class MenubarView extends RelativeLayout {

    public ImageView menubarIconSilent;
    public ImageView menubarIconInner;
    public ImageView menubarIconOutter;
    public HorizontalScrollView menubarScrollLayout;
    public RelativeLayout menubarListLayout;
    public LinearLayout menubarListContainer;

    private LCMResource R;

    public MenubarView(Context context) {
        super(context);
        R = LCMResource.getInstance(context);
        // Inflating with this view as root attaches the layout's views as its children, which is
        // why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.getLayoutForId("dena_store_cn_menubar_layout"), this);
        menubarIconSilent = (ImageView) findViewById(R.getId("menubar_icon_silent"));
        menubarIconInner = (ImageView) findViewById(R.getId("dena_store_cn_menubar_icon_inner"));
        menubarIconOutter = (ImageView) findViewById(R.getId("dena_store_cn_menubar_icon_outter"));
        menubarScrollLayout = (HorizontalScrollView) findViewById(R.getId("menubar_scroll_layout"));
        menubarListLayout = (RelativeLayout) findViewById(R.getId("menubar_list_layout"));
        menubarListContainer = (LinearLayout) findViewById(R.getId("menubar_list_container"));
    }

    /**
     * 按顺序为每一项生成一个MenubarButton，替换原有的按钮
     */
    public void setMenubarList(List<JSONObject> list) {
        // Clearing first makes each call replace the row, and a null list leaves it empty.
        menubarListContainer.removeAllViews();
        if (list == null) {
            return;
        }
        // The same margin is applied to both sides of every button, so adjacent buttons sit two
        // margins apart.
        int margin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
        for (JSONObject obj : list) {
            MenubarButton button = new MenubarButton(getContext());
            button.setMenubarObj(obj);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin;
            params.rightMargin = margin;
            menubarListContainer.addView(button, params);
        }
    }

    /**
     * 列表的宽度：每个按钮的宽度加上左右边距
     */
    public int getMenubarListWidth() {
        int width = 0;
        for (int i = 0; i < menubarListContainer.getChildCount(); i++) {
            // The cast holds only while every child was added by setMenubarList.
            MenubarButton button = (MenubarButton) menubarListContainer.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            // Example: three buttons whose getBoundWidth is 40, with a margin of 8, give 3 × (40 +
            // 8 + 8) = 168.
            width += button.getBoundWidth() + params.leftMargin + params.rightMargin;
        }
        return width;
    }

    /**
     * 按展开方向摆放列表：isRight为true时向右展开（列表靠左），否则向左展开（列表靠右）
     */
    public void resetMenubar(boolean isRight) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menubarListLayout.getLayoutParams();
        // RelativeLayout treats a rule value of 0 as absent, so exactly one of the two edge
        // alignments is active after each call.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, isRight ? RelativeLayout.TRUE : 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isRight ? 0 : RelativeLayout.TRUE);
    }
}
