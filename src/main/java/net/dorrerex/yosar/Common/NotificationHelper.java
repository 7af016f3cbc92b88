/*
 * Builds and posts an expandable notification with the app icon, a title, a text and a tap action
 * that launches the given intent. showNotification first fetches the NotificationManager into a
 * static field. On Android O and later it registers channel 1, and then it passes the built
 * notification to postNotification. postNotification reads that field, so it works only after
 * showNotification has set it.
 */
package net.dorrerex.yosar.Common;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import net.dorrerex.yosar.R;

public class NotificationHelper {
    private static NotificationManager notificationManager;

    /**
     * Posting under the fixed tag Message and id 0 replaces any notification from this helper that
     * is already shown, so only the latest one stays visible.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void postNotification(Context context, Notification message) {
        // REAL NOTIFICATION HERE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            notificationManager.notify("Message", 0, message);
        else
            notificationManager.notify(-1675388953, message);
    }

    public static void showNotification(Context context, String title, String msgStr, int priority, Intent intent) {

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.yos_icon);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context);
        // DEFAULT_ALL turns on sound, vibration and lights; on O and later these come from the
        // channel instead.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationBuilder.setSmallIcon(R.mipmap.yos_icon)
                .setContentTitle(title)
                .setContentText(msgStr)
                .setShowWhen(false)
                .setLargeIcon(icon)
                .setTicker(title)
                .setPriority(priority);
        // Create the style object with BigTextStyle subclass.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(msgStr);
        // Add the big text style.
        notificationBuilder.setStyle(bigTextStyle);
        PendingIntent contentIntent;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the same target
        // activity and overwrites its extras. Tapping an older notification therefore delivers the
        // newest message's extras.
        contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this for each notification keeps a single channel.
            NotificationChannel channel = new NotificationChannel("1", "all",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("1");
        }
        Notification notification = notificationBuilder.build();
        NotificationHelper.postNotification(context, notification);
    }

}
