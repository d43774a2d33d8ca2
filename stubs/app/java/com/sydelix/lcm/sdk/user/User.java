/*
 * Stand-in for the LCM SDK (a sign-in and billing service this project can't have): only the
 * members the app and the store plug-in call, with plain behaviour.
 */
package com.sydelix.lcm.sdk.user;

import android.app.Activity;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.social.SocialInfo;

import java.util.ArrayList;
import java.util.List;

public class User {
    public interface GetLinkInfoCallback {
        void onComplete(List<SocialInfo> linkInfo, LCMError error);
    }

    private final long userId;
    private final StoreAccount storeAccount;

    public User(long userId, StoreAccount storeAccount) {
        this.userId = userId;
        this.storeAccount = storeAccount;
    }

    public long getUserId() {
        return userId;
    }

    public StoreAccount getStoreAccount() {
        return storeAccount;
    }

    /** No social account is linked in the stand-in. */
    public void getLinkInfo(Activity activity, GetLinkInfoCallback callback) {
        callback.onComplete(new ArrayList<SocialInfo>(), null);
    }
}
