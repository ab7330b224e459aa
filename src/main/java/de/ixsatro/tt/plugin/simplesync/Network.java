/*
 * Chooses how to wait for connectivity: below API 24 it enables NetReceiver for connectivity
 * broadcasts, and from API 24 it registers a network callback through Network24. isConnected reads
 * the active network's state.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.Nullable;

public abstract class Network {

	@Nullable
	private static NetworkInfo getNetworkInfo(Context context)
	{
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null? cm.getActiveNetworkInfo() : null;
	}


	public static boolean isConnected(Context context)
	{
		// A missing ConnectivityManager or no active network counts as offline.
		final NetworkInfo networkInfo = getNetworkInfo(context);
		return networkInfo != null && networkInfo.isConnected();
	}


	public static void waitForNetwork(Context context, String action) {
		if (Build.VERSION.SDK_INT < 24) {
			NetReceiver.activate(context, action);
		} else {
			Network24.waitForNetwork(context, action);
		}
	}
}
