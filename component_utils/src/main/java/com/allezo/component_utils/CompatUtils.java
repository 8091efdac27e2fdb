package com.allezo.component_utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

/**
 * Helpers for differences between Android versions.
 */
public class CompatUtils {

    /**
     * From Android O on, background services are stopped by the system, so the service runs in
     * the foreground under a quiet notification; before O this does nothing.
     */
    public static void foregroundServiceByAndroidO(Service service) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = service.getClass().getName();
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, "IOT", NotificationManager.IMPORTANCE_MIN));
        Notification notification = new Notification.Builder(service, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(channelId.hashCode(), notification);
    }
}
