/*
 * Stand-in for the game's native (C++) code behind jp.co.gu3.download.Downloader's native
 * callbacks, which has no library under Robolectric. This Robolectric shadow logs each call with
 * its arguments under the tag "GameNative", so a run shows what the game receives.
 */
package gamenative;

import android.util.Log;

import jp.co.gu3.download.Downloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Downloader.class)
public class ShadowDownloader {
    public static final String TAG = "GameNative";

    @Implementation
    protected static void didFinishAllDownloading() {
        Log.i(TAG, "didFinishAllDownloading");
    }

    @Implementation
    protected static void didWriteData(long handler, String url, int downloadedBytes, int totalBytes) {
        Log.i(TAG, "didWriteData " + handler + " " + url + " " + downloadedBytes + " " + totalBytes);
    }

    @Implementation
    protected static void didFinishDownloading(long handler, String url, String writeTo) {
        Log.i(TAG, "didFinishDownloading " + handler + " " + url + " " + writeTo);
    }
}
