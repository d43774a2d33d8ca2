/*
 * Static entry points that put downloads in DownloadService's shared queue and start that service,
 * plus native callbacks through which it reports progress, finished files and the end of the
 * batch.
 */
package jp.co.gu3.download;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

// this object is interface for java2cpp.

public class Downloader {

	public static void setContext(Context context) {
		Downloader.context = new WeakReference<Context>(context);
	}
	
	/**
	 * Held weakly, so setContext must run before start, and the context must still be alive when
	 * start runs.
	 */
	static WeakReference<Context> context = null;
	
	public static void start() {
		Intent intent = new Intent(context.get(), DownloadService.class);
		context.get().startService(intent);
	}
	
	public static void addQueue(String url, String writeTo, long handler) {
		DownloadService.addQueue(url, writeTo, handler);
	}
	
	// for java
	static native void didFinishAllDownloading();
	static native void didWriteData(long handler, String url, int downloadedBytes, int totalBytes);
	static native void didFinishDownloading(long handler, String url, String writeTo);
}
