/*
 * Posts a single-line, auto-cancelling notification. The three entry points only turn their id
 * argument into an int and pass the sender string as the tag, then notify builds and posts it.
 * Android identifies a notification by tag plus id, so posting again with the same pair replaces
 * the earlier one instead of adding a second.
 */
package com.alvarex.ditucuba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

class Notifyer {
    private static final String CHANNEL_ID = "ditu_messages";

    static void show_sms_notification(Context ctx, String title, String text, long thread_id, String address) {
        // The long thread id is narrowed to int, which leaves ids below 2^31 unchanged.
        notify(ctx, title, text, address, (int) thread_id);
    }

    static void show_ditu_notification(Context ctx, String title, String text, int id, String phone) {
        notify(ctx, title, text, phone, id);
    }

    static void show_notification(Context ctx, String title, String text, String tag, String id) {
        // id must be decimal integer text, or parseInt throws NumberFormatException.
        notify(ctx, title, text, tag, Integer.parseInt(id));
    }

    private static void notify(Context ctx, String title, String text, String tag, int id) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from API 26; creating the same CHANNEL_ID on every call still leaves
        // a single channel, so callers need no setup step first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Mensajes", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        manager.notify(tag, id, builder.build());
    }
}
