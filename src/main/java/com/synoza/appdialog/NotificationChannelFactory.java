/*
 * Wraps the NotificationChannel constructor in a static method taking id, name and importance.
 */
package com.synoza.appdialog;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    public static NotificationChannel create(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
