/*
 * Sends reports through one shared instance, which register must first give a context. report
 * copies the application reference, adds the app id and uuid when a config is loaded, and posts
 * everything to the sync server's error action on a new thread for each report.
 */
package com.synoza.util;

import android.content.Context;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.util.HashMap;
import java.util.Map;

/** Sends error reports to the sync server (action=error). */
public class ErrorReporter {
    private static ErrorReporter instance;

    private AppdialogApplication application;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void register(Context context) {
        application = (AppdialogApplication) context.getApplicationContext();
    }

    /** Posts the report on a worker thread; a failure to send it is only logged. */
    public void report(final String report) {
        final AppdialogApplication app = application;
        // Until register has run, reports are dropped without any log.
        if (app == null) {
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("report", report);
        // Without a config, only the report text is sent.
        if (app.getAppConfig() != null) {
            params.put("app", app.getAppConfig().getAppId());
            params.put("uuid", app.getAppConfig().getUuid());
        }
        new Thread(() -> {
            try {
                new FileSyncTask().sendRequest(app.getSyncUrl() + "?action=error", "POST", params);
            } catch (Exception e) {
                // A failed send is not retried; the report is lost.
                Log.w("ErrorReporter", "Could not send error report: " + e.getLocalizedMessage());
            }
        }).start();
    }
}
