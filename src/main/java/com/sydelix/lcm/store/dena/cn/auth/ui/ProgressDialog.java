/*
 * Untitled wait dialog whose layout is looked up by name. Its transparent window background leaves
 * only the layout visible, and because it cannot be cancelled, the code that shows it must also
 * dismiss it.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.sydelix.lcm.store.dena.cn.util.LCMResource;

/**
 * 登录时的等待框，不能取消
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LCMResource.getInstance(context).getLayoutForId("dena_store_cn_progress_dialog_layout"));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }
}
