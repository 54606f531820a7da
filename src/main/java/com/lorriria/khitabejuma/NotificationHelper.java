/*
 * Reuses one builder and one notification id, so each notify replaces the shown notification.
 * createNotification shows an ongoing bar at 0 of 100, progressUpdate moves the bar and text, and
 * completed removes it.
 */
package com.lorriria.khitabejuma;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * The download's progress notification.
 */
public class NotificationHelper {

    private static final int NOTIFICATION_ID = 2;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    public NotificationHelper(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name));
    }

    public void createNotification() {
        mBuilder.setContentText("Downloading").setOngoing(true).setProgress(100, 0, false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void progressUpdate(int percentageComplete) {
        // Expects 0 to 100, the bar's maximum; the ongoing flag set earlier stays on because the
        // builder is reused.
        mBuilder.setContentText(percentageComplete + "% complete").setProgress(100, percentageComplete, false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
