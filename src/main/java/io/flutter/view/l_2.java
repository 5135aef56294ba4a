package io.flutter.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

// Pembantu API 26+: service foreground dan channel notifikasi unduhan.
public abstract class l_2 {

    public static void k(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // Channel untuk unduhan yang sedang berjalan.
    public static NotificationChannel c() {
        return new NotificationChannel("nx_dl_run", "Unduhan berjalan", NotificationManager.IMPORTANCE_LOW);
    }

    // Channel untuk hasil unduhan.
    public static NotificationChannel s() {
        return new NotificationChannel("nx_dl_done", "Hasil unduhan", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder b(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
