/*
 * Robolectric tests of VideoPlayer, which puts a VideoView inside a black, centered LinearLayout
 * on top of the activity's content and reports events as GameNative log lines tagged with the
 * player's id. setUp gives the activity to VideoPlayer first, creates player 42 and idles the main
 * looper before reading the VideoView's shadow. Tests then call the shadow's stored listeners
 * directly and check the views, the playback state and the log.
 */
package jp.co.gu3.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sydelix.h10000002.denacn.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	UnityPlayerNativeActivity activity;
	VideoPlayer player;
	ShadowVideoView video;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		VideoPlayer.setCurrentActivity(activity);
		player = new VideoPlayer(42);
		idle();
		video = shadowOf(player.player);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> log() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative")) {
			lines.add(item.msg);
		}
		return lines;
	}

	void touch(int action) {
		player.player.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	@Test
	public void showsLoadsFitsPlaysAndDetaches() {
		FrameLayout content = activity.findViewById(android.R.id.content);
		LinearLayout underlay = (LinearLayout) player.view;
		// The underlay is the last child of android.R.id.content, so it draws above the views
		// added earlier.
		assertSame(underlay, content.getChildAt(content.getChildCount() - 1));
		assertSame(player.player, underlay.getChildAt(0));
		assertEquals(Color.BLACK, ((ColorDrawable) underlay.getBackground()).getColor());
		assertEquals(Gravity.CENTER, underlay.getGravity());

		player.loadAsset("appinfo");
		idle();
		// loadAsset resolves the name to an android.resource URI in the app's package; the
		// expected id is a fixed resource value.
		assertEquals("android.resource://com.sydelix.h10000002.denacn/" + 0x7f050000, video.getVideoURIString());

		shadowOf(activity.getWindowManager().getDefaultDisplay()).setWidth(1920);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(1200);
		// Display 1920x1200 and video 1280x720: scaling to full width gives 1920/1280 = 1.5, and
		// 720 × 1.5 = 1080 fits under 1200, so the fitted size is 1920x1080.
		video.getOnPreparedListener().onPrepared(new MediaPlayer() {
			public int getVideoWidth() {
				return 1280;
			}

			public int getVideoHeight() {
				return 720;
			}
		});
		ViewGroup.LayoutParams size = player.player.getLayoutParams();
		assertEquals(1920, size.width);
		assertEquals(1080, size.height);
		// Preparing reports didFinishLoadingAsset with the player's id.
		assertEquals(List.of("didFinishLoadingAsset 42"), log());

		player.play();
		idle();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		player.pause();
		idle();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		player.detach();
		idle();
		// detach removes the underlay from its parent.
		assertNull(underlay.getParent());
	}

	@Test
	public void completionErrorAndTapReachNative() {
		video.getOnCompletionListener().onCompletion(null);
		// The listeners are called directly with null players; onError must return true, which
		// tells MediaPlayer the error was handled.
		assertTrue(video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		touch(MotionEvent.ACTION_DOWN);
		// Completion and error each log one line, in call order, and the down touch logs nothing.
		assertEquals(List.of("didFinishPlayingAsset 42", "didFailureLoadingAsset 42"), log());
		touch(MotionEvent.ACTION_UP);
		// Only the up touch logs onTouch, as the third line.
		assertEquals("onTouch 42", log().get(2));
	}
}
