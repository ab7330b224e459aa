/*
 * Asks the system to send a one-shot broadcast to NetReceiver, carrying the given action, once a
 * network with internet capability appears. NetReceiver acts only on a null action, a connectivity
 * action or its two NETWORK actions, so callers must pass one of those.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

abstract class Network24 {

    static void waitForNetwork(Context context, String action) {
        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                    PendingIntent.getBroadcast(context, 0, new Intent(context, NetReceiver.class).setAction(action),
                            PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
