/*
 * Bridges a web page running in the app's WebView to native Android features: dialogs, browser and
 * file intents, SMS and location checks, preferences, server calls, content updates, push
 * registration and local notifications. Pages reach it either by calling the annotated methods
 * directly or by sending one JSON message to dispatch, which routes on its "command" or "callback"
 * field to the same methods. Results travel back asynchronously through sendCallback, which builds
 * a script call evaluated in the WebViewActivity. Most work is delegated to the WebViewActivity
 * and the AppdialogApplication captured at construction. File access is confined to the app, sync
 * and data folders by checking canonical paths with isWithin before reading, opening or moving
 * anything.
 */
package com.synoza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.NotificationChannelFactory;
import com.synoza.appdialog.R;
import com.synoza.appdialog.ResetActivity;
import com.synoza.appdialog.SplashScreenActivity;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.iab.IaBActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.PushRegistry;

/**
 * JavaScript bridge exposed to the app's web view.
 */
public class WebViewJavaScriptInterface extends Activity {
  /**
   * Log tag taken from the runtime class name, so subclasses log under their own name.
   */
  private final String tag = getClass().getName();

  /**
   * Obtained by casting the activity's Application in the constructor; nearly every bridge call
   * reads config, state or helpers from it.
   */
  private final AppdialogApplication application;
  private final WebViewActivity activity;
  private final Resources resources;

  /**
   * The activity must be non-null here because its application is read immediately; resources are
   * used for toast and dialog strings.
   */
  public WebViewJavaScriptInterface(final WebViewActivity act, final Resources res) {
    activity = act;
    resources = res;
    application = (AppdialogApplication) act.getApplication();
  }

  /**
   * Reports false when no activity is attached, so the page sees "N" rather than an error.
   */
  private boolean canScheduleExactAlarms() {
    return activity != null && activity.canScheduleExactAlarms();
  }

  /**
   * Returns defaultValue both when the key is absent or JSON null and when the value cannot be
   * read as a boolean, logging only in the latter case.
   */
  private boolean getNullableBoolean(final JSONObject json, final String key, final boolean defaultValue) {
    try {
      if (!json.isNull(key)) {
        return json.getBoolean(key);
      }
    } catch (Exception e) {
      Log.w(tag, "Could not get nullable JSON string: " + e.getLocalizedMessage());
    }
    return defaultValue;
  }

  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
   * Example: base /app and file /app/../secret.txt canonicalise to /app and /secret.txt, which
   * fails the test.
   */
  private boolean isWithin(final File base, final File file) throws IOException {
    final String basePath = base.getCanonicalPath();
    final String filePath = file.getCanonicalPath();
    // Appending the separator stops a sibling with a shared prefix from passing: /app2/x starts
    // with "/app" but not with "/app/".
    return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
  }

  /**
   * Gives null for a missing key, a JSON null or an unreadable value, which lets dispatch treat
   * optional parameters uniformly.
   */
  private String getNullableString(final JSONObject json, final String key) {
    try {
      if (!json.isNull(key)) {
        return json.getString(key);
      }
    } catch (Exception e) {
      Log.w(tag, "Could not get nullable JSON string: " + e.getLocalizedMessage());
    }
    return null;
  }

