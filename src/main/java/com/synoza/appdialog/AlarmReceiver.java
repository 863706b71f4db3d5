/*
 * When an alarm broadcast arrives, posts one notification for each entry in
 * NotificationScheduler's pending list and then has the scheduler arm the next alarm. Each entry
 * supplies a title, a text and a landingPage. Tapping a notification opens WebViewActivity with
 * that page in a "landingPage" extra. The channel id "default_channel_id" and the id scheme
 * 1000+i+1 match BootReceiver, so either receiver replaces notifications the other posted at the
 * same index.
 */
package com.synoza.appdialog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        // getIdentifier returns 0 when no "noti_icon" mipmap exists, so the check below falls back
        // to R.mipmap.icon.
        int iconResource = app.getResources().getIdentifier(
                "noti_icon", "mipmap",
                app.getPackageName());
        if (iconResource<=0) iconResource = R.mipmap.icon;
        // Channels exist only from API 26 (O). The channel is created on every alarm so that it
        // exists before the first notify call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannelFactory.create(
                            "default_channel_id",
                            "Reminders",
                            NotificationManager.IMPORTANCE_DEFAULT)
            );
        }
        NotificationScheduler scheduler = new NotificationScheduler(context);
        JSONArray pendingNotifications = scheduler.getPendingNotifications();
        // Notification ids are derived from the index. The first entry gets 1001, the second 1002,
        // and so on, so a later run replaces notifications at the same index.
        for (int i=0; i<pendingNotifications.length();i++) {
            JSONObject notification = null;
            try {
                notification = pendingNotifications.getJSONObject(i);
                Intent notificationIntent = new Intent(context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("landingPage", notification.optString("landingPage"));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A distinct action per entry, such as "<millis>_0" and "<millis>_1", keeps the
                // intents from comparing equal. Without it, FLAG_UPDATE_CURRENT would merge them
                // into one PendingIntent and every notification would open the last landingPage.
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()) + "_" + i);
                notificationIntent.putExtras(bundle);
                // The request code keeps the low 28 bits of the current time, so entries built
                // within the same millisecond share it. The differing action above still keeps
                // them apart.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        (int)(System.currentTimeMillis() & 0xfffffff),
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel_id")
                        .setSmallIcon(iconResource)
                        .setContentTitle(notification.optString("title"))
                        .setContentText(notification.optString("text"))
                        .setAutoCancel(true);

                builder.setContentIntent(pendingIntent);
                notificationManager.notify(1000 + i + 1, builder.build());
            } catch (JSONException ex) {
                // A malformed entry aborts the whole broadcast, so later entries are not posted
                // and scheduleNextAlarm is not reached.
                throw new RuntimeException(ex);
            }




        }
        // Runs after all entries are posted so that the next alarm is armed for the following
        // batch.
        scheduler.scheduleNextAlarm();



    }
}
