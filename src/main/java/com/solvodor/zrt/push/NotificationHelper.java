/*
 * Creates notification builders whose icons and alert behaviour depend on the Android version, and
 * posts finished notifications by id. On Android 8.0 and later a high-importance channel with
 * lights and vibration is registered and the builder is tied to it. Older versions get sound,
 * vibration and lights through builder defaults instead.
 */
package com.solvodor.zrt.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.solvodor.zrt.R;

/**
 * 通知栏
 */

public class NotificationHelper {

    public static Notification.Builder createNotificationBuilder(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道
            String channelId = "com.solvodor.zrt.notification.id0";
            String channelName = "com.solvodor.zrt.notification.name";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Android keeps the settings an existing channel id was first created with, apart from
            // name and description, so changes to importance, lights or vibration here do not
            // reach devices where the channel already exists.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.shouldShowLights();
            notificationChannel.shouldVibrate();
            notificationManager.createNotificationChannel(notificationChannel);


            builder = new Notification.Builder(ctx, notificationChannel.getId());
            builder.setSmallIcon(R.drawable.ic_doorbell);
            builder.setLargeIcon(BitmapFactory.decodeResource
                    (ctx.getResources(), R.mipmap.ic_icon));
        } else {
            // Before channels existed, sound, vibration and lights are requested per notification
            // through these defaults.
            builder = new Notification.Builder(ctx);
            builder.setDefaults(Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_LIGHTS);
            builder.setSmallIcon(R.mipmap.ic_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource
                    (ctx.getResources(), R.mipmap.ic_icon));
        }


        return builder;
    }

    /**
     * Posting with an id that is already shown replaces that notification instead of adding
     * another.
     */
    public static void notifyWithId(Context ctx, int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }



}
