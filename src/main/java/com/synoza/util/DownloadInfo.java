/*
 * Holds the result of one update check. checkUpdate posts the app's config and device details to
 * the sync server off the main thread, and ResponseWriter fills the fields through set.
 * checkUpdate then maps the outcome onto a status and tells the application on the main thread.
 * Callers read the status and package fields once STATE_SYNCSTATEREADY arrives; the worker thread
 * writes those fields and the getters read them.
 */
package com.synoza.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.synoza.appdialog.AppdialogApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The sync server's answer about an update: status (1 no update needed, 2 update available, 3 no
 * internet, 4 version check error, 5 socket error) and the package to download.
 */
public class DownloadInfo {
    private final Context context;
    /**
     * Starts at 0; only a server answer, the fallbacks in checkUpdate or setDownloadStatus change
     * it.
     */
    private int status;
    /**
     * Boxed, so it stays null when the answer has no size element.
     */
    private Long size;
    private String skipFlag;
    private String downloadUrl;
    private String pageUrl;
    private String pendingScript;
    private String sha1;
    private String type;

    public DownloadInfo(Context context) {
        this.context = context;
    }

    /**
     * Asks the sync server on a worker thread whether a newer package than the one of config
     * exists, then hands STATE_SYNCSTATEREADY to the application on the main thread. event is
     * null for a sync, "wakeup" for a wake-up check.
     */
    public void checkUpdate(final AppConfig config, final String event) {
        final AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Without a network no thread starts, but status becomes 3 and the same ready state is
        // still posted, so callers get the same callback as after a server round trip.
        if (!AppUtils.isNetworkAvailable(context)) {
            status = 3;
            mainHandler.post(() -> app.changeState(AppdialogApplication.STATE_SYNCSTATEREADY));
            return;
        }
        new Thread(() -> {
            try {
                // action is appended first, so the encoded query is never empty, even when config
                // is null.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "version");
                if (config != null) {
                    builder.appendQueryParameter("app", config.getAppId());
                    builder.appendQueryParameter("uuid", config.getUuid());
                    builder.appendQueryParameter("full", config.getFull());
                    builder.appendQueryParameter("date", config.getPackageDate());
                }
                // The client version and OS details go with every check, whether or not a config
                // is loaded.
                builder.appendQueryParameter("app_version", "7.4");
                builder.appendQueryParameter("os_version", AppPreferences.VALUE_OS_VERSION);
                builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
                if (event != null) {
                    builder.appendQueryParameter("event", event);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(app.getSyncUrl()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(120000);
                // The query travels as a form body in the POST, not in the URL.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(builder.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
                }
                // Only a 200 answer is parsed; with any other code the fields are left as they
                // were, and the check below decides the status.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ResponseWriter.write(this, connection.getInputStream(), "response");
                }
                connection.disconnect();
                // Only statuses 1 and 2 count as a finished sync and stamp the last-sync time; any
                // other value, such as 0 or a 3 sent by the server, ends as 4.
                if (status == 1 || status == 2) {
                    // The stamp is UTC and fourteen digits long, running from the year down to the
                    // seconds, so stamps sort correctly as plain strings.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    app.saveLastSync(format.format(new Date()));
                } else {
                    status = 4;
                }
            } catch (IOException e) {
                // Connect, timeout and stream failures all end as 5.
                status = 5;
            } catch (Exception e) {
                // Parse errors such as XmlPullParserException, or a NumberFormatException thrown
                // from set, end as 4.
                status = 4;
            }
            mainHandler.post(() -> app.changeState(AppdialogApplication.STATE_SYNCSTATEREADY));
        }).start();
    }

    /** Takes one value of a server answer; names the answer's elements use. */
    void set(String key, String value) {
        // Each element name maps to one field. Names not listed are ignored, and a repeated name
        // overwrites the earlier value.
        switch (key) {
            case "status":
                // A status or size that isn't numeric throws NumberFormatException, which
                // checkUpdate reports as status 4.
                status = Integer.parseInt(value);
                break;
            case "size":
                size = Long.valueOf(value);
                break;
            case "skip":
                skipFlag = value;
                break;
            case "url":
                downloadUrl = value;
                break;
            case "page":
                pageUrl = value;
                break;
            case "script":
                pendingScript = value;
                break;
            case "sha1":
                sha1 = value;
                break;
            case "type":
                type = value;
                break;
            default:
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Overwrites the status that checkUpdate set.
     */
    public void setDownloadStatus(int status) {
        this.status = status;
    }

    public Long getSize() {
        return size;
    }

    public String getSkipFlag() {
        return skipFlag;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPendingScript() {
        return pendingScript;
    }

    public void setPendingScript(String pendingScript) {
        this.pendingScript = pendingScript;
    }

    public String getSha1() {
        return sha1;
    }

    /** "full" or "incremental". */
    public String getType() {
        return type;
    }
}
