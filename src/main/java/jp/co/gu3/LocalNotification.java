/*
 * Builds local notifications and either posts them at once or sets AlarmManager alarms that
 * broadcast to LocalNotificationReceiver. The static setup has to come first. setCurrentActivity
 * stores the activity that createNotification and cancelNotifications use as context, and
 * setNotificationIcon resolves the icon ids that createNotification copies into new instances. The
 * category string sets the notification id when a notification is shown, and it keys the pending
 * intent when one is scheduled. cancelNotifications removes a category's one-off alarm and its
 * seven weekly alarm keys.
 */
package jp.co.gu3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

public class LocalNotification {
	/**
	 * Must be set before setNotificationIcon, createNotification or cancelNotifications, which all
	 * read it without a null check.
	 */
	public static Activity currentActivity = null;

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	static int sLargeIconId;
	static int sSmallIconId;

	/**
	 * Each argument has the form "type/name"; for example "drawable/icon" is looked up as the name
	 * icon of type drawable in the app's package. An unknown name yields id 0.
	 */
	public static void setNotificationIcon(String largeIcon, String smallIcon) {
		String iconLarge[] = largeIcon.split("/");
		String iconSmall[] = smallIcon.split("/");

		String packageName = currentActivity.getPackageName();
		Resources resources = currentActivity.getResources();
		sLargeIconId = resources.getIdentifier(iconLarge[1], iconLarge[0], packageName);
		sSmallIconId = resources.getIdentifier(iconSmall[1], iconSmall[0], packageName);
	}
	
	public static LocalNotification createNotification(String contentTitle, String contentText, String ticker, String category) {
		// Targets the current activity's class, so tapping the notification opens that activity.
		return new LocalNotification(currentActivity, currentActivity.getClass(), sLargeIconId, sSmallIconId,
				contentTitle, contentText, ticker, category);
	}

	Context mSender;
	Class<?> mTarget;
	String mContentTitle;
	String mContentText;
	String mTicker;
	String mCategory;
	int mLargeIconId;
	int mSmallIconId;

	public LocalNotification(Context sender, Class<?> target, int largeIconId, int smallIconId,
		String contentTitle, String contentText, String ticker, String category) {
		mSender = sender;
		mTarget = target;
		mContentTitle = contentTitle;
		mContentText = contentText;
		mTicker = ticker;
		mCategory = category;
		mLargeIconId = largeIconId;
		mSmallIconId = smallIconId;
	}

	public void show() {
		Intent intent = new Intent(mSender, mTarget);
		PendingIntent pendingIntent = PendingIntent.getActivity(mSender,0,intent,0);
		Bitmap largeIcon = BitmapFactory.decodeResource(mSender.getResources(), mLargeIconId);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mSender);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(mSmallIconId);
		builder.setTicker(mTicker);
		builder.setContentTitle(mContentTitle);
		builder.setContentText(mContentText);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		try {
			// notification id is derived from the first four bytes of the category's hash
			MessageDigest sha1 = MessageDigest.getInstance("SHA");
			sha1.update(mCategory.getBytes());
			byte hash[] = sha1.digest();
			// Packs hash bytes 0 to 3 into an int, high byte first; the masks stop the lower bytes
			// from sign-extending over the upper bits. Equal categories give equal ids, so notify
			// replaces the earlier notification of that category.
			int id = (hash[0] << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff);
			NotificationManager manager = (NotificationManager)mSender.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(id, builder.build());
		} catch (NoSuchAlgorithmException e) {
		}
	}

	private void schedule(Calendar triggerTime, String category) {
		schedule(triggerTime, category, false);
	}

	private void schedule(Calendar triggerTime, String category, boolean repeat) {
		Context context = mSender;
		Intent intent = new Intent(context, LocalNotificationReceiver.class);

		intent.putExtra("ClassName", mTarget.getCanonicalName());
		intent.putExtra("Ticker", mTicker);
		intent.putExtra("ContentTitle", mContentTitle);
		intent.putExtra("ContentText", mContentText);
		intent.putExtra("LargeIconId", mLargeIconId);
		intent.putExtra("SmallIconId", mSmallIconId);

		// Pending intents match on type but not on extras, so each category gets its own alarm.
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching intent, and AlarmManager replaces
		// any earlier alarm set for an equal pending intent.
		intent.setType(category);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (repeat) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY * 7, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(),
				pendingIntent);
		}
	}

	/**
	 * Counts from now in the default time zone; AlarmManager fires a trigger time already in the
	 * past right away.
	 */
	public void schedule(int delaySeconds) {
		Calendar triggerTime = Calendar.getInstance();
		triggerTime.add(Calendar.SECOND, delaySeconds);
		schedule(triggerTime, mCategory);
	}

	public void schedule(int year, int month, int day, int hour, int minute, int second) {
		Calendar triggerTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The month is 1-based here and shifted to Calendar's 0-based months, so 1 means January;
		// all fields are read as UTC.
		triggerTime.set(year, month - 1, day, hour, minute, second);
		schedule(triggerTime, mCategory);
	}

	/**
	 * weekdays is a bitmask with bit 0 for Sunday through bit 6 for Saturday, matching DAY_OF_WEEK
	 * minus 1 in UTC. For example, weekdays 34 sets bits 1 and 5 (Monday and Friday). If today is
	 * Wednesday (3), the loop reaches Friday at i 2 and Monday at i 5, which gives two alarms that
	 * repeat every seven days.
	 */
	public void scheduleWithRepeat(int hour, int minute, int second, int weekdays) {
		Calendar triggerTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		triggerTime.set(
			triggerTime.get(Calendar.YEAR),
			triggerTime.get(Calendar.MONTH),
			triggerTime.get(Calendar.DATE),
			hour,
			minute,
			second);
		int today = triggerTime.get(Calendar.DAY_OF_WEEK) - 1;
		// Checks the next seven days starting today. Each selected weekday gets its own weekly
		// alarm keyed "category:WEEK:n", and cancelNotifications rebuilds exactly these keys.
		// Today at a time already passed starts a week later.
		for (int i = 0; i < 7; ++i) {
			int dayOfWeek = (i + today) % 7;
			if (((1 << dayOfWeek) & weekdays) > 0) {
				Calendar triggerTime2 = (Calendar)triggerTime.clone();
				triggerTime2.add(Calendar.DATE, i);
				if (triggerTime2.before(Calendar.getInstance())) {
					triggerTime2.add(Calendar.DATE, 7);
				}
				schedule(triggerTime2, mCategory + ":WEEK:" + dayOfWeek, true);
			}
		}
	}

	public static void cancelNotifications(String category) {
		Context context = LocalNotification.currentActivity;
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		intent.setType(category);
		// Flags and extras are ignored when matching, so this intent, with only the type set,
		// equals the one-off alarm's pending intent and cancel removes that alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.cancel(pendingIntent);

		for (int i = 0; i < 7; ++i) {
			intent.setType(category + ":WEEK:" + i);
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			alarmManager.cancel(pendingIntent);
		}
	}
}
