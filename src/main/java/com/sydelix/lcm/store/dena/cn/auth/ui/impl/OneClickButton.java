/*
 * Offers one-click login as an entry in the login method picker. A click disables the picker,
 * shows a progress dialog and starts authorization through OneClickUtil. On success the token goes
 * to the listener given to the button. On error the picker is enabled again and reopened if it is
 * hidden, and any non-empty message is shown as a toast.
 */
package com.sydelix.lcm.store.dena.cn.auth.ui.impl;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnGetCredential;
import com.sydelix.lcm.store.dena.cn.auth.oneclick.OneClickUtil;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.ProgressDialog;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;

public class OneClickButton extends LoginButton {

	/**
	 * Created on the first click and reused by later clicks; both callbacks dismiss it.
	 */
	private ProgressDialog progressDialog;
	
	public OneClickButton(Activity activity) {
		super(activity);
	}

	public OneClickButton(Activity activity, OnGetCredential onGetCredential) {
		super(activity, onGetCredential);
	}
	
	@Override
	public Drawable getIconDrawable() {
		return R.getDrawable("dena_store_cn_login_quick_icon");
	}

	@Override
	public String getText() {
		return R.getString("dena_store_cn_auth_picker_text_quick_login");
	}

	@Override
	public void onClick(View v) {
	    DenaStoreCnProvider.launchLoginPicker = false;
		// Only the error callback below enables the picker again; on success it stays disabled.
		LoginMethodPickerDialog.setEnable(false);
		if(progressDialog == null){
			progressDialog = new ProgressDialog(mActivity);
		}
		progressDialog.show();
		OneClickUtil.getInstance(mActivity).authorization(new OnGetCredential() {
			
			@Override
			public void onGetToken(String userId, String token) {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				onGetCredential.onGetToken(userId, token);
			}
			
			@Override
			public void onError(int code, String msg) {
				LoginMethodPickerDialog.setEnable(true);
				if(!LoginMethodPickerDialog.isShown()){
					LoginMethodPickerDialog.showDialog(mActivity, onGetCredential, false);
				}
				if(progressDialog != null){
					progressDialog.dismiss();
				}

				if (!TextUtils.isEmpty(msg)) {
					DenaStoreCnUtil.showShortToast(mActivity, msg);
					
				}
			}
		});
	}

}
