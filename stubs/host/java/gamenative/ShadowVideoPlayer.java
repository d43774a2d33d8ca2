/*
 * Stand-in for the game's native (C++) code behind jp.co.gu3.media.VideoPlayer's native
 * callbacks, which has no library under Robolectric. This Robolectric shadow logs each call, with
 * the player's proxy (the native object it reports to), under the tag "GameNative".
 */
package gamenative;

import android.util.Log;

import jp.co.gu3.media.VideoPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VideoPlayer.class)
public class ShadowVideoPlayer {
    @RealObject
    private VideoPlayer realPlayer;

    private void log(String call) {
        long proxy = ReflectionHelpers.getField(realPlayer, "proxy");
        Log.i(ShadowDownloader.TAG, call + " " + proxy);
    }

    @Implementation
    protected void onTouch() {
        log("onTouch");
    }

    @Implementation
    protected void didFinishLoadingAsset() {
        log("didFinishLoadingAsset");
    }

    @Implementation
    protected void didFinishPlayingAsset() {
        log("didFinishPlayingAsset");
    }

    @Implementation
    protected void didFailureLoadingAsset() {
        log("didFailureLoadingAsset");
    }
}
