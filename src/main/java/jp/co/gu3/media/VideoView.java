/*
 * Android VideoView that reports touches, readiness, completion and errors to the owning
 * VideoPlayer's native callbacks, and on readiness sizes itself to fit the display.
 */
package jp.co.gu3.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class VideoView extends android.widget.VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

	VideoPlayer player = null;
	
	public VideoView(VideoPlayer component, Activity activity) {
		super(activity);
		this.player = component;
		this.setOnTouchListener(this);
		this.setOnPreparedListener(this);
		this.setOnCompletionListener(this);
		this.setOnErrorListener(this);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			player.onTouch();
		}
		// Returning true consumes every event, so the view's own touch handling never runs.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer media) {
		Activity activity = (Activity) this.getContext();
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
        float sx = (float)display.getWidth() / media.getVideoWidth();
        float sy = (float)display.getHeight() / media.getVideoHeight();
        // Takes the smaller scale so that both sides fit with the aspect ratio kept: a 640x360
        // video on a 1080x1920 display gives sx 1.6875 and sy 5.33, so the view becomes 1080x607.
        if (sy < sx) {
            sx = sy;
        }
        int finalWidth = (int)(media.getVideoWidth() * sx);
        int finalHeight = (int)(media.getVideoHeight() * sx);
        player.view.updateViewLayout(this, new LinearLayout.LayoutParams(finalWidth, finalHeight));
		media.setScreenOnWhilePlaying(true);
		player.didFinishLoadingAsset();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		player.didFinishPlayingAsset();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		player.didFailureLoadingAsset();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
}
