package com.synoza.appdialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.util.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the scheduled local notifications as a JSON list in the shared preferences
 * (key {@code "scheduledNotifications"}) and sets an alarm for the earliest one.
 */

public class NotificationScheduler {
	/**
	 * Used only to reach the shared preferences and the alarm system service.
	 */
	private Context context;

	public NotificationScheduler(Context context) {
		this.context = context;
	}

	/**
	 * Updates the entry with this id or adds a new one, drops other entries that are already past,
	 * saves the list, then sets one exact alarm for the earliest stored datetime. weekdays is not
	 * stored.
	 */
	public void saveAndSchedule(String id, String title, String text, String landingPage, String datetime, String weekdays) {
		SharedPreferences preferenceManager = AppPreferences.getPreferences(context);
		// load list of notifications
		String oldValue = preferenceManager.getString("scheduledNotifications", "[]");
		JSONArray notifications = null;
		try {
			notifications = new JSONArray(oldValue);
			// check if there is an existing notification with this id
			boolean found = false;
			// also clean up all old notifications
			Calendar currentCalendar = Calendar.getInstance();
			Date currentDate = currentCalendar.getTime();
			// Datetimes are compared as plain strings. This matches time order only because every
			// field is zero-padded and runs from the largest unit down to seconds, so stored
			// values must use this exact pattern.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String currentDateAsString = simpleDateFormat.format(currentDate);
			String nextDate = null;
			// Walking backwards lets remove(i) run without shifting entries that have not been
			// visited yet.
			for (int i = notifications.length() - 1; i >= 0; i--) {
				JSONObject registeredObject = notifications.getJSONObject(i);
				// The entry with the same id is updated in place and kept even if its datetime is
				// past. A stored entry without "id" throws JSONException here.
				if (registeredObject.getString("id").equals(id)) {
					// found a notification with this id -> update it
					registeredObject.put("id", id);
					registeredObject.put("title", title);
					registeredObject.put("text", text);
					registeredObject.put("landingPage", landingPage);
					registeredObject.put("datetime", datetime);
					found = true;
				} else {
					// Only entries strictly earlier than the current second are dropped; an entry
					// equal to now stays.
					if (registeredObject.getString("datetime").compareTo(currentDateAsString) < 0) {
						notifications.remove(i);
						continue;
					}
				}
				// remember the earliest date
				if (nextDate == null || registeredObject.getString("datetime").compareTo(nextDate) < 0) {
					nextDate = registeredObject.getString("datetime");
				}
			}
			if (!found) {
				// if new notification, add it to the end
				JSONObject newObject = new JSONObject();
				newObject.put("id", id);
				newObject.put("title", title);
				newObject.put("text", text);
				newObject.put("landingPage", landingPage);
				newObject.put("datetime", datetime);
				notifications.put(newObject);
				// the new notification may be the earliest one
				if (nextDate == null || datetime.compareTo(nextDate) < 0) {
					nextDate = datetime;
				}
			}
			// save list of notifications
			SharedPreferences.Editor editor = preferenceManager.edit();
			editor.putString("scheduledNotifications", notifications.toString());
			// apply() writes to disk asynchronously, but later reads through the same preferences
			// already see the new list.
			editor.apply();
			// start new alarm
			if (nextDate == null) {
				return;
			}
			Intent launcherIntent = new Intent(context, AlarmReceiver.class);
			// FLAG_UPDATE_CURRENT reuses the pending intent of a former alarm
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, launcherIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Date triggerTime = null;
			// Parsed in the default time zone. If parsing fails, the list is already saved but no
			// alarm is set.
			simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				triggerTime = simpleDateFormat.parse(nextDate);
			} catch (ParseException e) {
				Log.v("Exception", e.getLocalizedMessage());
				return;
			}
			// From API 23 on, setExactAndAllowWhileIdle still fires while the device is idling;
			// older versions only have setExact.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime.getTime(), pendingIntent);
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime.getTime(), pendingIntent);
			}
		} catch (JSONException e) {
			// Malformed stored JSON, or an entry without "id" or "datetime", surfaces as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns the entries whose datetime is now or earlier and removes them from storage; the later
	 * ones stay stored.
	 */
	public JSONArray getPendingNotifications() {
		SharedPreferences preferenceManager = AppPreferences.getPreferences(context);
		// load list of notifications
		String oldValue = preferenceManager.getString("scheduledNotifications", "[]");
		JSONArray notifications;
		try {
			notifications = new JSONArray(oldValue);
			// keep only the notifications that are due
			Calendar currentCalendar = Calendar.getInstance();
			Date currentDate = currentCalendar.getTime();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String currentDateAsString = simpleDateFormat.format(currentDate);
			JSONArray later = new JSONArray();
			for (int i = notifications.length() - 1; i >= 0; i--) {
				JSONObject registeredObject = notifications.getJSONObject(i);
				// An entry equal to the current second counts as due.
				if (registeredObject.getString("datetime").compareTo(currentDateAsString) > 0) {
					later.put(registeredObject);
					notifications.remove(i);
				}
			}
			// save the list of notifications not due yet
			SharedPreferences.Editor editor = preferenceManager.edit();
			editor.putString("scheduledNotifications", later.toString());
			editor.apply();
			return notifications;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Removes every entry with this id. The pending alarm is neither cancelled nor reset.
	 */
	public void cancelNotification(String id) {
		SharedPreferences preferenceManager = AppPreferences.getPreferences(context);
		// load list of notifications
		String oldValue = preferenceManager.getString("scheduledNotifications", "[]");
		JSONArray notifications = null;
		try {
			notifications = new JSONArray(oldValue);
			// check if there is an existing notification with this id
			for (int i = notifications.length() - 1; i >= 0; i--) {
				JSONObject registeredObject = notifications.getJSONObject(i);
				if (registeredObject.getString("id").equals(id)) {
					// found a notification with this id -> delete it
					notifications.remove(i);
				}
			}
			// save list of notifications
			SharedPreferences.Editor editor = preferenceManager.edit();
			editor.putString("scheduledNotifications", notifications.toString());
			editor.apply();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Re-arms the single alarm for the earliest stored datetime without pruning. If that time is
	 * already past, AlarmManager fires right away.
	 */
	public void scheduleNextAlarm() {
		SharedPreferences preferenceManager = AppPreferences.getPreferences(context);
		// load list of notifications
		String oldValue = preferenceManager.getString("scheduledNotifications", "[]");
		// find next date
		JSONArray notifications = null;
		String nextDate = null;
		try {
			notifications = new JSONArray(oldValue);
			for (int i = notifications.length() - 1; i >= 0; i--) {
				JSONObject registeredObject = notifications.getJSONObject(i);
				if (nextDate == null || registeredObject.getString("datetime").compareTo(nextDate) < 0) {
					nextDate = registeredObject.getString("datetime");
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// start new alarm
		if (nextDate == null) {
			return;
		}
		Intent launcherIntent = new Intent(context, AlarmReceiver.class);
		// FLAG_UPDATE_CURRENT reuses the pending intent of a former alarm
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, launcherIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Date triggerTime = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			triggerTime = simpleDateFormat.parse(nextDate);
		} catch (ParseException e) {
			Log.v("Exception", e.getLocalizedMessage());
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime.getTime(), pendingIntent);
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime.getTime(), pendingIntent);
		}
	}
}
