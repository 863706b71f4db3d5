/*
 * Static network helpers: whether a connection is up, whether the current one is cellular, and
 * making TLS 1.2 the default for HTTPS connections.
 */
package com.synoza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isMeteredNetwork(Context context) {
        // Only a cellular network counts as metered here.
        return AppdialogApplication.getNetworkType(context) == AppdialogApplication.NETWORK_CELLULAR;
    }

    /**
     * Makes TLS 1.2 the protocol of all HTTPS connections, for old devices that offer it but do
     * not use it by default.
     */
    public static void enableLegacyTls() {
        try {
            SSLContext tls = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source.
            tls.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Where TLS 1.2 is unavailable the default socket factory stays unchanged.
            Log.w("AppUtils", "TLS 1.2 not available: " + e.getLocalizedMessage());
        }
    }
}
