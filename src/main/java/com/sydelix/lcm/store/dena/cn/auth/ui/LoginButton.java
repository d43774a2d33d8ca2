/*
 * Abstract clickable tile. The constructor inflates a named layout into the frame, fills its icon
 * and label from the subclass's getIconDrawable and getText, and registers the button as its own
 * click listener. A subclass therefore supplies onClick, the one method View.OnClickListener
 * requires.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

/**
 * 登录方式选择框中一种登录方式的按钮，图标和文字由子类给出
 */
public abstract class LoginButton extends FrameLayout implements View.OnClickListener {

    /**
     * 国际化
     */
    protected LCMResource R;

    protected Activity mActivity;

    /**
     * 登录结果的回调
     */
    protected OnGetCredential onGetCredential;

    public LoginButton(Activity activity) {
        // This form leaves onGetCredential null.
        this(activity, null);
    }

    public LoginButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity);
        mActivity = activity;
        this.onGetCredential = onGetCredential;
        R = LCMResource.getInstance(activity);
        LayoutInflater.from(activity).inflate(R.getLayoutForId("dena_store_cn_auth_login_button_layout"), this, true);
        ((ImageView) findViewById(R.getId("dena_store_cn_auth_login_button_icon"))).setImageDrawable(getIconDrawable());
        ((TextView) findViewById(R.getId("dena_store_cn_auth_login_button_text"))).setText(getText());
        setOnClickListener(this);
    }

    /**
     * 按钮的图标
     */
    public abstract Drawable getIconDrawable();

    /**
     * 按钮的文字
     */
    public abstract String getText();
}
