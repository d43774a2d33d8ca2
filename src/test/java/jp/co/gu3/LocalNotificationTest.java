/*
 * Robolectric tests of LocalNotification, which builds a notification from a title, text, ticker
 * and category, then posts it or schedules it through AlarmManager. setUp sets the current
 * activity and the icon resource names that the posting code reads. Tests inspect the shadow
 * NotificationManager and AlarmManager and fire a stored alarm to see the delayed path post the
 * same notification. The category identifies a notification: posting a category again replaces it,
 * and cancelNotifications removes alarms by category.
 */
package jp.co.gu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sydelix.h10000002.denacn.UnityPlayerNativeActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	UnityPlayerNativeActivity activity;
	NotificationManager notifications;
	AlarmManager alarms;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		LocalNotification.setCurrentActivity(activity);
		// Both icons are given as type/name strings; assertShown later compares the small icon
		// with a fixed resource id.
		LocalNotification.setNotificationIcon("drawable/app_icon", "drawable/ic_launcher");
	}

	List<ScheduledAlarm> scheduled() {
		return shadowOf(alarms).getScheduledAlarms();
	}

	/**
	 * Asserts that exactly one notification is posted and returns it, so a category that produced
	 * a second notification fails here.
	 */
	Notification only() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	void assertShown(String title, String text, String ticker) {
		Notification n = only();
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ticker, n.tickerText);
		assertEquals(0x7f0200a0, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		// The tap intent is read from the shadow PendingIntent and must open
		// UnityPlayerNativeActivity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void showPostsOnePerCategory() {
		LocalNotification.createNotification("Stamina", "Full", "Stamina full", "mission").show();
		assertShown("Stamina", "Full", "Stamina full");
		LocalNotification.createNotification("Stamina", "Full again", "t", "mission").show();
		// The same category with new text replaces the notification instead of adding one.
		assertEquals("Full again", only().extras.getString(Notification.EXTRA_TEXT));
		// sign-extended hash bytes gave these two one id
		LocalNotification.createNotification("Event", "Started", "t", "notice46").show();
		// A different category adds a second notification.
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void deliveredAlarmPostsNotification() {
		long now = new Date().getTime();
		// schedule takes seconds: the RTC_WAKEUP alarm must fall within 5 s of now plus 90000 ms,
		// and nothing is posted before it fires.
		LocalNotification.createNotification("Quest", "Ready", "Quest ready", "quest").schedule(90);
		ScheduledAlarm alarm = scheduled().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - now - 90000) < 5000);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		// fireAlarm delivers the stored PendingIntent, and idling the main looper runs the code it
		// triggers, which posts the notification.
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertShown("Quest", "Ready", "Quest ready");
	}

	@Test
	public void scheduleAtUtcTime() {
		// The fields are read as a UTC wall time; month 3 comes back as March, so this argument is
		// 1-based, unlike Calendar's own 0-based month field.
		LocalNotification.createNotification("a", "b", "c", "date").schedule(2031, 3, 15, 12, 30, 5);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(scheduled().get(0).triggerAtTime);
		assertEquals(2031, utc.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, utc.get(Calendar.MONTH));
		assertEquals(15, utc.get(Calendar.DATE));
		assertEquals(12, utc.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, utc.get(Calendar.MINUTE));
		assertEquals(5, utc.get(Calendar.SECOND));
	}

	@Test
	public void weeklyAlarmPerChosenWeekday() {
		long now = new Date().getTime();
		// bit 1 Monday, bit 5 Friday
		LocalNotification.createNotification("a", "b", "c", "weekly").scheduleWithRepeat(8, 15, 0, 0b0100010);
		// One alarm per set bit, each repeating every seven days and first due within the coming
		// week at 08:15 UTC.
		assertEquals(2, scheduled().size());
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int days = 0;
		for (ScheduledAlarm alarm : scheduled()) {
			assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
			assertTrue(alarm.triggerAtTime - now < AlarmManager.INTERVAL_DAY * 7);
			assertTrue(alarm.triggerAtTime > now);
			utc.setTimeInMillis(alarm.triggerAtTime);
			assertEquals(8, utc.get(Calendar.HOUR_OF_DAY));
			assertEquals(15, utc.get(Calendar.MINUTE));
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so bit DAY_OF_WEEK minus 1 rebuilds the mask:
			// Monday 2 gives bit 1 and Friday 6 gives bit 5.
			days |= 1 << (utc.get(Calendar.DAY_OF_WEEK) - 1);
		}
		assertEquals(0b0100010, days);
		// today's weekday at a time already passed starts next week
		Calendar late = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// One minute ago in UTC; its weekday bit and hour and minute ask for a time that has
		// already passed this week.
		late.add(Calendar.MINUTE, -1);
		// Cancelling the weekly alarms first leaves the new alarm as the only one in the list.
		LocalNotification.cancelNotifications("weekly");
		LocalNotification.createNotification("a", "b", "c", "late").scheduleWithRepeat(late.get(Calendar.HOUR_OF_DAY),
			late.get(Calendar.MINUTE), 0, 1 << (late.get(Calendar.DAY_OF_WEEK) - 1));
		long trigger = scheduled().get(0).triggerAtTime;
		// The upper bound allows a full seven days.
		assertTrue(trigger > now && trigger - now <= AlarmManager.INTERVAL_DAY * 7);
	}

	@Test
	public void cancelRemovesOneShotAndWeeklyOfCategory() {
		LocalNotification daily = LocalNotification.createNotification("a", "b", "c", "daily");
		daily.schedule(60);
		daily.scheduleWithRepeat(9, 0, 0, 0x7f);
		LocalNotification.createNotification("a", "b", "c", "other").schedule(60);
		// 0x7f sets all seven weekday bits, so daily has seven weekly alarms plus its one-shot,
		// and other adds one more: 9 in total.
		assertEquals(9, scheduled().size());
		LocalNotification.cancelNotifications("daily");
		assertEquals(1, scheduled().size());
		// The surviving alarm belongs to other, whose category is stored as the alarm intent's
		// type.
		assertEquals("other", shadowOf(scheduled().get(0).operation).getSavedIntent().getType());
	}
}
