/*
 * A started service that can't be bound: on API 26 and up, each start command registers its
 * notification channel and promotes the service to the foreground, with the typed call from API 29
 * on. Below 26 it only asks to be kept running.
 */
package org.libsdl.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

// Keeps the game's process alive while it runs; from Android 8 on as a
// foreground service with a low-importance notification.
public class KeepAliveService extends Service {
    private static final String CHANNEL = "keepalive";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager)
                    ApiCompat.getSystemService(this, NotificationManager.class);
            // From API 26 a notification's channel must exist before it can be shown. Registering
            // the same ID again does no harm, so this runs on every start.
            nm.createNotificationChannel(ApiCompat.newNotificationChannel(
                    CHANNEL, "Game running", NotificationManager.IMPORTANCE_LOW));
            Notification n = ApiCompat.newNotificationBuilder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("Game running")
                    .build();
            if (Build.VERSION.SDK_INT >= 29) {
                ApiCompat.startForeground(this, NOTIFICATION_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        }
        // START_STICKY has the system recreate the service after killing it and call this again
        // with a null intent, which the method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
