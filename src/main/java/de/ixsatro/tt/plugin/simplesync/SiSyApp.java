/*
 * Application class that keeps a static reference to itself, sets up ACRA crash reports sent as
 * JSON by HTTP POST, creates a notification channel and registers a connectivity receiver.
 * attachBaseContext runs before onCreate, so mApp and ACRA are set before other startup code.
 * hasTT asks a content provider for one flag, and get() gives other classes the instance.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public final class SiSyApp extends Application {
    /**
     * Provider queried by hasTT.
     */
    private static final Uri URI_QUERY_IS_TT = Uri.parse("content://tt.provider.simplesync.version.example");

    private static final Uri URI_QUERY_IS_TTF = Uri.parse("content://ttf.provider.simplesync.version.example");
    private static SiSyApp mApp;

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        // Connectivity change broadcasts go to NetReceiver while the process runs.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        NetReceiver receiver = new NetReceiver();
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before ACRA.init so get() already returns this instance during the rest of startup.
        mApp = this;
        ACRA.init(this, new CoreConfigurationBuilder().
                withBuildConfigClass(BuildConfig.class).withReportFormat(StringFormat.JSON).
                withSharedPreferencesName("project_schedule_prefs").
                withPluginConfigurations(new HttpSenderConfigurationBuilder().
                        withUri("https://collector.tracepot.com/YOUR_APP_ID").withHttpMethod(HttpSender.Method.POST).build()));
        // Notification channels exist only from API level 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(base);
        }
    }

    public static SiSyApp get() {
        return mApp;
    }

    /**
     * Returns true only if the provider answers with a first row whose is_tt column parses as
     * true, ignoring case; a missing provider, no rows or any exception yields false, and the
     * exception is reported silently.
     */
    public boolean hasTT() {
        Cursor cursor = null;
        try {
            ContentResolver cr = getContentResolver();
            if (cr != null) {
                cursor = cr.query(URI_QUERY_IS_TT, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                return Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_tt")));
            }
        } catch (Exception e) {
            handleSilentException(e);
        } finally {
            // The cursor is closed on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public void handleSilentException(Exception e) {
        // Sends a report without showing crash UI or ending the app.
        ACRA.getErrorReporter().handleSilentException(e);
    }
}
