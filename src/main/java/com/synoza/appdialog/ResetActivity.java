/*
 * Resets the app: it has the application finish its activities, deletes each entry of the data
 * folder and clears the shared preferences, then reloads the config and opens the splash screen as
 * a new task before finishing itself.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.synoza.util.AppPreferences;
import com.synoza.util.FileUtil;

import java.io.File;

/** Deletes the app's data (its folders and preferences) and starts the app afresh. */
public class ResetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppdialogApplication app = (AppdialogApplication) getApplication();
        app.finishAllActivities();
        File[] files = app.getOperationFileHelper().getDataDir().listFiles();
        // listFiles returns null when the folder is missing or unreadable, so nothing is deleted
        // then.
        if (files != null) {
            for (File file : files) {
                FileUtil.delete(file);
            }
        }
        AppPreferences.getPreferences(this).edit().clear().commit();
        app.loadAppConfig();
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
