/*
 * Runs an Android service that hands the IMqtt instance from IotConfig to every binding client,
 * keeps itself in the foreground with a minimal notification, and installs a crash handler that
 * writes a stack trace into IotConfig.traceDir and then kills the process. IotConfig.setMqttImp
 * must be called before the service is created, because onCreate reads both settings once and
 * throws when either is null.
 */
package com.allezo.component_mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.UUID;

public class AllezoMqttService extends Service {

    private IMqtt mqtt;
    private String channelName = "IOT";

    @Override
    public void onCreate() {
        super.onCreate();
        if (IotConfig.mqtt == null)
            throw new NullPointerException("IotConfig.mqtt must be set ");
        if (IotConfig.traceDir == null)
            throw new NullPointerException("IotConfig.traceDir must be set ");
        if (!IotConfig.traceDir.exists()) IotConfig.traceDir.mkdirs();
        // Promotes the service to a foreground service, which makes the system less likely to kill
        // it.
        lowerOomAdj();

        mqtt = IotConfig.mqtt;
        // Built before it is installed below, so the fallback handler it captures is the one that
        // was in place before, not itself.
        UncaughtExceptionHandlerImp exceptionCollect = new UncaughtExceptionHandlerImp(IotConfig.traceDir) {
            @Override
            public void onUncaughtException(Thread t, Throwable e) {
                super.onUncaughtException(t, e);
                // Give the trace writer time to finish, then kill the process
                uncaughtExceptionPool.execute(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    System.gc();
                });
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(exceptionCollect);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // is not processed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same object, so the IMqtt implementation must also be an IBinder
        // or this cast throws ClassCastException.
        return (IBinder) mqtt;
    }

    private void lowerOomAdj() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification.Builder builder = new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A new random channel id is made on each creation, so each restart registers
                // another channel named IOT at minimum importance.
                String channelId = UUID.randomUUID().toString();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(channelId);
            }
            // The notification id comes from the channel name's hash, so it stays the same across
            // restarts.
            startForeground(channelName.hashCode(), builder.build());

        } else {
            // Before JELLY_BEAN_MR2 an empty Notification is passed, and the builder is not used.
            startForeground(channelName.hashCode(), new Notification());
        }
    }

}
