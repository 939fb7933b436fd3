/*
 * Keeps the process in the foreground while downloads run. Every start command posts one ongoing,
 * low-importance download notification and promotes the service with it, so the service is meant
 * to be started, not bound.
 */
package cn.alnotia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 后台服务：以前台服务运行，让应用在后台时下载继续进行
 */
public class foregroundService extends Service {
    private static final String CHANNEL_ID = "m3u8Downloader";
    /**
     * A single fixed, nonzero id means repeated starts replace the one notification rather than
     * add new ones.
     */
    private static final int NOTIFICATION_ID = 23977;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // If the system kills the service it recreates it, possibly with a null intent, which this
        // method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
