package de.ixsatro.tt.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the OS and the host app do around the plug-in, under Robolectric: registers the host
 * app's providers, starts services with intents as the system would, fires the alarms the
 * plug-in set, and takes the network away and brings it back.
 */
public final class HostOs {
	private HostOs() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the host app's providers. */
	public static void install() {
		HostApp.PROJECTS.clear();
		HostApp.beforeDownload = null;
		Robolectric.setupContentProvider(HostApp.VersionProvider.class, HostApp.AUTHORITY_VERSION);
		Robolectric.setupContentProvider(HostApp.UploadProvider.class, HostApp.AUTHORITY_UP);
		Robolectric.setupContentProvider(HostApp.DownloadProvider.class, HostApp.AUTHORITY_DOWN);
		Robolectric.setupContentProvider(HostApp.TasksProvider.class, HostApp.AUTHORITY_TASKS);
	}

	/** Registers the providers of the TTF host alone, which has no version provider. */
	public static void installTtf() {
		HostApp.PROJECTS.clear();
		Robolectric.setupContentProvider(HostApp.TasksProvider.class, HostApp.AUTHORITY_TASKS_TTF);
	}

	/** Starts the service the intent resolves to and runs the intent to its end. */
	public static void startService(Intent intent) throws Exception {
		final ResolveInfo info = context().getPackageManager().resolveService(intent, 0);
		@SuppressWarnings("unchecked")
		final Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
		final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(controller.get(), intent);
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Binds the service for real: bindService hands the service's own binder on. */
	public static <T extends Service> T bindForReal(Class<T> type, Intent intent) {
		final T service = Robolectric.buildService(type, intent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), type), service.onBind(intent));
		return service;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) throw new AssertionError("Timed out");
	}

	/** Fires every alarm that is set now, as its time had come; returns how many. */
	public static int fireAlarms() throws Exception {
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		final ArrayList<Intent> due = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			due.add(shadowOf(alarm.operation).getSavedIntent());
			((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		for (Intent intent : due) startService(intent);
		return due.size();
	}

	public static void setNetwork(boolean connected) {
		final ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The network returns: the network callbacks the plug-in registered are sent. */
	public static void networkBack() throws Exception {
		setNetwork(true);
		final ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (PendingIntent callback : new ArrayList<>(shadowOf(cm).getNetworkCallbackPendingIntents())) {
			cm.unregisterNetworkCallback(callback);
			callback.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
