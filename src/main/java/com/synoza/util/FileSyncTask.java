/*
 * Serves two uses. An instance made with no arguments serves only sendRequest, while execute
 * relies on the activity, URL, callback and file name given to the other constructors. execute
 * checks the target name, adds credentials when asked, downloads on a worker thread and writes the
 * body into the sync folder. Only after a complete write does it hand the callback to the activity
 * on the UI thread.
 */
package com.synoza.util;

import android.net.Uri;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.ServerCallTask;
import com.synoza.appdialog.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain requests to the sync server (sendRequest), and the download of a file into the sync folder
 * for the page (execute), which then runs the page's callback.
 */
public class FileSyncTask {
    private WebViewActivity activity;
    private String url;
    private String callback;
    private String fileName;
    /**
     * False when the four-argument constructor is used.
     */
    private boolean auth;

    public FileSyncTask() {
    }

    public FileSyncTask(WebViewActivity activity, String url, String callback, String fileName) {
        this(activity, url, callback, fileName, false);
    }

    /** With auth, the request carries the app's uuid and a one-time password. */
    public FileSyncTask(WebViewActivity activity, String url, String callback, String fileName, boolean auth) {
        this.activity = activity;
        this.url = url;
        this.callback = callback;
        this.fileName = fileName;
        this.auth = auth;
    }

    /** Sends params form-encoded and returns the body of the answer. */
    public String sendRequest(String url, String method, Map params) throws IOException {
        Uri.Builder builder = new Uri.Builder();
        if (params != null) {
            // Keys and values pass through String.valueOf, so a null value is sent as the text
            // "null".
            for (Object key : params.keySet()) {
                builder.appendQueryParameter(String.valueOf(key), String.valueOf(params.get(key)));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                String body = builder.build().getEncodedQuery();
                // With no params the encoded query is null, and an empty body is still sent.
                out.write((body != null ? body : "").getBytes(StandardCharsets.UTF_8));
            }
            // The body is returned whatever the status code; from 400 up, readResponse reads the
            // error stream, so callers get the server's error text rather than an exception.
            return FileUtil.readResponse(connection);
        } finally {
            // Runs after the body is read, and also when writing or reading throws.
            connection.disconnect();
        }
    }

    /** Downloads url into the sync folder as fileName on a worker thread, then runs the callback. */
    public void execute() {
        final AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        new Thread(() -> {
            try {
                File syncDir = app.getOperationFileHelper().getSyncDir();
                File target = new File(syncDir, fileName);
                // The name is checked before any request, so a name that isInsideDirectory rejects
                // never triggers a download.
                if (!ServerCallTask.isInsideDirectory(target, syncDir)) {
                    throw new IOException("File name outside of the sync folder: " + fileName);
                }
                Uri.Builder request = Uri.parse(url).buildUpon();
                // Credentials are sent only when auth is set and a config is loaded. The otp
                // parameter also needs an OTP secret, so auth without a secret sends the uuid
                // alone.
                if (auth && app.getAppConfig() != null) {
                    request.appendQueryParameter("uuid", app.getAppConfig().getUuid());
                    if (app.getAppConfig().getOtpSecret() != null) {
                        request.appendQueryParameter("otp", "" + app.getTotpGenerator().getTotpPassword(app.getAppConfig().getOtpSecret()));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(request.build().toString()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(120000);
                // A non-200 answer ends the task before the target is opened, so an existing file
                // of that name is left untouched.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server answered " + connection.getResponseCode());
                }
                // FileOutputStream can't create missing folders, so the sync folder is recreated
                // here in case it was removed.
                syncDir.mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    FileUtil.copy(in, out);
                }
                connection.disconnect();
                // This is the only place the callback runs; after any IOException above it never
                // runs, and the failure is only logged.
                activity.runOnUiThread(() -> activity.evaluateScript(callback, null));
            } catch (IOException e) {
                Log.w("FileSyncTask", "Could not sync " + url + ": " + e.getLocalizedMessage());
            }
        }).start();
    }
}
