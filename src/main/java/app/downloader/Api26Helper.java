/*
 * Wraps the API 26 calls the downloader needs: starting a service in the foreground, and creating
 * notification channels and channel-bound notification builders. Context.startForegroundService,
 * NotificationChannel and the Builder constructor that takes a channel id exist only from API 26,
 * so callers must check the level before reaching these methods.
 */
package app.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

// Pembantu API 26+: service foreground dan channel notifikasi unduhan.
public abstract class Api26Helper {

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // Channel untuk unduhan yang sedang berjalan.
    public static NotificationChannel runningChannel() {
        // Low importance shows ongoing progress without sound.
        return new NotificationChannel("nx_dl_run", "Unduhan berjalan", NotificationManager.IMPORTANCE_LOW);
    }

    // Channel untuk hasil unduhan.
    public static NotificationChannel doneChannel() {
        // Default importance lets a finished-download notice make its normal sound.
        return new NotificationChannel("nx_dl_done", "Hasil unduhan", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
