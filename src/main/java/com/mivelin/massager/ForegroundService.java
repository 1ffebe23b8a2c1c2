/*
 * Keeps the app in the foreground by posting an ongoing notification as soon as the service is
 * started. onStartCommand first registers the silent, low-importance channel, then builds a
 * notification whose tap reopens MainActivity, and hands it to startForeground under id 1.
 */
package com.mivelin.massager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class ForegroundService extends Service {
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * Only started mode is used, so no binder is offered to clients.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        intent.getStringExtra("inputExtra");
        // On API 26 and later the channel must be registered before a notification is posted on
        // it, so this has to run before startForeground.
        createNotificationChannel();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        int color = Color.parseColor("#f754e1");
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
        // Lollipop and newer get the custom small layout and the alarm category; older releases
        // get a plain low-priority notification with vibration turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(false).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Massager").setContentText("VIbrations").setColor(color).setSound(null).setCustomContentView(remoteViews).setCategory(NotificationCompat.CATEGORY_ALARM).setContentIntent(contentIntent).build());
        } else {
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID).setPriority(NotificationCompat.PRIORITY_LOW).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(false).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Massager").setContentText("VIbrations").setColor(color).setSound(null).setVibrate(null).setContentIntent(contentIntent).build());
        }
        // If the process is killed, the system does not recreate the service by itself.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance and a null sound keep the ongoing notification silent.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
    }
}