  /**
   * Maps the type WARN, ERROR or SUCCESS to a localized title; any other non-empty type is shown
   * verbatim as the title. A missing type, or the literal JavaScript strings "null" and
   * "undefined", falls back to the generic message title. The dialog has a single OK button that
   * only dismisses it.
   */
  @JavascriptInterface
  public void alert(final String text, final String type) {
    try {
      String title = type;
      if (title != null && !title.equals("null") && !title.equals("undefined")) {
        if (title.equals("WARN")) {
          title = LocaleManager.getLocalizedText(application, R.string.js_title_warn);
        } else if (title.equals("ERROR")) {
          title = LocaleManager.getLocalizedText(application, R.string.js_title_error);
        } else if (title.equals("SUCCESS")) {
          title = LocaleManager.getLocalizedText(application, R.string.js_title_success);
        }
      } else {
        title = LocaleManager.getLocalizedText(application, R.string.js_title_message);
      }
      AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.myAlertDialogStyle);
      alert.setTitle(title).setMessage(text).setCancelable(true)
          .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
      alert.create().show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens the URL and then immediately fires relCallback with no payload; the callback signals
   * that the intent was started, not that the page loaded.
   */
  @JavascriptInterface
  public void launchBrowser(String url, String headers, String relCallback) {
    launchBrowser(url, headers);
    sendCallback(relCallback, null, null, "launchBrowser");
  }

  /** Opens url in a browser; headers is a JSON object of request headers to send with it. */
  @JavascriptInterface
  public void launchBrowser(String url, String headers) {
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // JavaScript passes absent values as the literal strings "null" or "undefined", so these are
    // treated like Java null. Example: headers {"Authorization":"x"} becomes a Bundle with one
    // entry attached as browser extra headers.
    if (headers != null && !headers.equals("null") && !headers.equals("undefined")) {
      final Bundle headerBundle = new Bundle();
      try {
        final JSONObject headerJson = new JSONObject(headers);
        for (java.util.Iterator<String> keys = headerJson.keys(); keys.hasNext();) {
          final String key = keys.next();
          headerBundle.putString(key, headerJson.getString(key));
        }
      } catch (final JSONException e) {
        Log.w(tag, "Browser headers are no JSON object: " + headers);
      }
      intent.putExtra(Browser.EXTRA_HEADERS, headerBundle);
    }
    activity.startActivity(intent);
  }

  @JavascriptInterface
  public void launchBrowser(final String url) {
    launchBrowser(url, null);
  }

  /**
   * Hands the SKU to IaBActivity through extras, with "method" telling that activity which flow to
   * run; failures while starting it are only printed.
   */
  @JavascriptInterface
  public void launchPurchase(final String skuId) {
    try {
      final Intent intent = new Intent(activity, IaBActivity.class);
      intent.putExtra("method", "launchPurchase");
      intent.putExtra("sku", skuId);
      activity.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when the app lacks the permission to read the line number; the returned value
   * itself may also be null or empty depending on the SIM.
   */
  @JavascriptInterface
  public String getPhoneNo(final String alphaNumber) {
    final TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(TELEPHONY_SERVICE);
    try {
      return tMgr.getLine1Number();
    } catch (final SecurityException e) {
      Log.w(tag, "No permission to read the phone number");
      return null;
    }
  }

  @JavascriptInterface
  public void isSMSAllowed(final String no) {
    activity.checkSmsPermission(no);
  }

  /**
   * Converts the activity's boolean result into the "Y"/"N" convention used throughout the bridge.
   */
  @JavascriptInterface
  public String sendSMS(final String phoneNo, final String sms) {
    return activity.sendSms(phoneNo, sms) ? "Y" : "N";
  }

  @JavascriptInterface
  public void getRecordingPermission(final String callback) {
    activity.checkRecordingPermission(callback);
  }

  @JavascriptInterface
  public String getProdID() {
    return "000000000000";
  }

  @JavascriptInterface
  public String getAppID() {
    return application.getAppConfig().getAppId();
  }

  @JavascriptInterface
  public void connectWebSocket(final String domain) {
    application.connectSocket(domain);
  }

  @JavascriptInterface
  public void showToast(final String message) {
    application.showToast(message);
  }

  @JavascriptInterface
  public void launchVideoMeet(final String serverURL, final String room, final String userName, final boolean startWithAudioMuted,
      final String token) {
    application.startVideoMeet(serverURL, room, userName, startWithAudioMuted, token);
  }

  /**
   * Reads a file relative to the app folder and returns its text, or null if the path escapes that
   * folder or reading fails. Example: "../prefs.xml" resolves outside the folder and yields null.
   */
  @JavascriptInterface
  public String getHTML(final String file) {
    String fileStr = null;
    try {
      final File appDir = application.getOperationFileHelper().getAppDir();
      if (!isWithin(appDir, new File(appDir + "/" + file))) {
        throw new IOException("File is outside of the app folder");
      }
      fileStr = FileUtil.readFile(application.getOperationFileHelper().getAppDir() + "/" + file);
    } catch (final Exception e) {
      Log.e(tag, "Could not get file " + file + ": " + e.getLocalizedMessage());
    }
    return fileStr;
  }

  /**
   * Lists only entries of the app folder whose names start with "file_", as a JSON array string
   * such as ["file_a","file_b"]; on any failure the text "{}" is returned instead.
   */
  @JavascriptInterface
  public String getFilesList() {
    try {
      final JSONArray filesList = new JSONArray();
      final File[] files = application.getOperationFileHelper().getAppDir().listFiles();

      for (final File file : files) {
        if (file.getName() != null && file.getName().startsWith("file_")) {
          filesList.put(file.getName());
        }
      }

      return filesList.toString();
    } catch (final Exception e) {
      Log.w(tag, "Could not create filesList " + e.getLocalizedMessage());
      return "{}";
    }
  }

  /**
   * The name is resolved against the sync folder; names that resolve outside it, or any
   * canonicalisation failure, give false without touching the file system further.
   */
  @JavascriptInterface
  public boolean fileExists(final String fileName) {
    final String syncPath = application.getOperationFileHelper().getSyncDir().getAbsolutePath();
    final File newFile = new File(syncPath, fileName);
    try {
      return isWithin(new File(syncPath), newFile) && newFile.exists();
    } catch (final IOException e) {
      return false;
    }
  }

  /**
   * Each message names either a "command", with arguments under "params" and optional "callback",
   * "callbackError" and "silent" at the top level, or a "callback" answering a script the native
   * side ran earlier. Required fields are read with getString or getInt, so a missing field throws
   * JSONException before the target method runs; the message is then dropped and logged as invalid
   * JSON. Optional fields go through getNullableString or getNullableBoolean.
   */
  @JavascriptInterface
  public void dispatch(final JSONObject json) {
    try {
      if (json.has("command")) {
        Log.d("MessageDelegate", "Found command: " + json.get("command"));
        switch (json.getString("command")) {
          case "alert":
            alert(json.getJSONObject("params").getString("text"), getNullableString(json.getJSONObject("params"), "type"));
            break;
          case "callServer":
            callServer(json.getJSONObject("params").getString("params"), getNullableString(json, "callback"),
                getNullableString(json, "callbackError"), getNullableBoolean(json, "silent", false));
            break;
          case "callServerExternal":
            callServerExternal(getNullableString(json.getJSONObject("params"), "url"), json.getJSONObject("params").getString("params"),
                getNullableString(json, "callback"), getNullableString(json, "callbackError"), getNullableBoolean(json, "silent", false));
            break;
          case "callServerQueued":
            callServerQueued(json.getJSONObject("params").getString("params"), getNullableString(json, "callback"),
                getNullableString(json, "callbackError"), getNullableBoolean(json, "silent", false));
            break;
          case "callServerMultipart":
            callServerMultipart(json.getJSONObject("params").getString("params"), json.getJSONObject("params").getJSONArray("files"),
                getNullableString(json, "callback"), getNullableString(json, "callbackError"), getNullableBoolean(json, "silent", false));
            break;
          case "cancelLazyLoad":
            cancelLazyLoad();
            break;
          case "checkNotificationPermission":
            // Results are reported as "Y" or "N" under the key "permission", tagged as coming from
            // checkPermission in the log.
            sendCallback(getNullableString(json, "callback"), "permission", checkNotificationPermission() ? "Y" : "N", "checkPermission");
            break;
          case "clearAllValues":
            clearAllValues();
            sendCallback(getNullableString(json, "callback"), null, null, "clearAllValues");
            break;
          case "close":
            close();
            break;
          case "closeWindow":
            closeWindow();
            break;
          case "confirm":
            confirm(json.getJSONObject("params").getString("message"), getNullableString(json.getJSONObject("params"), "title"),
                json.getString("callback"));
            break;
          case "connectWebSocket":
            connectWebSocket(json.getJSONObject("params").getString("domain"));
            break;
          case "crashlog":
            application.errorReporter.report(json.getJSONObject("params").getString("type") + " failure:\n"
                + json.getJSONObject("params").getString("message"));
            break;
          case "delegateFile":
            delegateFile(json.getJSONObject("params").getString("url"), getNullableString(json.getJSONObject("params"), "mode"));
            break;
          case "deleteNotification":
            deleteNotification(json.getJSONObject("params").getString("id"));
            break;
          case "deleteSyncFile":
            deleteSyncFile(json.getJSONObject("params").getString("filename"));
            // The callback is fired under the key "fileExists" with an empty value, only to tell
            // the page the deletion call returned.
            sendCallback(json.getString("callback"), "fileExists", "", "deleteSyncFile");
            break;
          case "deleteSyncFolder":
            deleteSyncFolder();
            sendCallback(json.getString("callback"), null, null, "deleteSyncFolder");
            break;
          case "fileExists":
            // Here the "url" parameter is a name relative to the sync folder, checked by
            // fileExists.
            sendCallback(json.getString("callback"), "fileExists",
                fileExists(json.getJSONObject("params").getString("url")) ? "Y" : "N", "fileExists");
            break;
          case "getAppState":
            sendCallback(json.getString("callback"), "appState", getAppState(), "getAppState");
            break;
          case "getContainerVersion":
            sendCallback(json.getString("callback"), "containerVersion", getContainerVersion(), "getContainerVersion");
            break;
          case "getFilesList":
            sendCallback(json.getString("callback"), "filesList", getFilesList(), "getFilesList");
            break;
          case "getHTML":
            sendCallback(json.getString("callback"), "value", getHTML(json.getJSONObject("params").getString("page")), "getHTML");
            break;
          case "getLastNonce":
            sendCallback(json.getString("callback"), "lastNonce", getLastNonce(), "getLastNonce");
            break;
          case "getOTP":
            sendCallback(json.getString("callback"), "OTP", getOTP(), "getOTP");
            break;
          case "getIsAbleExactAlarms":
            sendCallback(json.getString("callback"), "isAbleExactAlarms", canScheduleExactAlarms() ? "Y" : "N", "getIsAbleExactAlarms");
            break;
          case "getIsAbleToLocate":
            getIsAbleToLocate(json.getString("callback"));
            break;
          case "getLastSyncDate":
            sendCallback(json.getString("callback"), "lastSyncDate", getLastSyncDate(), "getLastSyncDate");
            break;
          case "getLocationData":
            getLocationData(json.getString("callback"));
            break;
          case "getSyncFolderSize":
            // The byte count is converted to decimal text because sendCallback only carries string
            // values.
            sendCallback(json.getString("callback"), "syncFolderSize", Long.toString(getSyncFolderSize()), "getSyncFolderSize");
            break;
          case "getPushState":
            sendCallback(json.getString("callback"), "pushState", getPushState(), "getPushState");
            break;
          case "getUser":
            sendCallback(json.getString("callback"), "user", getUser_2(), "getUser");
            break;
          case "getUuid":
            sendCallback(json.getString("callback"), "uuid", getUuid(), "getUuid");
            break;
          case "getValue":
            sendCallback(json.getString("callback"), "value", getValue(json.getJSONObject("params").getString("key")), "getValue");
            break;
          case "isOnline":
            sendCallback(json.getString("callback"), "isOnline", isOnline() ? "Y" : "N", "isOnline");
            break;
          case "isAppInstalled":
            sendCallback(json.getString("callback"), "isAppInstalled",
                isAppInstalled(json.getJSONObject("params").getString("packageName")) ? "Y" : "N", "isAppInstalled");
            break;
          case "openVideoMeeting":
            launchVideoMeet(json.getJSONObject("params").getString("serverURL"), json.getJSONObject("params").getString("room"),
                json.getJSONObject("params").getString("userName"), json.getJSONObject("params").getBoolean("startAudioOnly"),
                json.getJSONObject("params").getString("token"));
            break;
          case "loadPage":
            activity.loadPageFromData(json.getJSONObject("params").getString("url"));
            break;
          case "moveFile":
            moveFile(json.getJSONObject("params").getString("fromPath"), json.getJSONObject("params").getString("fromFileName"),
                json.getJSONObject("params").getString("toPath"), json.getJSONObject("params").getString("toFileName"));
            sendCallback(json.getString("callback"), null, null, "moveFile");
            break;
          case "removeNotification":
            removeNotification(json.getJSONObject("params").getInt("id"));
            break;
          case "onload":
            activity.applyPendingScripts();
            break;
          case "requestReview":
            requestReview();
            break;
          case "requestExactAlarmPermission":
            requestExactAlarmPermission(getNullableString(json, "callback"));
            break;
          case "requestNotificationPermission":
            requestNotificationPermission(getNullableString(json, "callback"));
            break;
          case "requestToken":
            requestToken();
            break;
          case "reset":
            reset();
            break;
          case "resumeLazyLoad":
            resumeLazyLoad();
            break;
          case "scheduleNotification":
            scheduleNotification(json.getJSONObject("params").getString("id"), json.getJSONObject("params").getString("title"),
                json.getJSONObject("params").getString("body"), getNullableString(json.getJSONObject("params"), "landingPage"),
                getNullableString(json.getJSONObject("params"), "datetime"), getNullableString(json.getJSONObject("params"), "frequency"));
            break;
          case "setCurrentPage":
            setCurrentPage(json.getJSONObject("params").getString("page"));
            break;
          case "setLang":
            setLang(json.getJSONObject("params").getString("lang"));
            break;
          case "setValue":
            setValue(json.getJSONObject("params").getString("key"), getNullableString(json.getJSONObject("params"), "value"));
            break;
          case "shareText":
            shareText(json.getJSONObject("params").getString("text"), json.getJSONObject("params").getString("subject"));
            break;
          case "showAppSettings":
            showAppSettings();
            break;
          case "showFileChooser":
            // maxFiles is first probed as a nullable string so an absent or null entry becomes
            // Java null, and only when present is it read again as an int.
            showFileChooser(json.getString("callback"), getNullableString(json.getJSONObject("params"), "mode"),
                getNullableString(json.getJSONObject("params"), "resizeTo"),
                getNullableString(json.getJSONObject("params"), "maxFiles") == null ? null
                    : json.getJSONObject("params").getInt("maxFiles"));
            break;
          case "showImage":
            showImage(json.getJSONObject("params").getString("image"));
            break;
          case "showNotification":
            showNotification(json.getJSONObject("params").getInt("id"), json.getJSONObject("params").getBoolean("sticky"),
                json.getJSONObject("params").getString("title"), json.getJSONObject("params").getString("text"),
                getNullableString(json.getJSONObject("params"), "landingPage"), json.getJSONObject("params").getInt("timeoutMs"),
                json.getJSONObject("params").getString("channelId"), json.getJSONObject("params").getString("channelName"),
                getNullableString(json.getJSONObject("params"), "channelDescription"));
            break;
          case "showToast":
            showToast(json.getJSONObject("params").getString("text"));
            break;
          case "syncFile":
            // Normalises the callback into a call expression: "done" becomes "done()", while
            // "done()" is kept as is.
            String syncFileCallback = json.getString("callback");
            syncFileCallback = syncFileCallback != null && !syncFileCallback.endsWith("()") ? (syncFileCallback + "()")
                    : syncFileCallback;
            syncFile(json.getJSONObject("params").getString("url"), syncFileCallback, json.getJSONObject("params").getString("filename"));
            break;
          case "syncFileAuth":
            String syncFileAuthCallback = json.getString("callback");
            syncFileAuthCallback = syncFileAuthCallback != null && !syncFileAuthCallback.endsWith("()") ? (syncFileAuthCallback + "()")
                    : syncFileAuthCallback;
            syncFileAuth(json.getJSONObject("params").getString("url"), syncFileAuthCallback, json.getJSONObject("params").getString("filename"));
            break;
          case "update":
            // The "value" parameter is passed as the update mode, so "silent", "background",
            // "apply" or anything else selects the branch in update(String, String).
            update(getNullableString(json.getJSONObject("params"), "landingPage"), getNullableString(json.getJSONObject("params"), "value"));
            break;
          case "vibrate":
            activity.vibrate(json.getJSONObject("params").getInt("duration"));
            break;
          default:
            Log.w("MessageDelegate", "Command not found: " + json.get("command"));
        }
      } else if (json.has("callback")) {
        Log.d("MessageDelegate", "Found command: " + json.get("callback"));
        switch (json.getString("callback")) {
          case "gotCurrentPageType":
            activity.setCurrentPage(json.getString("value"));
            activity.handleBack();
            break;
          default:
            Log.w("MessageDelegate", "Callback not found: " + json.get("callback"));
        }
      } else {
        Log.w(tag, "Got bridge message without command or callback");
      }
    } catch (final JSONException e) {
      Log.e(tag, "Invalid JSON", e);
    }
  }

  /**
   * A name starting with "sync/" is resolved in the sync folder, anything else in the app folder.
   * Example: "sync/docs/a.pdf" gives base name "a.pdf", sub-path "docs" and the file
   * <sync>/docs/a.pdf.
   */
  @JavascriptInterface
  public void delegateFile(final String fileName, final String mime) {
    String basePath = application.getOperationFileHelper().getAppDir().getAbsolutePath();
    String fileNameOnly = fileName;
    if (fileName.startsWith("sync/")) {
      basePath = application.getOperationFileHelper().getSyncDir().getAbsolutePath();
      fileNameOnly = fileName.substring("sync/".length());
    }
    final String fileBaseName = fileNameOnly.lastIndexOf("/") >= 0 ? fileNameOnly.substring(fileNameOnly.lastIndexOf("/") + 1) : fileNameOnly;
    final String fileSubPath = fileNameOnly.lastIndexOf("/") >= 0 ? fileNameOnly.substring(0, fileNameOnly.lastIndexOf("/")) : "";
    final File file = new File(basePath + "/" + fileSubPath, fileBaseName);
    boolean inBase;
    try {
      // A path that resolves outside the chosen base, or cannot be canonicalised, is handled
      // exactly like a missing file.
      inBase = isWithin(new File(basePath), file);
    } catch (final IOException e) {
      inBase = false;
    }
    if (inBase && file.exists()) {
      String mimeType = mime;
      // The type is guessed from substrings of the base name, so "report.pdf.bak" is treated as
      // PDF; names that match nothing keep the value that was passed in.
      if (mimeType == null || mimeType.equals("undefined")) {
        if (fileBaseName.contains(".pdf")) {
          mimeType = "application/pdf";
        } else if (fileBaseName.contains(".doc")) {
          mimeType = "application/msword";
        } else if (fileBaseName.contains(".xls")) {
          mimeType = "application/vnd.ms-excel";
        } else if (fileBaseName.contains(".ppt")) {
          mimeType = "application/vnd.ms-powerpoint";
        } else if (fileBaseName.contains(".mp3")) {
          mimeType = "audio/mpeg";
        } else if (fileBaseName.contains(".jpg") || fileBaseName.contains(".jpeg")) {
          mimeType = "image/jpeg";
        } else if (fileBaseName.contains(".png")) {
          mimeType = "image/png";
        } else if (fileBaseName.contains(".bmp")) {
          mimeType = "image/bmp";
        } else if (fileBaseName.contains(".gif")) {
          mimeType = "image/gif";
        }
      }
      try {
        // The file is shared through the app's FileProvider with a read grant rather than as a raw
        // file path; the authority is the package name plus ".fileprovider".
        final Uri path = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checks that some installed app can handle the intent first, so the user gets a toast
        // instead of an exception when none can.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
          activity.startActivity(intent);
        } else {
          Toast.makeText(activity, R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
        }
      } catch (final Exception e) {
        Toast.makeText(activity, R.string.file_open_error, Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  @JavascriptInterface
  public boolean isOnline() {
    return AppUtils.isNetworkAvailable(activity);
  }

  /**
   * Offline takes precedence; otherwise an application state of 0 reads as "fresh" and any other
   * value as "pending".
   */
  @JavascriptInterface
  public String getAppState() {
    return AppUtils.isNetworkAvailable(activity)
        ? (application.getApplicationState() == 0 ? "fresh" : "pending")
        : "offline";
  }

  @JavascriptInterface
  public String getContainerVersion() {
    return "7.4";
  }

  @JavascriptInterface
  public void requestNotificationPermission(final String callback) {
    activity.requestPushPermission(callback);
  }

  @JavascriptInterface
  public void requestExactAlarmPermission(final String callback) {
    activity.openExactAlarmSettings(callback);
  }

  /**
   * Answers false both for packages that are not installed and for those installed but disabled.
   */
  @JavascriptInterface
  public boolean isAppInstalled(final String appId) {
    final PackageManager pm = application.getPackageManager();
    try {
      final ApplicationInfo app = pm.getApplicationInfo(appId, 0);
      return app.enabled;
    } catch (final PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Each call starts a new FileSyncTask; syncFileAuth differs only by the trailing true passed to
   * the task.
   */
  @JavascriptInterface
  public void syncFile(final String name, final String callback, final String md5) {
    final FileSyncTask fileSyncTask = new FileSyncTask(activity, name, callback, md5);
    fileSyncTask.execute();
  }

  @JavascriptInterface
  public void syncFileAuth(final String name, final String callback, final String md5) {
    final FileSyncTask fileSyncTask = new FileSyncTask(activity, name, callback, md5, true);
    fileSyncTask.execute();
  }

  @JavascriptInterface
  public long getSyncFolderSize() {
    return FileUtil.getFolderSize(application.getOperationFileHelper().getSyncDir());
  }

  @JavascriptInterface
  public void getIsAbleToLocate(final String callback) {
    activity.checkLocationPermission(callback);
  }

  /**
   * Requests a location fix and, on the first result, stops the finder, reverse-geocodes it and
   * calls relCallback with the coordinates and an address line.
   */
  @JavascriptInterface
  public void getLocationData(final String relCallback) {
    final LocationFinder finder = new LocationFinder(activity);
    finder.requestLocation(new LocationResultListener() {
      @Override
      public void onLocationResult(Location location, long timeout, Location receive, long received) {
        double latitude = receive.getLatitude();
        double longitude = receive.getLongitude();
        // Stopping here makes the listener fire once per request even if the finder would keep
        // delivering updates.
        finder.stop();
        final Geocoder gcd = new Geocoder(activity, Locale.getDefault());
        String descString = "";
        try {
          // Asks for at most one address; when none is found or the geocoder fails, desc stays an
          // empty string.
          List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
          if (addresses != null && addresses.size() > 0) {
            descString = addresses.get(0).getAddressLine(0);
          }
        } catch (IOException e) {
          Log.w(tag, "Geocoder failed with IOException in getLocation: " + e.getLocalizedMessage());
        }
        final JSONObject params = new JSONObject();
        final JSONObject locData = new JSONObject();
        try {
          locData.put("longitude", longitude);
          locData.put("latitude", latitude);
          locData.put("desc", descString);
          // The location object is stored as a JSON string inside params, so the page gets it
          // encoded twice: {"location":"{\"longitude\":...,\"latitude\":...,\"desc\":\"...\"}"}.
          params.put("location", locData.toString());
        } catch (JSONException e) {
          Log.w(tag, "JSON Exception in getLocation: " + e.getLocalizedMessage());
        }
        runOnUiThread(new Runnable() {
          public void run() {
            try {
              activity.evaluateScript(relCallback + "(JSON.stringify(" + params.toString() + "))", null);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void closeWindow() {
    activity.finish();
  }

  /**
   * Moves a file out of the data folder into either the sync folder or a sub-path of the app
   * folder. Both ends are checked first; if either lies outside its folder or a path cannot be
   * resolved, the method logs and returns without moving anything.
   */
  @JavascriptInterface
  public void moveFile(final String targetSourcePath, final String targetSourceName, final String targetDestPath,
      final String targetDestName) {
    try {
      final File dataDir = new File(application.getOperationFileHelper().getDataDir() + "");
      if (!isWithin(dataDir, new File(application.getOperationFileHelper().getDataDir() + "/" + targetSourcePath, targetSourceName))) {
        Log.w(tag, "Could not move file " + targetSourceName + ": source outside of data folder");
        return;
      }
      final File destDir;
      final File destFile;
      // A destination path of exactly "sync" means the root of the sync folder; any other value,
      // including null, is taken as a sub-path of the app folder.
      if (targetDestPath != null && targetDestPath.equals("sync")) {
        destDir = application.getOperationFileHelper().getSyncDir();
        destFile = new File(application.getOperationFileHelper().getSyncDir().toString(), targetDestName);
      } else {
        destDir = application.getOperationFileHelper().getAppDir();
        destFile = new File(application.getOperationFileHelper().getAppDir() + "/" + targetDestPath, targetDestName);
      }
      if (!isWithin(destDir, destFile)) {
        Log.w(tag, "Could not move file " + targetSourceName + ": target outside of app folder");
        return;
      }
    } catch (final IOException e) {
      Log.w(tag, "Could not move file " + targetSourceName + ": " + e.getLocalizedMessage());
      return;
    }
    // Repeats the same destination choice as the check above, so the two branches must stay in
    // step or a checked path could differ from the one used.
    if (targetDestPath != null && targetDestPath.equals("sync")) {
      FileUtil.moveFile(application.getOperationFileHelper().getDataDir() + "/" + targetSourcePath, targetSourceName,
          application.getOperationFileHelper().getSyncDir().toString(), targetDestName);
    } else {
      FileUtil.moveFile(application.getOperationFileHelper().getDataDir() + "/" + targetSourcePath, targetSourceName,
          application.getOperationFileHelper().getAppDir() + "/" + targetDestPath, targetDestName);
    }
  }

  @JavascriptInterface
  public void deleteSyncFile(final String target) {
    application.getOperationFileHelper().deleteFile(target);
  }

  @JavascriptInterface
  public void deleteSyncFolder() {
    application.getOperationFileHelper().clearSyncFolder();
  }

  @JavascriptInterface
  public boolean getBuildMode() {
    return false;
  }

  /**
   * Page values live in the shared preferences under keys prefixed "cli_", keeping them apart from
   * native settings; a missing key reads as an empty string.
   */
  @JavascriptInterface
  public String getValue(final String key) {
    final SharedPreferences prefs = AppPreferences.getPreferences(activity);
    return prefs.getString("cli_" + key, "");
  }

  @JavascriptInterface
  public void setValue(final String key, final String value) {
    String calcValue = value;
    // The string "null" coming from JavaScript is turned into a real null, and storing null for a
    // key removes it, so a later getValue returns "".
    if (calcValue != null && calcValue.equals("null")) {
      calcValue = null;
    }
    final SharedPreferences prefs = AppPreferences.getPreferences(activity);
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putString("cli_" + key, calcValue);
    editor.apply();
  }

  /**
   * Removes every "cli_" entry and leaves all other preferences untouched; the removals are
   * written in one apply.
   */
  @JavascriptInterface
  public void clearAllValues() {
    final SharedPreferences prefs = AppPreferences.getPreferences(activity);
    final Map<String, ?> allEntries = prefs.getAll();
    final SharedPreferences.Editor editor = prefs.edit();
    for (final Map.Entry<String, ?> entry : allEntries.entrySet()) {
      if (entry.getKey() != null && entry.getKey().startsWith("cli_")) {
        editor.remove(entry.getKey());
      }
    }
    editor.apply();
  }

  @JavascriptInterface
  public void showImage(final String url) {
    application.openImage(url);
  }

  @JavascriptInterface
  public void close() {
    application.finishAllActivities();
  }

  @JavascriptInterface
  public void gcmsetting() {
    if (AppUtils.isNetworkAvailable(activity)) {
      showGcmSettingDialog();
    } else {
      Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
    }
  }

  @JavascriptInterface
  public void setting() {
    showGcmSettingDialog();
  }

  @JavascriptInterface
  public void config() {
    showAppIdDialog();
  }

  /**
   * The literal string "null" for either callback is turned into Java null. When the device is
   * offline nothing is sent and neither callback fires, so the page receives no answer at all.
   */
  @JavascriptInterface
  public void callServer(final String params, final String relCallback, final String relCallbackError, final boolean silent) {
    String calcCallback = relCallback != null && relCallback.equals("null") ? null : relCallback;
    String calcCallbackError = relCallbackError != null && relCallbackError.equals("null") ? null : relCallbackError;

    if (AppUtils.isNetworkAvailable(activity)) {
      application.startServerCall(params, calcCallback, calcCallbackError, silent);
    }
  }

  @JavascriptInterface
  public void callServerExternal(final String url, final String params, final String relCallback, final String relCallbackError,
      final boolean silent) {
    String calcCallback = relCallback != null && relCallback.equals("null") ? null : relCallback;
    String calcCallbackError = relCallbackError != null && relCallbackError.equals("null") ? null : relCallbackError;

    if (AppUtils.isNetworkAvailable(activity)) {
      application.startServerCallWithExtra(url, params, calcCallback, calcCallbackError, silent);
    }
  }

  @JavascriptInterface
  public void callServerMultipart(final String params, final JSONArray files, final String relCallback, final String relCallbackError,
      final boolean silent) {
    String calcCallback = relCallback != null && relCallback.equals("null") ? null : relCallback;
    String calcCallbackError = relCallbackError != null && relCallbackError.equals("null") ? null : relCallbackError;

    if (AppUtils.isNetworkAvailable(activity)) {
      // Copies the JSON array into a String array; optString turns a non-string element into its
      // text form instead of failing.
      int len = files.length();
      String[] fileList = new String[len];
      for (int i = 0; i < len; i++) {
        fileList[i] = files.optString(i);
      }
      application.startServerCall(params, fileList, calcCallback, calcCallbackError, silent);
    }
  }

  @JavascriptInterface
  public void callServerQueued(final String params, final String relCallback, final String relCallbackError, final boolean silent) {
    String calcCallback = relCallback != null && relCallback.equals("null") ? null : relCallback;
    String calcCallbackError = relCallbackError != null && relCallbackError.equals("null") ? null : relCallbackError;

    if (AppUtils.isNetworkAvailable(activity)) {
      application.queueServerCall(params, calcCallback, calcCallbackError, silent);
    }
  }

  /**
   * update() and update(String) force silent mode off and route through the dialog branch below.
   */
  @JavascriptInterface
  public void update() {
    application.setWakeupStatus(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
    update(null, false);
  }

  @JavascriptInterface
  public void update(final String relCallback) {
    application.setWakeupStatus(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
    update(relCallback, false);
  }

  /**
   * Translates the boolean into the mode names understood by update(String, String): true means
   * "silent", false means the empty mode, which shows the dialog.
   */
  @JavascriptInterface
  public void update(final String relCallback, final boolean silent) {
    if (silent) {
      update(relCallback, "silent");
    } else {
      update(relCallback, "");
    }
  }

  /**
   * "silent" and "background" sync without a dialog, differing only in the wakeup status they
   * record. "apply" still shows the dialog but records no-prompt mode; any other mode, including
   * null, shows it with silent mode off.
   */
  @JavascriptInterface
  public void update(final String relCallback, final String mode) {
    if (mode != null && (mode.equals("silent") || mode.equals("background"))) {
      if (mode.equals("background")) {
        application.setWakeupStatus(AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND);
      } else {
        application.setWakeupStatus(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
      }
      // When another process is running the sync is not started but flagged to run again
      // afterwards, and relCallback is not stored in that case.
      if (application.getApplicationState() != 0) {
        application.setRestartAfterState(true);
        Log.i(tag, "Cannot check for update because other process is running - will try later...");
      } else {
        if (relCallback != null && !relCallback.equals("null")) {
          application.setPendingUrl(relCallback);
        }
        application.triggerSync();
      }
    } else {
      if (mode != null && mode.equals("apply")) {
        application.setWakeupStatus(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
      } else {
        application.setWakeupStatus(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
      }
      if (AppUtils.isNetworkAvailable(activity)) {
        showUpdateDialog(relCallback);
      } else {
        Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * On confirmation the page first gets a chance to show a loading state and run its postReset
   * hook; ResetActivity starts 500 ms later on the main looper so that script can run before the
   * reset.
   */
  public void showResetDialog() {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.myAlertDialogStyle);
    alert.setTitle(R.string.reset_menuitem);
    alert.setMessage(R.string.reset);
    alert.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Log.i(tag, "Resetting app...");
        try {
          application.evaluateJavascript(
              "if (window.showLoading) {showLoading();} if (typeof window.postReset == 'function') {window.postReset();}", null);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              Intent intent = new Intent(activity, ResetActivity.class);
              activity.startActivity(intent);
            }
          }, 500);
        } catch (Exception e) {
          e.printStackTrace();
          dialog.dismiss();
        }
      }
    });
    alert.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    alert.create().show();
  }

  @JavascriptInterface
  public void reset() {
    showResetDialog();
  }

  /**
   * Does nothing but show a toast while the application state is non-zero. Otherwise, confirming
   * stores relCallback, unless it is null or "null", as the pending URL before triggering the
   * sync, so it is available once the sync runs.
   */
  public void showUpdateDialog(final String relCallback) {
    if (application.getApplicationState() != 0) {
      Toast.makeText(activity, resources.getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
    } else {
      final String updateUrl = relCallback;
      AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.myAlertDialogStyle);
      alert.setTitle(R.string.versioncheck_dialog_title);
      alert.setMessage(R.string.versioncheck_dialog_info);
      LayoutInflater lf = LayoutInflater.from(activity);
      View view = lf.inflate(R.layout.softupdate_progress, null);
      alert.setView(view);
      alert.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          Log.i(tag, "download zip file and update");

          try {
            if (updateUrl != null && !updateUrl.equals("null")) {
              application.setPendingUrl(updateUrl);
            }
            application.triggerSync();
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, e.getLocalizedMessage());
            dialog.dismiss();
          }
        }
      });
      alert.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
      alert.create().show();
    }
  }

  @JavascriptInterface
  public void showAppSettings() {
    application.openAppSettings();
  }

  @JavascriptInterface
  public void confirm(final String message, final String callback, final String callbackParams) {
    application.showWebDialog(message, callback, callbackParams);
  }

  /**
   * The switch starts in the position given by isActiveRegID; toggling it only logs and shows a
   * toast.
   */
  public void showGcmSettingDialog() {
    final ConfirmDialog dlg = new ConfirmDialog(activity);
    LayoutInflater lf = LayoutInflater.from(activity);
    View view = lf.inflate(R.layout.demo_gcm_setting, null);
    dlg.setContentView(view);
    dlg.setCanceledOnTouchOutside(true);

    Switch gcmOnOff = view.findViewById(R.id.gcm_msg_on);
    if (isActiveRegID()) {
      gcmOnOff.setChecked(true);
    } else {
      gcmOnOff.setChecked(false);
    }

    gcmOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.v("Switch State=", "" + isChecked);
        if (isChecked) {
          Toast.makeText(activity, "on", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(activity, "ff", Toast.LENGTH_SHORT).show();
        }
      }
    });
    dlg.show();
  }

  /**
   * Loads the current app ID from the app folder's configuration into the edit field; saving
   * writes the new ID into info.xml there.
   */
  public void showAppIdDialog() {
    final File basePath = application.getOperationFileHelper().getAppDir();
    final ConfirmDialog dlg = new ConfirmDialog(activity);
    LayoutInflater lf = LayoutInflater.from(activity);
    View view = lf.inflate(R.layout.demo_setting_dialog, null);
    dlg.setupLayout(view, R.id.demosaveButton, R.id.democancelButton, R.id.setting_title);

    AppConfig cfg = (new AppConfig()).load(activity, basePath, null);
    final EditText text = view.findViewById(R.id.demo_setting_appid);
    text.setText(cfg.getAppId());
    dlg.setCanceledOnTouchOutside(false);

    dlg.setNegativeListener(new View.OnClickListener() {
      public void onClick(View v) {
        dlg.dismiss();
      }
    });

    dlg.setPositiveListener(new View.OnClickListener() {
      public void onClick(View v) {
        String text_str = text.getText().toString();
        // An empty field skips all writes and just closes the dialog.
        if (!text_str.equals("")) {
          Log.d(tag, "edit text : " + text_str);
          int ret;
          File infoFile = new File(basePath, "info.xml");
          // Only when writing "app" returns 1 are "full" and "date" reset to "0"; the result of
          // writing "full" then decides which toast appears and whether the config is reloaded and
          // a sync triggered.
          ret = FileUtil.writeInfoValue(infoFile, "app", text_str);
          if (ret == 1) {
            ret = FileUtil.writeInfoValue(infoFile, "full", "0");
            FileUtil.writeInfoValue(infoFile, "date", "0");

            if (ret == 0) {
              Toast.makeText(activity, R.string.demo_setting_appid_nochanged, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(activity, R.string.demo_setting_appid_changed, Toast.LENGTH_LONG).show();
              try {
                application.loadAppConfig();
                application.triggerSync();
              } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, e.getLocalizedMessage());
                dlg.dismiss();
              }
            }
          } else {
            Toast.makeText(activity, R.string.demo_setting_appid_nochanged, Toast.LENGTH_LONG).show();
          }
        }
        dlg.dismiss();
      }
    });

    dlg.show();
  }

  /**
   * A null resize value becomes 0; otherwise the text is parsed as an int.
   */
  @JavascriptInterface
  public void showFileChooser(final String target, final String theme, final String resizeStr, final Integer maxFiles) {
    int size = resizeStr != null ? Integer.parseInt(resizeStr) : 0;
    activity.openFileChooser(target, theme, size, maxFiles);
  }

  @JavascriptInterface
  public void shareText(final String text, final String subject) {
    // FLAG_ACTIVITY_NEW_DOCUMENT opens the share chooser as its own task entry.
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.share_using)));
  }

  @JavascriptInterface
  public void showNoInternetText() {
    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
  }

  /**
   * Without a frequency the notification is scheduled with frequency "none".
   */
  @JavascriptInterface
  public void scheduleNotification(final String id, final String title, final String text, final String landingPage,
      final String datetime) {
    scheduleNotification(id, title, text, landingPage, datetime, "none");
  }

  @JavascriptInterface
  public void scheduleNotification(final String id, final String title, final String text, final String landingPage, final String datetime,
      final String frequency) {
    if (activity != null) {
      activity.scheduleLocalNotification(id, title, text, landingPage, datetime, frequency);
    }
  }

  @JavascriptInterface
  public void deleteNotification(final String id) {
    if (activity != null) {
      activity.scheduleNotification(id);
    }
  }

  @JavascriptInterface
  public void cancelLazyLoad() {
    application.postponeLazyLoad();
  }

  @JavascriptInterface
  public void resumeLazyLoad() {
    application.resetLazyLoad();
  }

  @JavascriptInterface
  public void setLang(final String lang) {
    LocaleManager.saveLanguage(activity, lang);
    if (application != null) {
      application.updateLocale();
      application.writeInternalJs();
    }
  }

  @JavascriptInterface
  public void setCurrentPage(final String type) {
    activity.setCurrentUrl(type);
  }

  @JavascriptInterface
  public boolean isActiveRegID() {
    return true;
  }

  /**
   * An empty or null callback only logs the caller's name. With no param the script is "cb()";
   * otherwise the result is wrapped, e.g. param "value" and result "x" give
   * cb(JSON.stringify({"value":"x"})), so the page receives a JSON string, not an object.
   */
  public void sendCallback(final String relCallback, final String param, final String result, final String calledFrom) {
    if (relCallback != null && !relCallback.equals("")) {
      try {
        if (param == null) {
          activity.evaluateScript(relCallback + "()", null);
        } else {
          JSONObject params = new JSONObject();
          params.put(param, result);
          activity.evaluateScript(relCallback + "(JSON.stringify(" + params.toString() + "))", null);
        }
      } catch (final JSONException e) {
        Log.e(tag, "Invalid JSON when applying callback", e);
      }
    } else {
      Log.w(tag, "No callback provided to " + calledFrom);
    }
  }

  @JavascriptInterface
  public String getLastSyncDate() {
    return application.getLastSync();
  }

  @JavascriptInterface
  public boolean checkNotificationPermission() {
    return AppdialogApplication.hasPermissions(activity, "android.permission.POST_NOTIFICATIONS");
  }

  @JavascriptInterface
  public void requestToken() {
    application.sendFcmToken();
  }

  @JavascriptInterface
  public void requestReview() {
    application.requestReview();
  }

  /**
   * Returns 1 when registration reports "success", 0 for any other server answer, and 2 when
   * offline or no FCM token exists; the 2 cases also show a toast.
   */
  @JavascriptInterface
  public int active() {
    if (AppUtils.isNetworkAvailable(activity)) {
      String uuid = application.getAppConfig().getUuid();
      String token = application.getFcmToken();

      if (token != null) {
        String result = PushRegistry.register(true, activity, uuid, token);
        if (result != null && result.equals("success")) {
          Log.d(tag, "active response is success");
          Toast.makeText(activity, resources.getString(R.string.gcm_message_active), Toast.LENGTH_SHORT).show();
          return 1;
        } else {
          Log.d(tag, "active response is not success");
          return 0;
        }
      } else {
        Toast.makeText(activity, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
        return 2;
      }
    } else {
      Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
      return 2;
    }
  }

  /**
   * Same outcome codes as active, but unregisters via register(false, ...).
   */
  @JavascriptInterface
  public int deactive() {
    if (AppUtils.isNetworkAvailable(activity)) {
      String uuid = application.getAppConfig().getUuid();
      String token = application.getFcmToken();

      if (token != null) {
        String result = PushRegistry.register(false, activity, uuid, token);
        if (result != null && result.equals("success")) {
          Log.d(tag, "deactive response is success");
          Toast.makeText(activity, resources.getString(R.string.gcm_message_deactive), Toast.LENGTH_SHORT).show();
          return 1;
        } else {
          Log.d(tag, "deactive response is not success");
          return 0;
        }
      } else {
        Toast.makeText(activity, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
        return 2;
      }
    } else {
      Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
      return 2;
    }
  }

  /**
   * Returns null when offline or without a token. Online with a token, a server answer of "N"
   * disables push locally, while any other answer, including null, enables it.
   */
  @JavascriptInterface
  public String getPushState() {
    String uuid = application.getAppConfig().getUuid();
    String token = application.getFcmToken();
    String result = null;
    if (AppUtils.isNetworkAvailable(activity)) {
      if (token != null) {
        result = PushRegistry.getState(activity, uuid, token);
        if (result != null && result.equals("N")) {
          PushRegistry.setEnabled(activity, false);
        } else {
          PushRegistry.setEnabled(activity, true);
        }
      } else {
        Toast.makeText(activity, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
      }
    } else {
      // Offline there is no server state, so the locally kept registration state is refreshed
      // instead.
      PushRegistry.refresh(activity);
    }

    return result;
  }

  @JavascriptInterface
  public String getUser_2() {
    return application.getAppConfig().getUser();
  }

  @JavascriptInterface
  public String getUuid() {
    return application.getAppConfig().getUuid();
  }

  @JavascriptInterface
  public String getLastNonce() {
    return application.getNonce();
  }

  /**
   * Generates the current time-based password from the configured secret; with no configuration or
   * secret the page gets null.
   */
  @JavascriptInterface
  public String getOTP() {
    if (application != null && application.getAppConfig() != null && application.getAppConfig().getOtpSecret() != null) {
      return String.valueOf(application.getTotpGenerator().getTotpPassword(application.getAppConfig().getOtpSecret()));
    } else {
      return null;
    }
  }

  /**
   * On Android 8.0 and later the channel is created each time with low importance and no sound,
   * before the notification that uses it is posted.
   */
  @JavascriptInterface
  public void showNotification(final int id, final boolean sticky, final String title, final String text, final String landingPage,
      final int timeoutMs, final String channelId, final String channelName, final String channelDescription) {
    if (application != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channelObject = NotificationChannelFactory.create(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channelObject.setDescription(channelDescription);
        channelObject.setSound(null, null);
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channelObject);
      }

      // getIdentifier returns 0 when no "noti_icon" mipmap exists, in which case the app icon is
      // used.
      final int iconRes = application.getResources().getIdentifier("noti_icon", "mipmap", application.getPackageName());
      final int icon = iconRes > 0 ? iconRes : R.mipmap.icon;
      final Intent notificationIntent = new Intent(application, SplashScreenActivity.class);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      notificationIntent.putExtra("landingPage", landingPage);
      // Masking to the low 28 bits keeps the request code non-negative after the int cast and
      // varies it per call, so FLAG_UPDATE_CURRENT does not overwrite the landing page of an
      // earlier notification's intent.
      final int pendingRequestCode = (int) (System.currentTimeMillis() & 0xfffffff);
      PendingIntent contentIntent = PendingIntent.getActivity(application, pendingRequestCode, notificationIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(application, channelId).setSmallIcon(icon)
                  .setContentTitle(title).setContentText(text).setSound(null).setOngoing(sticky).setPriority(NotificationCompat.PRIORITY_LOW)
                  .setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setTimeoutAfter(timeoutMs)
                  .setContentIntent(contentIntent);

      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
      // Posting fails with a SecurityException when notification permission is missing; the call
      // then returns silently and nothing is shown.
      try {
        notificationManager.notify(id, builder.build());
      } catch (SecurityException se) {
        // Permissions not granted
      }
    }
  }

  /**
   * Cancels by the same integer id passed to showNotification; an unknown id has no effect.
   */
  @JavascriptInterface
  public void removeNotification(final int id) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
    notificationManager.cancel(id);
  }
}
