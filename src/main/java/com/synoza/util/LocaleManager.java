/*
 * Saves a language code in app preferences under "lang" and builds contexts whose configuration
 * uses that locale. Text lookup reads the saved code through getSavedLocaleContext and
 * createLocaleContext, falling back to a fixed string resource, then "***".
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.synoza.appdialog.R;

import java.util.Locale;

/*
 * Applies the saved language to contexts and looks up localized texts.
 */
public abstract class LocaleManager {

    private static final String LOG_TAG = "LocaleManager";

    public static String getLocalizedText(Context baseContext, int localizedId) {

        String text;

        try {

            Context localeContext = getSavedLocaleContext(baseContext);

            Configuration config = localeContext.getResources().getConfiguration();

            text = baseContext.createConfigurationContext(config).getText(localizedId).toString();

        } catch (Exception ex) {

            Log.w(LOG_TAG, "Could not get localized message " + localizedId);

            // The fallback ignores the saved language and reads base resources; if that also
            // fails, a literal placeholder is returned.
            try {
                text = baseContext.getResources().getString(R.string.js_title_message);
            } catch (Exception ex2) {
                text = "***";
            }

        }

        return text;

    }

    public static void saveLanguage(Context context, String language) {

        SharedPreferences.Editor editor = AppPreferences.getPreferences(context).edit();

        editor.putString("lang", language);
        editor.apply();

    }

    public static Context getSavedLocaleContext(Context baseContext) {

        // Without a saved value the current default language applies, which an earlier
        // createLocaleContext call may already have changed.
        String lang = AppPreferences.getPreferences(baseContext).getString("lang", Locale.getDefault().getLanguage());
        return createLocaleContext(baseContext, lang);

    }

    public static Context createLocaleContext(Context baseContext, String language) {

        Locale locale = new Locale(language);

        // This changes the process-wide default locale, not just the returned context.
        Locale.setDefault(locale);

        Resources resources = baseContext.getResources();

        // Copying leaves the base resources' own configuration unchanged.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);

        return baseContext.createConfigurationContext(config);

    }

}
