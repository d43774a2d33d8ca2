/*
 * Hosts the Unity player inside a native activity and bridges it to the LCM SDK for init, login,
 * session, wallet and purchase flows. Unity calls the static entry points, which forward to the
 * single instance stored in mainActivity by onCreate, and results go back as UnitySendMessage
 * calls to the "LCMCallBack" object. SDK results arrive through the EventHandler built in
 * onCreate, which caches the access token, user, bundle list and balance in fields that the static
 * entry points later read. The expected order is init, then login: onLoginComplete loads the
 * bundle list that the purchase calls index into, and session updates refresh the balance that
 * getPayItemList reports. Input, focus, lifecycle and activity results are forwarded to the Unity
 * player, the SDK or both.
 */
package com.sydelix.h10000002.denacn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.sydelix.h10000002.denacn.util.Base64;
import com.sydelix.h10000002.denacn.util.Base64DecoderException;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UnityPlayerNativeActivity extends NativeActivity{
	/**
	 * Assigned in onCreate; every static entry point dereferences it, so Unity must not call them
	 * before onCreate has run.
	 */
	public static UnityPlayerNativeActivity mainActivity;
	
    public static final String TAG = "SampleActivity";
    private final int L_COIN_SWITCHER = 1;
    private LCMApplication application;
    private boolean isFirstOnSessionUpdateComplete = true;

    protected UnityPlayer mUnityPlayer;
    /**
     * Login payload in the form "token#user#<user json>#decodedAccessToken#<decoded parts>", built
     * by onLoginComplete and onSessionUpdate and reset to empty on session or init errors.
     */
    private String lastOnSessionUpdate;
    private String lastOnSessionError;
    private String lastOnRemoteMessage;
    public static User mUser = null;
    /**
     * Set only by onSessionUpdate; getSDKLoginInfo treats the empty string as not logged in.
     */
    public static String accessToken = "";
    /**
     * Kept so a later session error can close the retry dialog still on screen before showing a
     * new one.
     */
    private Dialog onSessionErrorDialog;
    private LCMSDK.EventHandler eventHandler;
    private boolean hasBundleList;
    /**
     * Null until initPayItem succeeds after login; payItem and payOnlyPurchase index into it, and
     * its order is the order of the items sent in the payItemList JSON.
     */
    private List<VCBundle> vcBundleList;
    /**
     * Dialog texts used by the error and retry dialogs below.
     */
    public String csNetWorkRetry = "网络连接异常,是否重试?";
    public String csYes = "是";
    public String csInfo = "提示";
    public String csNo = "否";
    public String csOK = "确认";
    public String csOtherLogin = "帐号在其它设备登录,点确定后退出游戏";
    public String csError = "错误";
    private Boolean isShowMoney = false;
    private List<SocialInfo> mLinkInfo;
    private List<IdBean> mIdBeanList;
    /**
     * Sum of paid and free balance from the last successful updateBalance; stays 0 until then and
     * is reported to Unity with the item list.
     */
    private int lmoney = 0;
    /**
     * Becomes true only after getLinkInfo succeeds in onLoginComplete; onSessionError uses it to
     * choose immediate re-login over the retry-once path.
     */
    private boolean isLogin = false;
    private boolean isGameLogout = false;
    public static String myEnv;
    /**
     * Retry gates: the first init or login failure retries silently and clears the flag, the next
     * one shows a dialog, and pressing the positive button sets the flag again so one more silent
     * retry is allowed.
     */
    private boolean isReInit = true;
    private boolean isReTry = true;

    /**
     * Each static bridge returns 1 as soon as the work is started; real outcomes reach Unity only
     * through UnitySendMessage.
     */
    public static int SDKinit(){
    	mainActivity.LCMinit();
    	return 1;
    }
    
    public static int login(){
    	mainActivity.LCMlogin();
    	return 1;
    }
    
    
    public static  int logout(){
    	Log.d(TAG,"logout");
    	mainActivity.LCMlogout();
    	return 1;
    }
    
    public static int exitSDK(){
    	mainActivity.LCMExit();
    	return 1;
    }
    
    public static int getPayItemList(){
    	mainActivity.initPayItemLstToJson();
		return 1;
    }
    
    /**
     * Copies the fields of each cached bundle into a payItemInfo, adds the count and current
     * balance, serializes with Gson and sends it to "payItemList". Example: two bundles and a
     * balance of 30 give a two-entry payItemObjLst with count 2 and lmoney 30; before bundles load
     * the list is empty and count is 0. The per-item lmoney field is never filled, so it
     * serializes as 0.
     */
    public void initPayItemLstToJson(){
        payItemList payLstObj = new payItemList();
        payLstObj.payItemObjLst = new ArrayList<payItemInfo>();
        
    	// A null list, meaning bundles not loaded yet, is handled the same as an empty one.
    	int count = vcBundleList == null ? 0 : vcBundleList.size();
        
        if (count > 0) {
            for (int i = 0; i < count; i++) {
            	VCBundle vcBundle = vcBundleList.get(i);
            	payItemInfo itemobj = new payItemInfo();
            	itemobj.sku = vcBundle.getSku();
            	itemobj.itemName = vcBundle.getItemName();
            	itemobj.bundleDesc = vcBundle.getBundleDesc();
            	itemobj.priceTier = vcBundle.getPriceTier();
            	itemobj.value = vcBundle.getValue();
            	itemobj.displayPrice = vcBundle.getDisplayPrice();
            	itemobj.price = vcBundle.getPrice();
            	payLstObj.payItemObjLst.add(itemobj);
            }
        }
        
        payLstObj.count = count;
        payLstObj.lmoney = lmoney;
        
        Gson js = new Gson();
    	String tempjson = js.toJson(payLstObj);
    	Log.d(TAG,"tempjson:"+tempjson);
    	UnityPlayer.UnitySendMessage("LCMCallBack","payItemList",tempjson);
    }
    
    /**
     * Index is a position in vcBundleList, matching the order of the payItemList JSON; serOrder is
     * passed through as the second argument of VCBundle.purchase; just_substract chooses between
     * buying and spending directly.
     */
    public static  int payItemOrder(int Index,String serOrder,int just_substract){
        Log.d(TAG,"payItemOrder: Index:" + String.valueOf(Index));
        Log.d(TAG,"payItemOrder: serOrder:" + serOrder);
    	mainActivity.checkAndPay(Index,serOrder,just_substract);
    	return 1;
    }

    public static int onlyPurchase() {
    	mainActivity.payOnlyPurchase();
    	return 1;
    }

    /**
     * Re-sends the same payload format as onSessionUpdate, built from the current accessToken and
     * mUser, so it only sends anything after a session update has stored a token.
     */
    public static int getSDKLoginInfo(){
    	if(!"".equals(accessToken)){
    		String decodedAccessToken = mainActivity.getDeCodeAccessToken(accessToken);
    		String usrjson = mainActivity.getUserJson(mUser);
    		String lastOnSessionUpdate = accessToken +"#user#"+ usrjson + "#decodedAccessToken#" +decodedAccessToken;
    		UnityPlayer.UnitySendMessage("LCMCallBack","LCMLoginComplete",lastOnSessionUpdate);
    	} else{
    		Log.d(TAG,"getSDKLoginInfo is null");
    	}
    	return 1;
    }

    public static  int CreateRole(final String roleid,final String rolename,final String zoneid){
    	mainActivity.roleEvent(roleid, rolename, zoneid);
    	return 1;
    }
    
    public static  int updateMoney(){
    	mainActivity.updateBalance();
    	return 1;
    }
    
    /**
     * Builds a JSON object with role id, role name, zone id and the current time in milliseconds
     * as a string, and hands it to LCMSDK.setExtra under the "CreateRole" event on the UI thread.
     */
    public void roleEvent(final String roleid,final String rolename,final String zoneid){
        runOnUiThread(new Runnable(){
        	public void run(){
        		String event = "CreateRole";
        		HashMap<String, Object> infoMap = new HashMap<String, Object>();
        		infoMap.put("roleId",roleid); 
        		infoMap.put("roleName", rolename); 
        		infoMap.put("zoneId", zoneid); 
        		infoMap.put("createRoleTime", String.valueOf(System.currentTimeMillis())); 

        		JSONObject jsonExtraData = new JSONObject(infoMap); 

        		LCMSDK.setExtra(event,jsonExtraData.toString());
        		Log.d(TAG,"roleEvent finish");
        	}
        });
    }
    
    
    /**
     * Gson turns these field names into JSON keys, so renaming a field changes what the Unity side
     * parses.
     */
    public static class payItemInfo{
    	public String sku;
    	public String itemName;
    	public String bundleDesc;
    	public String priceTier;
    	public int value;
    	public String displayPrice;
    	public double price;
    	public int lmoney;
    }
	
    public static class payItemList{
    	public ArrayList<payItemInfo>payItemObjLst;
    	public int count;
    	public int lmoney;
    }
    
    public static class LCMExtraObj {
    	public String zoneName;
        public String zoneId;
        
    	public String roleLevel;
    	public String roleName;
    	public String roleId;
    	
        public String createRoleTime;
        public String balance;
        public String vip;
        
        public String partyName;
    }
    /**
     * Only the user id and store type are exposed to Unity through getUserJson.
     */
    public static class MyUser{
    	public String userId;
    	public String storeType;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    /**
     * Only ACTION_MULTIPLE events are injected into Unity here; other key events take the normal
     * path and reach Unity through onKeyDown and onKeyUp.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
    /**
     * just_substract 0 starts a purchase of the bundle at Index; any other value skips the
     * purchase and tells Unity to spend at once, with an empty order id.
     */
    public void checkAndPay(int Index,String serOrder,int just_substract){
    	if(just_substract == 0){
    		payItem(Index,serOrder);
    	} else{
    		Log.d(TAG,"L money is enough");
    		UnityPlayer.UnitySendMessage("LCMCallBack","LCMItemSpend","");
    	}
    }
    
    /**
     * Sends the same LCMItemSpend message as a successful purchase, carrying the given order id.
     */
    public void spendSer(String sdkOrder){
    	Log.d(TAG,"spendSer sdkOrder:" + sdkOrder);
		UnityPlayer.UnitySendMessage("LCMCallBack","LCMItemSpend",sdkOrder);
    }
    
    /**
     * Buys the first bundle with an empty second argument, so vcBundleList is expected to be
     * loaded and non-empty. Errors are only logged and nothing reaches Unity; on success a dialog
     * is shown whose OK button calls updateBalance, which in turn sends setLMoney.
     */
    public void payOnlyPurchase() {
    	runOnUiThread(new Runnable(){
    		public void run(){
    			VCBundle vcBundle = vcBundleList.get(0);
    			vcBundle.purchase(UnityPlayerNativeActivity.this, "",new Wallet.WalletCallback() {

					@Override
					public void onComplete(Wallet wallet,
							JSONObject payInfo, String memo, LCMError error) {
						if (error != null) {
							String msg = "Purchase error. " + "\n"
									+ "error: " + error;
							Log.e(TAG, msg);

						} else {
							// SUCCESS
							new AlertDialog.Builder(UnityPlayerNativeActivity.this)
									.setTitle("测试").setMessage("充值成功")
									.setPositiveButton(csOK,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													updateBalance();
												}
											}).create().show();

						}

					}
				});
    		}
    	});
    }
    
    /**
     * Posts the purchase to the UI thread and returns false immediately, so the return value
     * carries no result. A failure sends LCMItemPayStop with the error text; a success sends
     * LCMItemSpend with the order id.
     */
    public boolean payItem(int Index,String serOrder){
    	runOnUiThread(new Runnable(){
        	public void run(){
        	VCBundle vcBundle = vcBundleList.get(Index);
			vcBundle.purchase(UnityPlayerNativeActivity.this,serOrder,new Wallet.WalletCallback() {
				@Override
				public void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error) {
					if (error != null) {
						String msg = "Purchase error. " + "\n"
								+ "error: " + error;
						Log.e(TAG, msg);
		            	UnityPlayer.UnitySendMessage("LCMCallBack","LCMItemPayStop",msg);
					} else {
	                    // SUCCESS
	                    String orderId = "";
	                    // When payInfo is null the order id stays empty and payType is logged as
	                    // "null".
	                    String payType = null;
	                    if (payInfo != null) {
	                        orderId = payInfo.optString("orderId");
	                        payType = payInfo.optString("payType");
	                    }

	                    String msg = "Purchase success. " +
	                            "\npaidBalance: " + wallet.getPaidBalance() +
								"\nfreeBalance: " + wallet.getFreeBalance() +
								"\ncurrency: " + wallet.getCurrency() +
								"\norderId: " + orderId +
								"\npayType: " + payType;
	                    Log.d(TAG, msg);

	                    //Now do the item spend
						UnityPlayer.UnitySendMessage("LCMCallBack","LCMItemSpend",orderId);
	                }
				}
	        });
        	}
        });
		return false;
    }
    
    /**
     * Splits the token on dots and, only when there are exactly three parts, Base64-decodes the
     * first two. Example: "aaa.bbb.ccc" yields "\"p1\":" + decode(aaa) + ",\"p2\":" + decode(bbb),
     * a JSON member fragment without braces that callers append to the payload. The third part is
     * never decoded. Null, empty or not-three-part input, or a decode failure, yields "".
     */
    public String getDeCodeAccessToken(String pAccessToken){
		String res = "";
		if(pAccessToken != null && pAccessToken.length()>0){
			// split takes a regex, so the dot is escaped to split on literal dots.
			String[] atArray = pAccessToken.split("\\.");
			if(atArray != null && atArray.length == 3){
				try {
					// new String(byte[]) uses the platform default charset for the decoded bytes.
					String p1 = new String(Base64.decode(atArray[0].getBytes()));
					String p2 = new String(Base64.decode(atArray[1].getBytes()));
					res = "\"p1\":"+ p1 + ",\"p2\":"+ p2;
				} catch (Base64DecoderException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
    
	/**
	 * Serializes only the user id and store type, for example {"userId":"42","storeType":...}, and
	 * also overwrites the static mUser; a null user yields "" and leaves mUser unchanged.
	 */
	public String getUserJson(User user) {
		String usrjson = "";
		if (user != null) {
			Gson js = new Gson();
			mUser = user;
			MyUser tmpUser = new MyUser();
			tmpUser.userId = String.valueOf(user.getUserId());
			tmpUser.storeType = user.getStoreAccount().getStoreType();
			usrjson = js.toJson(tmpUser);
		}
		return usrjson;
	}
    
	/**
	 * Replaces mIdBeanList only on success; on error the previous list is kept.
	 */
	private void updateIdBean() {
		Log.d(TAG, "Update IdBeanList because status in IdBean has changed");
		LCMSDK.getAllUserIds(this, new LCMSDK.OnGetAllUserIdsComplete() {
			@Override
			public void onComplete(List<IdBean> idBeanList, LCMError error) {
				if (error == null) {
					mIdBeanList = idBeanList;
				}
			}
		});
	}

	/**
	 * Asks the wallet for the current balance; on success lmoney becomes paid plus free balance
	 * (20 paid and 5 free give 25) and "25" is sent to setLMoney. On error lmoney keeps its old
	 * value and Unity is not notified.
	 */
	public void updateBalance(){
        		Wallet.getCurrentBalance(this,new Wallet.WalletCallback(){
    				@Override
    				public void onComplete(Wallet wallet, JSONObject payInfo,
    						String memo, LCMError error) {
    					Log.d(TAG,"getCurrentBalance complete");
    					if(error == null){
    						lmoney = wallet.getPaidBalance() + wallet.getFreeBalance();
    						String strMoney = String.valueOf(lmoney);
    						Log.d(TAG,"L money:"+strMoney);
    						UnityPlayer.UnitySendMessage("LCMCallBack","setLMoney",strMoney);
    					} else {
    						Log.e(TAG,"LCMError: " + error);
    					}
    				}});
	}
    
	/**
	 * Login is posted to the UI thread; the result arrives later through onLoginComplete or
	 * onSessionError.
	 */
	public void LCMlogin(){
		Log.d(TAG,"will LCMlogout");
    	runOnUiThread(new Runnable(){
        	public void run(){
        		Log.d(TAG,"LCMlogout");
        		LCMSDK.login();
        	}
        });
	}
	
	/**
	 * Runs on the calling thread and needs eventHandler to be built already, which onCreate does
	 * before its own call; a call from Unity through SDKinit starts another init with the same
	 * handler.
	 */
	public void LCMinit(){
		Log.d(TAG,"will LCMinit");
        		LCMSDK.init(this, eventHandler);
	}
	
	public void LCMlogout(){
		Log.d(TAG,"will LCMlogout");
    	runOnUiThread(new Runnable(){
        	public void run(){
        		Log.d(TAG,"LCMlogout");
                isGameLogout = true;
                LCMSDK.logout();
        	}
        });
	}
	
	/**
	 * Ends the activity and then the whole process.
	 */
	public void LCMExit(){
		finish();
		System.exit(0);
	}

    /**
     * On success stores the bundles and passes them to LCMSDK.recover; on error vcBundleList keeps
     * its previous value, which is null on the first login.
     */
    void initPayItem() {
    	VCBundle.getAsList(this, new VCBundle.VCBundleCallback() {
			@Override
			public void onComplete(List<VCBundle> bundles,
					LCMError error) {
				if (error == null) {
					vcBundleList = bundles;
					Log.d(TAG, "init vcBundleList");
					LCMSDK.recover(UnityPlayerNativeActivity.this, vcBundleList);
				}
			}
		});
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        // Takes the window surface away from NativeActivity's own handling so the UnityPlayer view
        // set below can render into the window.
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        
        isGameLogout = false;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // Published before LCMinit so any static bridge called from Unity afterwards finds this
        // instance.
        mainActivity = this;
        lmoney = 0;
        isLogin = false;
        isReTry = true;
        
        isShowMoney = false;
        /*
         * The application class has to extend LCMApplication.
         */
        application = (LCMApplication) getApplication();

        /*
         * Callbacks from LCMSDK.
         */
        eventHandler = new LCMSDK.EventHandler() {
            /**
             * Called when a remote message arrives.
             *
             * @param message
             * @param extras
             */
            public void onRemoteMessage(String message, String extras) {
                // The message is only stored and logged; the posted runnable does nothing.
                lastOnRemoteMessage = "message: " + message + "\nextras: " + extras;
                Log.d(TAG, lastOnRemoteMessage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            /**
             * Notify that LCMSDK has done the quit works.
             * @param extra
             */
            public void onQuitComplete(String extra) {
            }

            /**
             * Called when a request to the LCM server has failed.
             * @param error
             */
            public void onSessionError(LCMError error) {
                // Closes any retry dialog left by an earlier error so only one is on screen at a
                // time.
                dismissOnSessionErrorDialog();
                lastOnSessionError = "errorCode: " + error.getErrorCode() +
                        "\nerrorMsg: " + error.getErrorMsg() + "\nerrorType: " + error.getErrorType();
                Log.e(TAG, lastOnSessionError);
                // A session taken by another device shows a dialog whose OK button finishes the
                // activity, with no retry.
                if(error.getErrorType() == LCMError.ErrorType.AUTH_SESSION_OCCUPIED){
                	new AlertDialog.Builder(UnityPlayerNativeActivity.this).setTitle(csError)
					.setMessage(csOtherLogin).setPositiveButton(csOK, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
			            	finish();
						}
					}).create().show();
                } else{
                	// The two runnables run in posting order on the UI thread: the login payload
                	// is cleared first, then the retry logic below runs.
                	runOnUiThread(new Runnable() {
                		@Override
                    	public void run() {
                        	lastOnSessionUpdate = ""; 
                        }
                	});

                	runOnUiThread(new Runnable() {
                		@Override
                    	public void run() {
                        	String msg = csNetWorkRetry;
                        	// Only a store credential error changes the dialog text; all other
                        	// error types keep the network retry text.
                        	if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR){
                        		msg = "Auth error. Retry?";
            		        }
                        	try{
			                   	 // Once logged in, every session error re-logs in at once with no
			                   	 // dialog and no retry limit; before login the isReTry gate allows
			                   	 // one silent retry before asking the user.
			                   	 if(isLogin){
			                     	LCMSDK.login();
			                     } else{
                                if (isReTry) {
                                    isReTry = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LCMSDK.login();
                                        }
                                    });
                                } else {
                                    onSessionErrorDialog =
                                            new AlertDialog.Builder(UnityPlayerNativeActivity.this).setTitle(csInfo)
                                                    .setMessage(msg)
                                                    .setPositiveButton(csYes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            isReTry = true;
                                                            LCMSDK.login();
                                                            dialog.dismiss();
                                                        }
                                                    }).setNegativeButton(csNo, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            }).create();
                                    // Not cancelable, so the user must choose retry or quit.
                                    onSessionErrorDialog.setCancelable(false);
                                    onSessionErrorDialog.show();
                                }
                            }
			            }catch(Exception e){
			            	e.printStackTrace();
			            }
                    }
                });
            }
            }

            /**
             * Called when the session has been updated; the balance is refreshed afterwards.
             */
            public void onSessionUpdate(String pAccessToken, User user) {
            	// The only place the static accessToken is set; the payload is sent to Unity first
            	// and the balance refresh follows, so setLMoney arrives after LCMLoginComplete.
            	accessToken = pAccessToken;
            	mUser = user;
            	String usrjson = getUserJson(user);
            	String decodedAccessToken = getDeCodeAccessToken(accessToken);
            	Log.e(TAG, "usrjson:" + usrjson);
            	Log.e(TAG, "decodedAccessToken:" + decodedAccessToken);
            	lastOnSessionUpdate = accessToken +"#user#"+ usrjson + "#decodedAccessToken#" +decodedAccessToken;
            	UnityPlayer.UnitySendMessage("LCMCallBack","LCMLoginComplete",lastOnSessionUpdate);
                updateBalance();
            }

            /**
             * Called when a major update for the application is available.
             * 
             * @param updater
             * 
             */
            @Override
            public void onUpdate(LCMUpdater updater) {
                 Log.d(TAG, "onUpdate. updater:" + updater.toString());
                // This app will handle major update by itself.
                // Otherwise, just call updater.continueProcessing();
                final String curAppVersion = (String)application.loadAppInfo(UnityPlayerNativeActivity.this).get("appVersion");
                if (!curAppVersion.equals(updater.getTargetAppVersion())) {
                    // SDK default UI for updating.
                    updater.showDefaultUI();
                } else {
                    // Already the latest major version, continue processing.
                    updater.continueProcessing();
                }
            }

            /**
             * Called when an announcement is available for display.
             * 
             * @param announcement
             * 
             */
            @Override
            public void onAnnouncement(LCMAnnouncement announcement) {
                Log.d(TAG, "onAnnouncement. announcement:" + announcement);
                // Pre-login announcements are always shown; otherwise the error code decides
                // between nothing, a logged failure, and showing the announcement.
                if (announcement.isBeforeLoginAnnouncement()) {
                    // SDK default UI for the announcement.
                    announcement.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                } else {
                    if (announcement.getErrorCode() == LCMError.ErrorType.ANNOUNCEMENT_NONE.getErrorCode()) {
                        // No announcement
                        Log.d(TAG, "No announcement");
                    } else if (announcement.getErrorCode() == LCMError.ErrorType.ANNOUNCEMENT_ERROR.getErrorCode()) {
                        Log.d(TAG, "Check announcement error");
                        // Check announcement failed
                    } else {
                        // SDK default UI for the announcement.
                        announcement.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
                            @Override
                            public void onDismiss() {

                            }
                        });
                    }
                }
            }

            /**
             * Called when an activation code is requested from the user.
             * 
             * @param activation
             * 
             */
            @Override
            public void onActivation(LCMActivation activation) {
                Log.d(TAG, "onActivation. activation:" + activation);
                // The code entered by the user is only logged; the SDK handles the activation
                // itself.
                activation.showDefaultUI(new LCMActivation.ActivationCallback() {
                    @Override
                    public void onDismiss(String code) {
                        Log.d(TAG, "ActivationCallback.onDismiss(). code:" + code);
                    }
                });
            }

            /**
             * After logout the session is cleaned up and the game is quit.
             */
            public void onLogoutComplete(String extra) {
                // Clears the cached id list and then ends the process, so nothing runs after
                // logout completes.
                Log.d(TAG, "onLogoutComplete:" + extra);
                mIdBeanList = null;
                finish();
                System.exit(0);
            }

            /**
             * Called once the user has logged in.
             */
            public void onLoginComplete(String accessToken, User user) {
                mUser = user;
                String usrjson = getUserJson(user);
                String decodedAccessToken = getDeCodeAccessToken(accessToken);
                Log.e(TAG, "usrjson:" + usrjson);
                Log.e(TAG, "decodedAccessToken:" + decodedAccessToken);
                lastOnSessionUpdate = accessToken +"#user#"+ usrjson + "#decodedAccessToken#" +decodedAccessToken;
                
                LCMSDK.checkAnnouncement();
                
                initPayItem();
                
                mUser.getLinkInfo( UnityPlayerNativeActivity.this, new User.GetLinkInfoCallback(){
                    @Override
                    public void onComplete(List<SocialInfo> linkInfo, LCMError error) {
                        // On error isLogin stays false and Unity gets no LCMLoginComplete from
                        // this login.
                        if (error != null) {
                            String errorMsg = "getLinkInfo failed." + "\n" + "errorCode:" + error.getErrorCode() + "\n" +
                                    "errorMsg:" + error.getErrorMsg();
                            Log.e(TAG, errorMsg);

                        } else {
                            Log.d(TAG, "getLinkInfo success");
                            mLinkInfo = linkInfo;
                            isLogin = true;
                            UnityPlayer.UnitySendMessage("LCMCallBack","LCMLoginComplete",lastOnSessionUpdate);
                        }
                    }
                });
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lastOnSessionError = "";
                    }
                });
            }

            @Override
			public void onInitError(LCMError error) {
            	lastOnSessionError = "errorCode: " + error.getErrorCode() +
                        "\nerrorMsg: " + error.getErrorMsg() + "\nerrorType: " + error.getErrorType();
                Log.e(TAG, lastOnSessionError);
            	runOnUiThread(new Runnable() {
            	public void run() {
                    lastOnSessionUpdate = ""; 
                }
            	});

            	runOnUiThread(new Runnable() {
            	public void run() {
                String msg = csNetWorkRetry;
            	// Here the account error type, not the credential error type used for session
            	// errors, switches to the auth retry text.
            	if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR){
            		msg = "Auth error. Retry?";
		        }
            	try{
                    // The first init failure retries silently; the next shows the dialog, and
                    // pressing OK allows another silent retry.
                    if (isReInit) {
                        isReInit = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LCMSDK.init(UnityPlayerNativeActivity.this, eventHandler);
                            }
                        });
                    } else {
						onSessionErrorDialog = new AlertDialog.Builder(UnityPlayerNativeActivity.this)
								.setTitle(csInfo).setMessage(msg)
								.setPositiveButton(csOK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
                                                isReInit = true;
                                                LCMSDK.init(UnityPlayerNativeActivity.this, eventHandler);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(csNo,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .create();
                        // Not cancelable, so the user must choose retry or quit.
                        onSessionErrorDialog.setCancelable(false);
                        onSessionErrorDialog.show();

                    }
                }catch(Exception e){
                	e.printStackTrace();
                }
                   
                }
            	});
			}
        };
        
        //初始化
        LCMinit();
        
    }

    private void dismissOnSessionErrorDialog() {
        // Dismissing a dialog that is not showing is avoided, and a null field means no dialog was
        // created yet.
        if (onSessionErrorDialog != null && onSessionErrorDialog.isShowing()) {
            onSessionErrorDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unity resumes before the SDK so both return from the background together.
        mUnityPlayer.resume();
        LCMSDK.resume(this);
        // When Unity back from the background.
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unity pauses before the SDK on every trip to the background.
        mUnityPlayer.pause();
        LCMSDK.pause(this);
        // When Unity UnityPlayerActivity into background.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so screens the SDK starts from this activity receive their results.
        LCMSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Passes new intents, e.g. from a tapped notification, on to LCMSDK.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents are passed to the SDK after the activity has handled them.
        LCMSDK.onNewIntent(this, intent);
    }

    @Override
    protected void onDestroy() {
        // quit Unity
        mUnityPlayer.quit();
        super.onDestroy();
        // SDK teardown runs after Unity has quit and the activity's own teardown has finished.
        LCMSDK.onDestroy(this);
    }

    // Touch events are passed to LCMSDK as well.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The SDK sees every touch before normal dispatch, and its return value is ignored, so
        // Unity still receives each event.
        LCMSDK.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

}
