/*
 * Tests local notifications: scheduling them at a time written as yyyyMMddHHmmss, keeping the
 * schedule as a JSON array under scheduledNotifications, posting them when the alarm fires, and
 * catching up on missed ones after a reboot. It also covers notifications shown at once and the
 * prompts for notification and exact-alarm permission. inSeconds builds times relative to now, and
 * alarmTime turns them back into milliseconds to compare with the next alarm the AlarmManager
 * shadow holds.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.synoza.util.AppPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static String inSeconds(int seconds) {
        // seconds * 1000L is computed as a long, so large offsets cannot overflow an int. Both
        // this and alarmTime use the default time zone, so the round trip matches.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /**
     * The id also names the landing page id.html; the values are inserted into the JSON without
     * escaping, so they must not contain quotes.
     */
    private void schedule(String id, String title, String datetime) {
        post("{\"command\":\"scheduleNotification\",\"params\":{\"id\":\"" + id + "\",\"title\":\"" + title
                + "\",\"body\":\"Text\",\"landingPage\":\"" + id + ".html\",\"datetime\":\"" + datetime + "\"}}");
    }

    private JSONArray stored() throws Exception {
        // An empty array is used when nothing has been stored.
        return new JSONArray(AppPreferences.getPreferences(app).getString("scheduledNotifications", "[]"));
    }

    private long alarmTime(String datetime) throws Exception {
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(datetime).getTime();
    }

    @Test
    public void scheduledNotificationsArePostedWhenDueAndMissedOnesAfterAReboot() throws Exception {
        startApp();
        String soon = inSeconds(2);
        String nextHour = inSeconds(3600);
        schedule("soon", "Soon", soon);
        String now = inSeconds(0);
        schedule("now", "Now", now);
        schedule("also", "Also", now);
        // Five entries are scheduled: "now" twice, "soon" in 2 s, "gone" in 30 min (deleted next),
        // and "hour" in 1 h.
        schedule("gone", "Gone", inSeconds(1800));
        schedule("hour", "Hour", nextHour);
        post("{\"command\":\"deleteNotification\",\"params\":{\"id\":\"gone\"}}");
        // The earliest remaining time, "now", is the one the alarm is set for.
        assertEquals(alarmTime(now), alarms().peekNextScheduledAlarm().triggerAtTime);

        // Firing that alarm posts both entries due at "now" and re-arms the alarm for "soon".
        host.broadcast(alarms().peekNextScheduledAlarm().operation, new Intent());
        Notification due = shadowOf(notifications()).getNotification(1001);
        // The notification under id 1001 is expected to be the "Now" entry, on the default
        // channel.
        assertEquals("default_channel_id", due.getChannelId());
        assertEquals("Now", due.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, shadowOf(notifications()).size());
        assertEquals(alarmTime(soon), alarms().peekNextScheduledAlarm().triggerAtTime);

        due.contentIntent.send();
        await("the landing page", () -> shadowOf(host.webView()).getLastLoadedUrl().endsWith("/now.html"));

        // Waits in real time until "soon" has passed without its alarm being fired.
        await("the next one due", () -> inSeconds(0).compareTo(soon) >= 0);
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        // After boot, the missed entry is posted under id 1001 with "Missed: " before its title.
        assertEquals("Missed: Soon", shadowOf(notifications()).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(alarmTime(nextHour), alarms().peekNextScheduledAlarm().triggerAtTime);
        // The alarm moves on to "hour", which is the only entry still stored.
        assertEquals(1, stored().length());
    }

    @Test
    public void sameIdReplacesItsEntryAndPastEntriesGoWhenANewOneIsSaved() throws Exception {
        startApp();
        // This entry lies in the past.
        schedule("old", "Old", "20200101000000");
        String first = inSeconds(600);
        schedule("a", "A", first);
        assertEquals(alarmTime(first), alarms().peekNextScheduledAlarm().triggerAtTime);
        String later = inSeconds(900);
        schedule("a", "A again", later);
        // Saving "a" again replaces its entry and drops the past "old" one, leaving one entry with
        // the new title and time.
        JSONArray stored = stored();
        assertEquals(1, stored.length());
        assertEquals("A again", stored.getJSONObject(0).getString("title"));
        assertEquals(later, stored.getJSONObject(0).getString("datetime"));
    }

    @Test
    public void notificationShownNowOpensTheAppOnItsLandingPageUntilRemoved() throws Exception {
        startApp();
        // Passing sticky true is expected to set FLAG_ONGOING_EVENT, and the channel is created
        // with the given id, name and description.
        post("{\"command\":\"showNotification\",\"params\":{\"id\":5,\"sticky\":true,\"title\":\"Status\",\"text\":\"Running\","
                + "\"landingPage\":\"status.html\",\"timeoutMs\":60000,\"channelId\":\"status\",\"channelName\":\"Status\","
                + "\"channelDescription\":\"Status of the app\"}}");
        Notification shown = shadowOf(notifications()).getNotification(5);
        assertEquals("status", shown.getChannelId());
        assertEquals("Status of the app", notifications().getNotificationChannel("status").getDescription());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        shown.contentIntent.send();
        await("the landing page", () -> shadowOf(host.webView()).getLastLoadedUrl().endsWith("/status.html"));
        post("{\"command\":\"removeNotification\",\"params\":{\"id\":5}}");
        // removeNotification cancels the notification by its numeric id.
        assertNull(shadowOf(notifications()).getNotification(5));
    }

    @Test
    public void permissionsAreAskedForAndAnswered() {
        startApp();
        post("{\"command\":\"checkNotificationPermission\",\"callback\":\"cb\"}");
        // Without the permission, the answer is "N".
        assertEquals("cb(JSON.stringify({\"permission\":\"N\"}))", host.lastScript());
        post("{\"command\":\"requestNotificationPermission\",\"callback\":\"cb\"}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result is handed straight to onRequestPermissionsResult with request code 1, and the
        // callback then reports "Y".
        web.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("cb(JSON.stringify({\"permission\":\"Y\"}))", host.lastScript());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        post("{\"command\":\"getIsAbleExactAlarms\",\"callback\":\"cb\"}");
        assertEquals("cb(JSON.stringify({\"isAbleExactAlarms\":\"N\"}))", host.lastScript());
        // Asking for exact alarms opens the system settings screen; returning from it re-checks,
        // and now reports "Y".
        post("{\"command\":\"requestExactAlarmPermission\",\"callback\":\"cb\"}");
        Intent settings = host.external.get(host.external.size() - 1);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(web).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("cb(JSON.stringify({\"isAbleExactAlarms\":\"Y\"}))", host.lastScript());
    }
}
