package com.tellavio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

// Foreground service wrapping the schedule sync. It exists so Android doesn't
// freeze the app the moment the user backgrounds it mid-sync. It adds NO
// networking of its own — it just holds the process at foreground priority
// for the duration.
public class SyncService extends Service {
    private static final String CHANNEL = "sync";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Schedule sync", NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent tap = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new Notification.Builder(this, CHANNEL)
            .setContentTitle("Syncing your schedule")
            .setContentText("Reading your roster from Raido — this keeps going if you leave the app.")
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentIntent(tap)
            .setOngoing(true)
            .build();
        // Every start reaches startForeground, which keeps the service out of background-start
        // limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ requires the dataSync type to match the manifest.
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, note);
        }
        // If the process is killed, the service isn't recreated and an interrupted sync isn't
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported, so the service runs only while started.
        return null;
    }
}
