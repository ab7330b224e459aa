/*
 * Registers two notification channels on API 26 and up, where notifications need a channel; below
 * that it does nothing. Callers use the id getters when they post.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public abstract class NotificationChannelHelper {

	static void createNotificationChannel(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channelImportant = new NotificationChannel(getImportantChannelId(), "CloudSync important", NotificationManager.IMPORTANCE_DEFAULT);
			NotificationChannel channelInformation = new NotificationChannel(getInfoChannelId(), "CloudSync information", NotificationManager.IMPORTANCE_LOW);

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channelImportant);
				notificationManager.createNotificationChannel(channelInformation);
			}
		}
	}

	/**
	 * Both getters return "default", so both createNotificationChannel calls and all posts use
	 * that one id.
	 */
	public static String getImportantChannelId() {
		return "default";
	}


	public static String getInfoChannelId() {
		return "default";
	}
}
