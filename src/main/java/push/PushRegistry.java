package push;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.util.AppPreferences;
import com.synoza.util.FileSyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Whether this device gets push messages: the sync server's registry (action=push) keeps the FCM
 * token of each uuid and whether it is enabled; the app keeps its last known state.
 */
public final class PushRegistry {
    private PushRegistry() {
    }

    /** Enables or disables push for uuid; "success" when the server took it. */
    public static String register(boolean enable, Context context, String uuid, String token) {
        return send(context, enable ? "register" : "unregister", uuid, token);
    }

    /** "Y" or "N" as the server knows it; null when it can't be asked. */
    public static String getState(Context context, String uuid, String token) {
        return send(context, "state", uuid, token);
    }

    public static void setEnabled(Context context, boolean enabled) {
        AppPreferences.getPreferences(context).edit().putBoolean("pushEnabled", enabled).apply();
    }

    /** Without the server, the last known state becomes whether the device lets the app notify. */
    public static void refresh(Context context) {
        setEnabled(context, NotificationManagerCompat.from(context).areNotificationsEnabled());
    }

    private static String send(Context context, String method, String uuid, String token) {
        AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("method", method);
        params.put("uuid", uuid);
        params.put("token", token);
        if (app.getAppConfig() != null) {
            params.put("app", app.getAppConfig().getAppId());
        }
        try {
            return new FileSyncTask().sendRequest(app.getSyncUrl() + "?action=push", "POST", params).trim();
        } catch (IOException e) {
            Log.w("PushRegistry", "Push registry not reachable: " + e.getLocalizedMessage());
            return null;
        }
    }
}
