package com.taldarel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Takes the messages that the push service delivers: their colours go to CustomColors, and when
 * the message asks for it the user gets a notification that opens the app.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	static final String CHANNEL_ID = "trainer_updates";
	static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (new CustomColors(context).updateFromBundle(extras)) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Trainer updates", NotificationManager.IMPORTANCE_DEFAULT));
			}
			PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, Authenticate.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_menu_home)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(extras.getString(Authenticate.EXTRA_MESSAGE))
					.setContentIntent(openApp)
					.setAutoCancel(true);
			manager.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
