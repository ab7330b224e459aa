/*
 * Starts sync work once a network is available. Network either enables this receiver with activate
 * or aims a network callback at it, and onReceive then checks the simple-sync DB and the GDB task
 * store for work that was waiting for the network. For each store with pending work it schedules a
 * service start one second later through AlarmManager. After every handled broadcast it clears
 * sAction, disables itself and closes both databases.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import de.ixsatro.tt.plugin.gtasks.GDB;

public final class NetReceiver extends BroadcastReceiver
{
	/**
	 * The action to start when the trigger is a null-action or connectivity broadcast; set by
	 * activate and reset after each handled broadcast.
	 */
	static String sAction;
	
	public static void activate(Context context, String action) {
		ComponentName receiver = new ComponentName(context, NetReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		sAction = action;
	}


	public static void deactivate(Context context) {
		ComponentName receiver = new ComponentName(context, NetReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}


	@SuppressWarnings("ConstantConditions")
	private void setAlarm(Context context, Intent i)
	{
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(mgr != null) {
			// FLAG_CANCEL_CURRENT replaces an earlier matching pending intent, and FLAG_IMMUTABLE
			// is added only from API 23.
			PendingIntent pendingIntent = PendingIntent.getService(context, 1000, i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
		}
	}



	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = null;
		if(intent != null) action = intent.getAction();
		if(action == null
				|| action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| action.equals("de.ixsatro.tt.plugin.simplesync.NETWORK") || action.equals("de.ixsatro.ttf.plugin.simplesync.NETWORK")) {

			final DB db = DB.get(context);
			final GDB gdb = new GDB(context);
			try {
				final boolean ssPendingTasks = db.checkPendingNetworkTasks();
				final boolean gPendingTasks = gdb.hasPendingTasklist();

				// A null-action or connectivity broadcast starts a sync only if activate stored an
				// action. The NETWORK actions carry their own target, which the ternary below uses
				// as the service action.
				if(ssPendingTasks && (sAction != null || "de.ixsatro.tt.plugin.simplesync.NETWORK".equals(action) || "de.ixsatro.ttf.plugin.simplesync.NETWORK".equals(action))) {
					setAlarm(context, new Intent(action == null || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)? sAction : action).setPackage(context.getPackageName()));
				}

				if(gPendingTasks) {
					setAlarm(context, new Intent("de.ixsatro.tt.plugin.gtasks.NETWORK").setPackage(context.getPackageName()));
				}
			} finally {
				sAction = null;
				deactivate(context);
				db.close();
				gdb.close();
			}
		}
	}
}
