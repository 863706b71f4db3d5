/*
 * After the device finishes booting, reposts each pending entry from NotificationScheduler as a
 * "missed" notification and re-arms the scheduler's alarm. It uses the same channel, icon lookup
 * and 1000+i+1 id scheme as AlarmReceiver. No content intent is attached, so these notifications
 * carry no landing page.
 */
package com.synoza.appdialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    public static final int notifyID_1 = 9011;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and nothing is posted or scheduled.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotificationScheduler notificationScheduler = new NotificationScheduler(context);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(NotificationChannelFactory.create("default_channel_id", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Falls back to R.mipmap.icon when the "noti_icon" lookup yields 0.
            int iconResource = app.getResources().getIdentifier("noti_icon", "mipmap", app.getPackageName());
            if (iconResource<=0) iconResource = R.mipmap.icon;
            JSONArray pendingNotifications = notificationScheduler.getPendingNotifications();
            for (int i=0; i<pendingNotifications.length();i++) {
                JSONObject notification = null;
                try {
                    notification = pendingNotifications.getJSONObject(i);
                    // getString throws JSONException when "title" or "text" is missing, where
                    // AlarmReceiver uses optString instead. Such an entry is rethrown as a
                    // RuntimeException, which stops the loop and skips scheduleNextAlarm.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel_id")
                            .setSmallIcon(iconResource)
                            .setContentTitle(app.getResources().getString(R.string.missed_notification)+": "+notification.getString("title"))
                            .setContentText(notification.getString("text"))
                            .setAutoCancel(true);
                    Notification notif = builder.build();
                    // Index 0 gets id 1001, the same id AlarmReceiver uses, so a later alarm
                    // replaces this notification.
                    notificationManager.notify(1000+i+1, notif);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }


            }
            // Alarms do not survive a reboot, so the next one is armed again here.
            notificationScheduler.scheduleNextAlarm();
         }

    }
}
