/*
 * Receives broadcasts carrying alarm_type, alarm_title and alarm_text extras and turns each one
 * into a notification. onReceive makes sure the channel exists, then deliverNotify builds a
 * notification whose tap reopens AppMain with the same values as extras. loadNotificationIcon
 * picks the large icon according to the type. Each step catches and prints its own exceptions, so
 * a failed push is dropped without error.
 */
package com.prinotra.android.BestieCam;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.prinotra.android.BestieCam.libapi.Log;

public class PushReceiver extends BroadcastReceiver {

	private void deliverNotify(Context context, int type, String title, String text) {
		Log.d("Push", "# deliverNotify " + text);
		Intent notifyIntent = null;
		PendingIntent pintent = null;
		try {
			// open activity with custom id
			notifyIntent = new Intent(context, AppMain.class);
			// SINGLE_TOP with CLEAR_TOP reuses an existing AppMain instance instead of stacking a
			// new one on top of it.
			notifyIntent.addFlags(
			        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifyIntent.putExtra("OpenMode", "AlarmPush");
			notifyIntent.putExtra("OpenType", type);
			notifyIntent.putExtra("OpenTitle", title);
			notifyIntent.putExtra("OpenText", text);

			// FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with the
			// same request code, and from Android 12 every PendingIntent must declare its
			// mutability explicitly.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = flags | PendingIntent.FLAG_MUTABLE;
			}
			// A fixed request code together with the fixed notify id 2334 means each new push
			// replaces the previous one, so only one such notification is shown at a time.
			pintent = PendingIntent.getActivity(context,
			        2334, notifyIntent, flags);

			// create notification
			String CHANNEL_ID = "bestiecam_channel";
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(title);
			bigTextStyle.bigText(text);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
			        .setSmallIcon(Drawables.resIdNotifyIcon)
			        .setContentTitle(title)
			        .setContentText(text)
			        .setContentIntent(pintent)
			        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
			        .setAutoCancel(true)
			        .setStyle(bigTextStyle)
			        .setColor(Color.WHITE);

			// set large-icon
			Bitmap bm = loadNotificationIcon(context, type);
			if (bm != null) {
				builder.setLargeIcon(bm);
			}

			NotificationManager notifyMgr = (NotificationManager)context
			        .getSystemService(Context.NOTIFICATION_SERVICE);

			notifyMgr.notify(2334, builder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bitmap loadNotificationIcon(Context context, int type) {
		Bitmap result = null;
		try {
			// Types 1 to 4 have their own icons; any other value, including the default 0, uses
			// the default icon.
			int id = Drawables.resIdPushIconDefault;
			switch (type) {
			case 1:
				id = Drawables.resIdPushIcon1;
				break;

			case 2:
				id = Drawables.resIdPushIcon2;
				break;

			case 3:
				id = Drawables.resIdPushIcon3;
				break;

			case 4:
				id = Drawables.resIdPushIcon4;
				break;
			}

			Resources res = context.getResources();
			result = BitmapFactory.decodeResource(res, id);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing alarm_type reads as 0, and missing title or text extras come through as
			// null.
			int type = intent.getIntExtra("alarm_type", 0);
			String title = intent.getStringExtra("alarm_title");
			String text = intent.getStringExtra("alarm_text");

			AppHelper.createNotificaionChannel(context);
			deliverNotify(context, type, title, text);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
