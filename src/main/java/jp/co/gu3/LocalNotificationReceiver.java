/*
 * Rebuilds a LocalNotification from the broadcast's extras and shows it at once. The target class
 * is resolved by name; missing icon extras default to 0, and missing strings arrive as null.
 */
package jp.co.gu3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extras are those LocalNotification.schedule put; the category travels as the type.
		try {
			Class<?> target = Class.forName(intent.getStringExtra("ClassName"));
			LocalNotification notification = new LocalNotification(context, target,
				intent.getIntExtra("LargeIconId", 0), intent.getIntExtra("SmallIconId", 0),
				intent.getStringExtra("ContentTitle"), intent.getStringExtra("ContentText"),
				intent.getStringExtra("Ticker"), intent.getType());
			notification.show();
		} catch (ClassNotFoundException e) {
			// If the class cannot be found, the failure is logged and nothing is shown.
			Log.e("LocalNotificationReceiver", "Cannot find " + intent.getStringExtra("ClassName"), e);
		}
	}
}
