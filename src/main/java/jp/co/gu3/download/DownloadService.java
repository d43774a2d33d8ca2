package jp.co.gu3.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.http.Header;

public class DownloadService extends IntentService {

	/**
	 * Shared by every service instance, so tasks queued through addQueue before start() are picked
	 * up by the next run. addQueue runs on the app's thread while the service thread polls and
	 * pushes, so the queue is a concurrent one.
	 */
	static ConcurrentLinkedDeque<Task> taskQueue = new ConcurrentLinkedDeque<Task>();
	static AsyncHttpClient client = null;
	
	int downloadCount = 0;
	
	FileAsyncHttpResponseHandler createHandler(final Task task) {
		return new FileAsyncHttpResponseHandler(this) {
			@Override
			public void onStart() {
				// nop.
			}
			@Override
			public void onProgress(int receivedBytes, int totalBytes) {
				Downloader.didWriteData(task.handler, task.url.getPath(), receivedBytes, totalBytes);
			}

			@Override
			protected File getTemporaryFile(Context context) {
	            try {
	                assert(context != null);
	                File file = new File(task.writeTo);
	                // Downloads are written straight to writeTo, so any old file is removed first
	                // and the parent directories are created.
	                file.delete();
	                file.getParentFile().mkdirs();
	                file.createNewFile();
	                return file;
	            } catch (IOException e) {
	                Log.e("DownloadService", "Cannot create temporary file", e);
	            }
	            return null;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// Starts the next queued task first; this one still counts in downloadCount until
				// onFinish runs.
				dispatch();
				Downloader.didFinishDownloading(task.handler, task.url.getPath(), file.getAbsolutePath());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable error, File file) {
				if (file != null) {
					file.delete();
				}
				Log.d("DownloadService", "failure " + statusCode + ": " + task.url.getPath());
				dispatch();
				// A client error (4xx, such as a file missing on the server) fails again on every retry,
				// so that task is dropped. Any other failure is retried: push puts the task at the head
				// of the queue, so it is the next one taken.
				if (statusCode < 400 || statusCode >= 500) {
					taskQueue.push(task);
				}
			}
			@Override
			public void onRetry(int retryNo) {
				// nop.
			}
			@Override
			public void onFinish() {
				// Runs after both success and failure; quit() then refills the free slot.
				--downloadCount;
				quit();
			}
		};
	}
	
	
	
	public DownloadService() {
		this("DownloadService"); // call String Constructor.
	}
	
	public DownloadService(String name) {
		super(name);
	}
	
	public static void addQueue(String url, String writeTo, long handler) {
		try {
			Task newtask = new Task();
			newtask.handler = handler;
			newtask.url = new URL(url); 
			newtask.writeTo = writeTo;
			taskQueue.add(newtask);
		} catch (MalformedURLException e) {
			Log.e("DownloadService", e.getMessage());
		}
	}
	
	protected boolean dispatch() {
		Task task = taskQueue.poll();
		if(task != null) {
			++downloadCount;
			client.get(task.url.toString(), createHandler(task));
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Keeps at most 10 downloads in flight and stops early once the queue is empty.
	 */
	protected void dispatchFull() {
		while(
			downloadCount < 10 && dispatch()
		)
		{
			
		}
	}
	
	protected void quit() {
		dispatchFull();
		// The looper is left running while anything is still queued or downloading.
		if(taskQueue.size() > 0 || downloadCount > 0) {
			return;
		}
		Looper.myLooper().quit();		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// mutex.
		synchronized (this) {
			if(client == null) {
				client = new AsyncHttpClient(); // call only once.
			}
		}
		
		// quit() also stops the looper at once when nothing was queued.
		quit();
		// Blocks here, delivering response callbacks, until quit() stops the looper.
		Looper.loop();
		Downloader.didFinishAllDownloading();

	}

}
