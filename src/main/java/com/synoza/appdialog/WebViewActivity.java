/*
 * Hosts the web app in a WebView and links it to native features. onCreate registers this activity
 * with the application, enables JavaScript and DOM storage, attaches the bridge and this
 * activity's postMessage, then opens the page an intent names or else the default page. Page
 * requests for permissions, pictures and exact alarms store their callback name in a field, and
 * the matching result method answers through bridge.sendCallback. Scripts queued before the page
 * reports loaded run in applyPendingScripts, which also marks the page ready.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synoza.util.WebViewJavaScriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the web app of the app folder. The page reaches the app through two objects: "appdialog",
 * the bridge's methods, and "appdialogMessages", whose postMessage(json) hands each JSON message
 * to the bridge's dispatch.
 */
public class WebViewActivity extends Activity {
    /**
     * onActivityResult branches on REQUEST_EXACT_ALARM and REQUEST_FILE_CHOOSER;
     * onRequestPermissionsResult does not look at its request code.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_FILE_CHOOSER = 2;
    private static final int REQUEST_EXACT_ALARM = 3;

    private final String logTag = getClass().getName();
    /**
     * Scripts waiting for the page's onload; applyPendingScripts runs and then empties them.
     */
    private final List<String> pendingScripts = new ArrayList<>();
    private AppdialogApplication app;
    private WebView webView;
    private ProgressBar loadingIndicator;
    private WebViewJavaScriptInterface bridge;
    /**
     * False from the start of each page load until applyPendingScripts runs.
     */
    private boolean pageReady;
    private String currentUrl;
    private String currentPage;
    /**
     * Callback names kept between a request and its asynchronous result; one of each kind is
     * remembered, so a second request before the first answers replaces it.
     */
    private String permissionCallback;
    private String exactAlarmCallback;
    private String fileChooserCallback;
    /**
     * Longest side in pixels that chosen pictures are scaled down to; 0 or less keeps their size.
     */
    private int fileChooserSize;
    /**
     * Most pictures to keep from one pick; null means no limit.
     */
    private Integer fileChooserMaxFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        app = (AppdialogApplication) getApplication();
        // onDestroy unregisters this activity only if it is still the registered one.
        app.setWebViewActivity(this);
        webView = findViewById(R.id.webView);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // onPageStarted runs for every navigation, including links the page follows itself, so
        // pageReady and currentUrl follow those too.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageReady = false;
                currentUrl = url;
            }
        });
        bridge = new WebViewJavaScriptInterface(this, getResources());
        // The page sees two objects: the bridge's methods under appdialog and this activity's
        // postMessage under appdialogMessages.
        webView.addJavascriptInterface(bridge, "appdialog");
        webView.addJavascriptInterface(this, "appdialogMessages");
        // The notice is shown once and cleared, so a recreated activity does not show it again.
        if (app.getSecurityNotice() != null) {
            showToast(app.getSecurityNotice(), Toast.LENGTH_LONG);
            app.setSecurityNotice(null);
        }
        // A landing page from the launching intent replaces the default page; alert and script
        // extras are handled either way.
        if (!openFromIntent(getIntent())) {
            loadDefaultPage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the one that created
        // the activity.
        setIntent(intent);
        // Unlike onCreate, no default page is loaded when the intent names none, so the current
        // page stays.
        openFromIntent(intent);
    }

    /** Opens what a notification hands over: its landing page, message and script. */
    private boolean openFromIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        // An alert appears only when a message exists and the alert extra is exactly "alert".
        if (message != null && !message.isEmpty() && "alert".equals(intent.getStringExtra("alert"))) {
            showAlertDialog(message, intent.getStringExtra("title"));
        }
        String script = intent.getStringExtra("script");
        if (script != null && !script.isEmpty()) {
            // The script is queued, not run, so it executes after the next page reports onload.
            appendScriptInit(script);
        }
        String landingPage = intent.getStringExtra("landingPage");
        if (landingPage != null && !landingPage.isEmpty()) {
            loadPageFromData(landingPage);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.reconnectSocket();
        // Returning from the image view only resets its flag; otherwise, if the app was
        // backgrounded, the wake-up status is checked again.
        if (app.isImageViewOpened()) {
            app.setImageViewOpened(false);
        } else if (app.isBackgrounded()) {
            app.clearBackgrounded();
            app.setWakeupStatus((int) app.checkWakeUp(false));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The socket stays connected while the image view flag is set.
        if (!app.isImageViewOpened()) {
            app.disconnectSocket();
        }
    }

    @Override
    protected void onDestroy() {
        // Another WebViewActivity may have registered meanwhile, and its registration must not be
        // cleared.
        if (app.getWebViewActivity() == this) {
            app.setWebViewActivity(null);
        }
        super.onDestroy();
    }

    /** Asks the page for its type; its answer (callback gotCurrentPageType) decides in handleBack. */
    @Override
    public void onBackPressed() {
        // The page answers by posting {callback: 'gotCurrentPageType', value} back; a page without
        // getCurrentPageType reports an empty type.
        evaluateScript("appdialogMessages.postMessage(JSON.stringify({callback: 'gotCurrentPageType', "
                + "value: window.getCurrentPageType ? getCurrentPageType() : ''}))", null);
    }

    public void setCurrentPage(String pageType) {
        currentPage = pageType;
    }

    /** The main page, or a page without history, leaves the app; any other goes back. */
    public void handleBack() {
        // Example: currentPage "main" finishes even with history, while another type with history
        // goes back one entry.
        if ("main".equals(currentPage) || !webView.canGoBack()) {
            finish();
        } else {
            webView.goBack();
        }
    }

    @JavascriptInterface
    public void postMessage(final String message) {
        // JavaScript interface methods are called on a WebView background thread, so parsing and
        // dispatch move to the UI thread; malformed JSON is logged and dropped.
        runOnUiThread(() -> {
            try {
                bridge.dispatch(new JSONObject(message));
            } catch (JSONException e) {
                Log.w(logTag, "Bridge message is no JSON: " + message);
            }
        });
    }

    /** The pending page (set by a deep link or an update), else the app's start page. */
    public void loadDefaultPage() {
        String pendingUrl = app.getPendingUrl();
        // Cleared before loading, so a pending page opens only once.
        app.setPendingUrl(null);
        loadPageFromData(pendingUrl != null ? pendingUrl : "index.html");
    }

    /** Loads a page of the app folder, or a full URL as it is. */
    public void loadPageFromData(String url) {
        pageReady = false;
        currentUrl = url.contains("://") ? url : "file://" + app.getOperationFileHelper().getAppDir() + "/" + url;
        webView.loadUrl(currentUrl);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    public boolean isPageReady() {
        return pageReady;
    }

    /** Keeps a script until the page reports that it is loaded (command onload). */
    public void appendScriptInit(String script) {
        pendingScripts.add(script);
    }

    public void applyPendingScripts() {
        pageReady = true;
        // The loop walks a copy; evaluateScript only posts each script, which then runs later on
        // the UI thread in queue order.
        for (String script : new ArrayList<>(pendingScripts)) {
            evaluateScript(script, null);
        }
        pendingScripts.clear();
    }

    public void evaluateScript(final String script, String blockId) {
        // Posting to the UI thread lets any thread call this; the script's result is discarded.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    public void onReady() {
        setLoadingIndicator(false);
    }

    public void setLoadingIndicator(boolean show) {
        loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showToast(final String message, final int length) {
        runOnUiThread(() -> Toast.makeText(this, message, length).show());
    }

    public void showAlertDialog(String message, String title) {
        new AlertDialog.Builder(this, R.style.myAlertDialogStyle).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** OK runs the page's callback. */
    public void showConfirmDialog(String message, String title, final String callback) {
        // A bare function name gets "()" appended: "done" runs done(), while "done(1)" runs as
        // given.
        new AlertDialog.Builder(this, R.style.myAlertDialogStyle).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        evaluateScript(callback.endsWith(")") ? callback : callback + "()", null))
                .setNegativeButton(R.string.cancel_btn, null).show();
    }

    public boolean canScheduleExactAlarms() {
        // Before API 31 exact alarms need no grant, so the answer there is always true.
        return Build.VERSION.SDK_INT < 31 || ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms();
    }

    public void openExactAlarmSettings(String callback) {
        exactAlarmCallback = callback;
        if (Build.VERSION.SDK_INT >= 31) {
            startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())), REQUEST_EXACT_ALARM);
        } else {
            // Without the settings screen, the result is reported at once so the callback still
            // gets its answer.
            onActivityResult(REQUEST_EXACT_ALARM, RESULT_OK, null);
        }
    }

    /** Answers the callback with {"permission": "Y"|"N"}, asking the user first when needed. */
    private void askPermission(String[] permissions, String callback) {
        // If hasPermissions passes, the callback answers Y without prompting.
        if (AppdialogApplication.hasPermissions(this, permissions)) {
            bridge.sendCallback(callback, "permission", "Y", "askPermission");
        } else {
            permissionCallback = callback;
            requestPermissions(permissions, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted only if the array is non-empty and every entry is granted; an empty array, as on
        // a cancelled request, gives N.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        // Cleared after answering, so a later permission result cannot answer the same callback
        // twice.
        if (permissionCallback != null) {
            bridge.sendCallback(permissionCallback, "permission", granted ? "Y" : "N", "askPermission");
            permissionCallback = null;
        }
    }

    public void checkSmsPermission(String phoneNo) {
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            // Its result reaches onRequestPermissionsResult, which answers only a stored
            // permissionCallback, and none is set here.
            requestPermissions(AppdialogApplication.SMS_PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    public boolean sendSms(String phoneNo, String text) {
        // True means only that the message was handed to SmsManager.
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            return false;
        }
        SmsManager.getDefault().sendTextMessage(phoneNo, null, text, null, null);
        return true;
    }

    public void checkRecordingPermission(String callback) {
        askPermission(AppdialogApplication.AUDIO_PERMISSIONS, callback);
    }

    public void requestPushPermission(String callback) {
        askPermission(AppdialogApplication.NOTIFICATION_PERMISSIONS, callback);
    }

    public void checkLocationPermission(String callback) {
        askPermission(AppdialogApplication.LOCATION_PERMISSIONS, callback);
    }

    public void vibrate(int ms) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26; older versions use the millisecond overload.
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(ms);
        }
    }

    /**
     * Lets the user pick pictures; each is scaled to fit size pixels (0: as it is), written as JPEG
     * into the upload folder, and the callback target gets {"files": [names]}.
     */
    public void openFileChooser(String target, String theme, int size, Integer maxFiles) {
        fileChooserCallback = target;
        fileChooserSize = size;
        fileChooserMaxFiles = maxFiles;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is offered unless maxFiles is 1 or less.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxFiles == null || maxFiles > 1);
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXACT_ALARM) {
            bridge.sendCallback(exactAlarmCallback, "isAbleExactAlarms", canScheduleExactAlarms() ? "Y" : "N", "requestExactAlarmPermission");
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            List<Uri> uris = new ArrayList<>();
            // Several picks come as ClipData, a single one as getData; a cancelled pick leaves the
            // list empty and the callback still gets "[]".
            if (resultCode == RESULT_OK && data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                uris.add(data.getData());
            }
            JSONArray names = new JSONArray();
            for (Uri uri : uris) {
                // The limit counts saved files, not picked ones, so a picture that fails to decode
                // does not use up a slot.
                if (fileChooserMaxFiles != null && names.length() >= fileChooserMaxFiles) {
                    break;
                }
                // The index keeps names from one pick apart when they share a millisecond.
                String name = saveUpload(uri, names.length());
                if (name != null) {
                    names.put(name);
                }
            }
            bridge.sendCallback(fileChooserCallback, "files", names.toString(), "showFileChooser");
        }
    }

    private String saveUpload(Uri uri, int index) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Only downscales: 4000x3000 with size 1000 gives scale 0.25 and 1000x750, while
            // 800x600 or size 0 keeps scale 1.
            float scale = fileChooserSize > 0 && longest > fileChooserSize ? fileChooserSize / (float) longest : 1f;
            // Math.max(1, ...) keeps a very thin picture from rounding to a zero width or height,
            // which createScaledBitmap rejects.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            File uploadDir = app.getOperationFileHelper().getUploadDirectory();
            // mkdirs does nothing when the folder already exists.
            uploadDir.mkdirs();
            String name = "upload_" + System.currentTimeMillis() + "_" + index + ".jpg";
            try (OutputStream out = new FileOutputStream(new File(uploadDir, name))) {
                // JPEG at quality 90; JPEG keeps no transparency.
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return name;
        } catch (IOException e) {
            Log.w(logTag, "Could not take picture " + uri + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    public void scheduleLocalNotification(String id, String title, String text, String landingPage, String datetime, String frequency) {
        new NotificationScheduler(this).saveAndSchedule(id, title, text, landingPage, datetime, frequency);
    }

    /** Removes the scheduled notification id (JS deleteNotification). */
    public void scheduleNotification(String id) {
        new NotificationScheduler(this).cancelNotification(id);
    }
}
