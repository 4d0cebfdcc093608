/*
 * Shows a single ongoing progress notification for downloads and removes it again. Only one
 * instance is created, on the first getInstance call; later calls return that instance and ignore
 * their arguments. Every updateProgress call replaces the same notification because all calls post
 * under NOTIFY_ID, and cancel removes it under that same id.
 */
package com.obdera.download.down;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 下载进度通知：一条通知显示正在下载的名称和百分比，点击打开指定的页面。
 */
public class DownloadNotifier {

    private static final int NOTIFY_ID = 0x7d1;
    private static final String CHANNEL_ID = "download";
    private static DownloadNotifier instance;

    private final Context context;
    private final Class<?> target;
    private final String title;
    private final int icon;
    private final NotificationManager manager;

    private DownloadNotifier(Context context, Class<?> target, String title, int icon) {
        // The application context is kept, so the singleton never holds on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.target = target;
        this.title = title;
        this.icon = icon;
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name a channel, so the low-importance channel is created
        // here before the first post.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized DownloadNotifier getInstance(Context context, Class<?> target, String title,
            int icon) {
        if (instance == null) {
            instance = new DownloadNotifier(context, target, title, icon);
        }
        return instance;
    }

    /** 显示/更新下载进度 */
    public void updateProgress(int percent, String name) {
        Intent intent = new Intent(context, target);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // A null name leaves the title followed by a space. The progress bar has a maximum of 100,
        // so percent is read on a 0 to 100 scale.
        builder.setSmallIcon(icon).setContentTitle(title + " " + (name == null ? "" : name))
                .setContentText(percent + "%").setProgress(100, percent, false).setOngoing(true)
                .setContentIntent(pi);
        manager.notify(NOTIFY_ID, builder.build());
    }

    /** 取消通知 */
    public void cancel() {
        manager.cancel(NOTIFY_ID);
    }
}
