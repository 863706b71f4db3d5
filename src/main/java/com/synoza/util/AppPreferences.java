package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The app's shared preferences: stored values (cli_*), nonces, language, last sync, scheduled
 * notifications.
 */
public final class AppPreferences {
    public static final String VALUE_OS_VERSION = Build.VERSION.RELEASE;

    private AppPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("appdialog", Context.MODE_PRIVATE);
    }
}
