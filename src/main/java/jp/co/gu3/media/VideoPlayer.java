/*
 * Gives native code a video player. The constructor and the other instance methods post their work
 * to the UI thread of the activity set by setCurrentActivity, which must be set before any
 * instance is built. The constructor builds a black, full-size LinearLayout that centres a
 * VideoView, and adds it to the activity's content frame. loadAsset then points the view at a raw
 * resource, play and pause drive it, and detach takes the layout off screen. Runnables posted from
 * another thread run in posting order, so construction finishes before later calls touch player.
 */
package jp.co.gu3.media;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.lang.ref.WeakReference;

// this object is interface for java2cpp.

public class VideoPlayer {
	
	static WeakReference<Activity> currentActivity = null;

	public static void setCurrentActivity(Activity activity) {
		currentActivity = new WeakReference<Activity>(activity);
	}
	
	ViewGroup view = null;
	VideoView player = null;
	long proxy = 0;
	
	public VideoPlayer(long proxy) {
		this.proxy = proxy;
		
		final Activity activity = currentActivity.get();
		activity.runOnUiThread(new Runnable() {
			public void run() {
		
				// construct.
				player = new VideoView(VideoPlayer.this, activity);

				// create layout(center and only-child).
				LinearLayout underlay = new LinearLayout(activity);
				underlay.setBackgroundColor(Color.BLACK);
				underlay.setGravity(Gravity.CENTER);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				underlay.setLayoutParams(params);
				
				underlay.addView(player);
				// Puts the video surface above the window, so other views in the window cannot
				// draw over the video.
				player.setZOrderOnTop(true); // front view.
				player.setPadding(0, 0, 0, 0);
				view = underlay;
				
				// This body already runs on the UI thread, so attach runs its own runnable at
				// once, after view has been set.
				attach();
			}
		});
	}
	
	public void loadAsset(final String mediaName) {
		final Activity activity = currentActivity.get();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				// getIdentifier looks up mediaName among the raw resources and returns 0 when none
				// matches.
				int id = activity.getResources().getIdentifier(mediaName, "raw", activity.getPackageName());
				String packageName = activity.getPackageName();
				Uri video = Uri.parse("android.resource://" + packageName + "/" + id);
				player.setVideoURI(video);
			}
		});
	}
	
	public void attach() {
		currentActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				// attach to main view.
				FrameLayout layout = (FrameLayout)currentActivity.get().findViewById(android.R.id.content);
				layout.addView(view);		
			}
		});
	}
	
	public void detach() {
		currentActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				// remove from main view.
				((ViewGroup)view.getParent()).removeView(view);
			}
		});
	}
	
	public void play() {
		currentActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				player.start();
			}
		});
	}
	
	public void pause() {
		currentActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				player.pause();
			}
		});
	}
	
	native void onTouch();
	native void didFinishLoadingAsset();
	native void didFinishPlayingAsset();
	native void didFailureLoadingAsset();
}
