/*
 * Runs the app's process-wide controller: it extracts and loads the bundled web package, checks
 * the server for updates, downloads and unzips new packages, runs server calls one at a time with
 * a queue, downloads lazy-load files and pushes JavaScript into the web view. Background work runs
 * on threads in ZipDownloadTask, UnzipTask, ServerCallTask and FileDownloadTask, whose results
 * come back through Handler subclasses that call changeState, the central state machine.
 * changeState, the timers and the tasks share splashActivity, webViewActivity, updateStatus,
 * applicationState, the pending timer values and the busy and pendingRestart flags. onCreate must
 * run before prepareAppStart, and prepareAppStart must create updateStatus before any state change
 * reads it.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.synoza.util.AppConfig;
import com.synoza.util.AppPreferences;
import com.synoza.util.AppUtils;
import com.synoza.util.ConfirmDialog;
import com.synoza.util.DownloadInfo;
import com.synoza.util.ErrorReporter;
import com.synoza.util.FileSyncTask;
import com.synoza.util.FileUtil;
import com.synoza.util.LocaleManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * onCreate registers the instance with the process lifecycle, so the ON_START and ON_STOP
 * callbacks below keep the foreground flags current for the whole app rather than for a single
 * activity.
 */
public class AppdialogApplication extends Application implements LifecycleObserver {
    /**
     * Permission groups are passed as varargs to hasPermissions, which returns true only when
     * every entry in the group is granted.
     */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] SMS_PERMISSIONS = {
            Manifest.permission.SEND_SMS
    };
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    public static final String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };
    public static final String[] NOTIFICATION_PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Silent-mode codes are stored through setWakeupStatus into the same wakeupStatus field as the
     * WAKEUP_STATUS codes, and changeState and startWakeUp compare that field against values from
     * both groups.
     */
    public static final int UPDATE_SILENT_MODE_OFF = 0;
    public static final int UPDATE_SILENT_MODE_NOPROMPTS = 1;
    public static final int UPDATE_SILENT_MODE_WAKEUP = 2;
    public static final int UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING = 3;
    public static final int UPDATE_SILENT_MODE_BACKGROUND = 4;

    /**
     * checkWakeUp returns these codes; WAKEUP_STATUS_NONE is also the idle value that the sync
     * check timer sets before it triggers a full sync.
     */
    public static final int WAKEUP_STATUS_NONE = 0;
    public static final int WAKEUP_STATUS_SYNC = 1;
    public static final int WAKEUP_STATUS_WAKEUP = 2;
    public static final int WAKEUP_STATUS_NOTYET = 3;

    /**
     * State codes start at 10, so they cannot collide with the timer's pending values 1, 2 and 3
     * that changeState also receives.
     */
    public static final int STATE_SYNCSTATEREADY = 10;
    public static final int STATE_ZIPREADY = 11;
    public static final int STATE_UNZIPREADY = 12;
    public static final int STATE_DOWNLOAD_YES = 13;
    public static final int STATE_DOWNLOAD_NO = 14;
    public static final int STATE_APPLYUPDATE = 15;
    public static final int STATE_NOSPACE = 16;
    public static final int STATE_SKIPSPLASH = 17;
    public static final int STATE_CALLSERVERRESULT = 18;
    /**
     * The four error codes are 90 or above, so the two closing branches of changeState that test
     * newState >= STATE_ERROR handle every one of them.
     */
    public static final int STATE_ERROR = 90;
    public static final int STATE_ERROR_CALLSERVER = 96;
    public static final int STATE_ERROR_DOWNLOADZIP = 97;
    public static final int STATE_ERROR_NOZIP = 98;
    public static final int STATE_ERROR_UNZIP = 99;

    /**
     * Return values of getNetworkType; wifi is reported even when cellular is also available.
     */
    public static int NETWORK_NONE = 0;
    public static int NETWORK_CELLULAR = 1;
    public static int NETWORK_WIFI = 2;

    /**
     * Held in memory only; after an unzip, changeState compares it with the loaded config version
     * to decide whether to save the language and refresh the locale.
     */
    private String lastInstalledVersion;
    /**
     * Holds the value most recently taken by popNonce, or null when the stored list was empty.
     */
    private String nonce;
    private GoogleAuthenticator totpGenerator;
    private SplashScreenActivity splashActivity;
    private WebViewActivity webViewActivity;
    private FileUtil operationFileHelper;
    private io.socket.client.Socket socket;
    private DownloadInfo updateStatus;
    private String pendingUrl;
    /**
     * Queue size captured by refreshLazyLoad, used as the denominator of the progress passed to
     * showLazyLoadNotification.
     */
    private int lazyLoadTotal;
    /**
     * Earliest time in milliseconds when lazy loading may start again; null means no postponement
     * is in force.
     */
    private Long lazyLoadNextTime;
    private boolean imageViewOpened;
    private final String logTag = this.getClass().getName();
    /**
     * Created lazily by trackActivity and dropped by finishAllActivities, which finishes each
     * tracked activity first.
     */
    private List<Activity> openActivities;
    private boolean isForeground;
    private String fcmToken;
    /**
     * Compared in changeState and startWakeUp to decide whether the user sees toasts or only the
     * page's wake-up and local-loading hooks.
     */
    private int wakeupStatus = WAKEUP_STATUS_NONE;
    public ErrorReporter errorReporter;
    /**
     * Zero means idle; checkWakeUp only starts a check when this is zero, and
     * resetStateAndRunQueued sets it back to zero.
     */
    private int applicationState;
    /**
     * When set, the next resetStateAndRunQueued starts a full sync instead of the next queued
     * server call.
     */
    private boolean restartAfterState = false;
    private final int NOTIFICATION_ID = 1234;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AppConfig appConfig;
    private boolean wasBackgrounded = false;
    private String securityNotice = null;
    private ZipDownloadTask syncTask;
    private FileDownloadTask lazyLoadTask;
    private ServerCallTask callServerTask;
    /**
     * Server calls queued while another call is running; resetStateAndRunQueued takes them in FIFO
     * order, one per reset.
     */
    private ArrayDeque<ServerCallTask> pendingTasks = new ArrayDeque<>();
    private UnzipTask unzipTask;
    /**
     * Countdown markers for the startup timer: startStateTimer sets them to 1, 2 and 3 and each is
     * zeroed after it fires or when changeState abandons the splash flow.
     */
    private int pendingStateShort, pendingStateMedium, pendingStateLong;
    /**
     * Set once by startStateTimer; all three timer thresholds are measured from this moment, not
     * from the previous tick.
     */
    private long lastTickTime;
    private Handler timerHandler;
    private Handler syncCheckHandler;
    /**
     * Ticks every second after startStateTimer and feeds the pending values into changeState once
     * 2, 12 and 18 seconds have passed, so the splash screen can give up waiting on a slow update.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run()
        {
            long msTime=System.currentTimeMillis();
            // After 18 seconds any short or medium value not yet delivered is sent first, keeping
            // the order short, medium, long; this branch does not repost, so the timer stops here.
            // Example: a delayed first tick at 19 seconds delivers 1, 2 and 3 in one run.
            if (pendingStateLong>0 && (msTime-lastTickTime)>18000) {
                if (pendingStateShort!=0) {
                    changeState(pendingStateShort);
                    pendingStateShort=0;
                }
                if (pendingStateMedium!=0) {
                    changeState(pendingStateMedium);
                    pendingStateMedium=0;
                }
                changeState(pendingStateLong);
                pendingStateLong=0;
            } else if (pendingStateMedium>0 && (msTime-lastTickTime)>12000) {
                if (pendingStateShort!=0) {
                    changeState(pendingStateShort);
                    pendingStateShort=0;
                }
                // Between 12 and 18 seconds the medium value is delivered, after the short one if
                // that has not fired yet, and polling continues toward the long threshold.
                changeState(pendingStateMedium);
                pendingStateMedium=0;
                timerHandler.postDelayed(this, 1000);
            } else if (pendingStateShort>0 && (msTime-lastTickTime)>2000) {
                // After 2 seconds the short value is delivered, which clears busy in changeState
                // and allows a pending restart to open the web view.
                changeState(pendingStateShort);
                pendingStateShort=0;
                timerHandler.postDelayed(this, 1000);
            } else {
                // Also reached once all pending values are zero, so the runnable keeps polling
                // once a second without effect until the long threshold applies.
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Runs once a minute when the config has a sync check mode and triggers a full sync when the
     * configured interval has passed.
     */
    private Runnable syncCheckRunnable = new Runnable() {
        @Override
        public void run()
        {
            Long syncCheckInterval=(getAppConfig()!=null ? getAppConfig().getSyncCheckMinutes() : null);
            Long timeSinceSync=getTimeSinceLastSync();
            // A null interval disables the check; -1 syncs on every run; 0 syncs only when no
            // valid last sync time exists; a positive value is minutes. Example: 30 minutes
            // triggers once more than 1,800,000 ms have passed since the last sync.
            if (syncCheckInterval!=null && (timeSinceSync==null || (syncCheckInterval==-1 || (syncCheckInterval!=0 && timeSinceSync>(syncCheckInterval*60000))))) {
                setWakeupStatus(WAKEUP_STATUS_NONE);
                triggerSync();
            }
            // Reposts unconditionally, so the check continues even after a run that did nothing.
            syncCheckHandler.postDelayed(this, 60000);
        }
    };
    /**
     * busy holds back the splash-to-web-view switch until the short timer fires; pendingRestart
     * records that the splash flow is done and the web view should open.
     */
    private boolean busy, pendingRestart;

    public int getApplicationState() {
        return this.applicationState;
    }

    public String getPendingUrl() {
        return this.pendingUrl;
    }

    public WebViewActivity getWebViewActivity() {
        return this.webViewActivity;
    }

    public String getSecurityNotice() {
        return this.securityNotice;
    }

    public void setSecurityNotice(String securityNotice) {
        this.securityNotice = securityNotice;
    }

    public String getNonce() {
        return this.nonce;
    }

    /**
     * OnLifecycleEvent and other methods related to backgrounding/foregrounding
     */

    public boolean isForeground() {
        return this.isForeground;
    }

    /**
     * wasBackgrounded is set by ON_STOP and not reset by ON_START, so it stays true until a caller
     * clears it here.
     */
    public void clearBackgrounded() {
        this.wasBackgrounded=false;
    }

    public boolean isBackgrounded() {
        return this.wasBackgrounded;
    }

    public boolean isWebViewOpen() {
        return this.webViewActivity!=null;
    }

    /**
     * Invoked by the process lifecycle when the last visible activity stops, not for each
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        this.isForeground=false;
        this.wasBackgrounded=true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        this.isForeground=true;
    }

    /**
     * Reports the transport of the active network only; from Android M on it reads
     * NetworkCapabilities, before that the deprecated NetworkInfo type. A missing manager or
     * missing capabilities gives NETWORK_NONE.
     */
    public static int getNetworkType(Context context) {
        int networkType = NETWORK_NONE;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm!=null) {
                Network activeNetwork = cm.getActiveNetwork();
                NetworkCapabilities cap = cm.getNetworkCapabilities(activeNetwork);
                if (cap!=null) {
                    // Wifi is tested before cellular, so a network with both transports counts as
                    // wifi.
                    if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkType = NETWORK_WIFI;
                    } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        networkType = NETWORK_CELLULAR;
                    }
                }
            }
        } else {
            if (cm!=null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = NETWORK_WIFI;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkType = NETWORK_CELLULAR;
                    }
                }
            }
        }
        return networkType;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, or with a null context or permission list, the check is skipped and the
        // method returns true; an empty list also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission: permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setWebViewActivity(WebViewActivity webViewActivity)
    {
        this.webViewActivity=webViewActivity;
    }

    public void setSplashActivity(SplashScreenActivity splashActivity)
    {
        this.splashActivity=splashActivity;
    }

    public FileUtil getOperationFileHelper()
    {
        return this.operationFileHelper;
    }

    public AppConfig getAppConfig()
    {
        return this.appConfig;
    }

    /**
     * Rewrites internal.js in the app directory with global JavaScript variables for the web
     * package; it must run after the config is loaded so UUID and user are current.
     */
    public void writeInternalJs()
    {
        if (operationFileHelper!=null) {
            try (FileOutputStream outputStream = new FileOutputStream(new File(operationFileHelper.getAppDir() + "/internal.js"))) {
                // The container version written here is a fixed value and matches the app version
                // sent by sendFcmToken.
                outputStream.write("var INTERNAL_CONTAINERVERSION = 7.4\n".getBytes());
                if (appConfig != null && appConfig.getUuid() != null) {
                    outputStream.write(("var INTERNAL_UUID = \"" + appConfig.getUuid() + "\"\n").getBytes());
                }
                String user;
                if (appConfig != null && appConfig.getUser() != null) {
                    user = appConfig.getUser();
                    // escape for a JavaScript string literal
                    outputStream.write(("var INTERNAL_USER = \"" + user.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r") + "\"\n").getBytes());
                }
                outputStream.write(("var INTERNAL_LANG = \"" + Locale.getDefault().getLanguage() + "\"\n").getBytes());
                // Double quotes in the device strings become single quotes so they cannot end the
                // JavaScript string literal.
                outputStream.write(("var INTERNAL_MANUFACTURER_MODEL = \"" + Build.MANUFACTURER.replace("\"","'") + " " + Build.MODEL.replace("\"","'") + "\"\n").getBytes());
            } catch (IOException e) {
                Log.e("Exception", "internal.js generation failed: " + e.getLocalizedMessage());
            }
        } else {
            Log.e("Exception", "internal.js generation failed - no operationFileHelper");
        }
    }

    /**
     * Prepares the app directory and config at startup: with no loadable config the bundled
     * package is unpacked, otherwise it may be re-extracted when the cached package is newer.
     * operationFileHelper must already exist, which onCreate ensures.
     */
    public void prepareAppStart()
    {
        operationFileHelper.ensureDirs();
        try {
            // A failing first load is ignored on purpose; a null config afterwards is what starts
            // the extraction path.
            loadAppConfig();
        } catch (Exception ignored) {}
        if (appConfig==null) {
            try {
                if (splashActivity!=null)
                    splashActivity.setStatus(getResources().getString(R.string.app_startup));
                // Unpacks the bundled "app" archive into the app directory; any failure is treated
                // as lack of space and ends the process.
                FileUtil.unpackArchive(AppdialogApplication.this,"app",operationFileHelper.getAppDir());
            } catch (Exception e) {
                showToast(getResources().getString(R.string.app_nospace));
                try {
                    // The calling thread sleeps 3 seconds while the toast is on screen, then all
                    // activities are finished and the process exits.
                    Thread.sleep(3000);
                } catch (Exception ignored) {}
                finishAllActivities();
                System.exit(0);
            }
            // Loads again after extraction; a still-null config means the bundled package cannot
            // be read by this container, so the app exits the same way.
            loadAppConfig();
            if (appConfig==null) {
                showToast(getResources().getString(R.string.app_incompatible));
                try {
                    Thread.sleep(3000);
                } catch (Exception ignored) {}
                finishAllActivities();
                System.exit(0);
            }
        } else {
            // Compares the package date in the cached config with the one in the installed config,
            // both in yyyyMMddHHmmss form.
            AppConfig cachedConfig=AppConfig.loadCached(this);
            if (cachedConfig!=null) {
                try {
                    DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date cachedDate = format.parse(cachedConfig.getPackageDate());
                    Date currentDate = format.parse(appConfig.getPackageDate());
                    String user = appConfig.getUser();
                    // Re-extraction happens only with no logged-in user, so a user's session is
                    // not replaced by the bundled package; a date that fails to parse throws and
                    // is only logged.
                    if (cachedDate != null && currentDate != null && cachedDate.after(currentDate) && user == null) {
                        // cached version is newer than installed version, and there is no logged in user
                        if (splashActivity!= null) {
                            if (webViewActivity == null || (webViewActivity != null && !webViewActivity.isResumed())) {
                                splashActivity.setStatus(getResources().getString(R.string.app_startup));
                            }
                        }
                        FileUtil.unpackArchive(AppdialogApplication.this, "app", operationFileHelper.getAppDir());
                    } else if (cachedDate==null) {
                        // no valid cached date, re-extract package
                        FileUtil.unpackArchive(AppdialogApplication.this, "app", operationFileHelper.getAppDir());
                    }
                } catch (Exception e) {
                    Log.w(logTag,"Something went wrong while re-extracting package... maybe not enough space on device");
                }
            }
        }
        // Both steps run on every path that returns, and updateStatus must exist before
        // changeState is called because changeState reads it without a null check.
        writeInternalJs();
        updateStatus=new DownloadInfo(this);
    }

    /**
     * Runs the unzip task synchronously on the calling thread with a null download URL and a
     * Handler bound to that thread's looper.
     */
    public void startPackageCheck() {
        unzipTask=new UnzipTask();
        unzipTask.configure(this,new Handler(),null);
        unzipTask.run();
    }

    public DownloadInfo getUpdateStatus() {
        return this.updateStatus;
    }

    /**
     * Does nothing in the background; an existing web view gets its default page and is brought to
     * the front, otherwise a new one is started with CLEAR_TOP.
     */
    public void openWebView()
    {
        if (!isForeground()) return;
        if (webViewActivity!=null) {
            Log.d(logTag,"webViewActivity is already existing - reusing it...");
            webViewActivity.loadDefaultPage();
            Intent activityIntent=new Intent(this, WebViewActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        } else {
            Intent activityIntent=new Intent();
            activityIntent.setClass(this,WebViewActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activityIntent);
        }
    }

    /**
     * Used for the first switch from splash to web view: the web view starts, then the splash is
     * hidden, removed from recents and forgotten so later state changes stop addressing it.
     */
    public void startWebView()
    {
        Log.d(logTag,"startWebView called...");
        if (isForeground()) {
            Intent activityIntent=new Intent();
            activityIntent.setClass(this,WebViewActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activityIntent);
            if (splashActivity!=null) {
                splashActivity.hideSplash();
                splashActivity.finishAndRemoveTask();
                splashActivity=null;
            }
        }
    }

    /**
     * Arms the startup countdown: the pending values 1, 2 and 3 reach changeState after 2, 12 and
     * 18 seconds, and busy stays true until the first one arrives.
     */
    public void startStateTimer() {
        pendingStateShort=1;
        pendingStateMedium=2;
        pendingStateLong=3;
        busy=true;
        pendingRestart=false;
        lastTickTime=System.currentTimeMillis();
        timerHandler=new Handler();
        timerHandler.postDelayed(timerRunnable, 1000);
        // The once-a-minute sync check is started only when the loaded config defines a sync check
        // mode.
        if (getAppConfig()!=null && getAppConfig().getSyncCheckMode()!=null) {
            syncCheckHandler=new Handler();
            syncCheckHandler.postDelayed(syncCheckRunnable, 60000);
        }
    }

    /**
     * Central state machine, called from the timers, dialogs and task handlers; which branch runs
     * depends on the new state, updateStatus.getStatus() and which activities exist. Branches that
     * finish a flow call resetStateAndRunQueued, and the closing block may switch from splash to
     * web view.
     */
    public synchronized void changeState(int newState)
    {
        // Timer values are not recorded as application state, so the countdown does not make
        // checkWakeUp think work is running.
        if (newState!=pendingStateShort && newState!=pendingStateMedium && newState!=pendingStateLong) {
            this.applicationState=newState;
        }
        // Status 1 with a visible web view: a toast is shown unless wakeupStatus is 2, 3 or 4; in
        // those cases the page's wake-up and local-loading hooks are hidden, queued in the init
        // script if the page is not ready yet.
        if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==1 && webViewActivity!=null && webViewActivity.isResumed()) {
            if (wakeupStatus!=WAKEUP_STATUS_WAKEUP && wakeupStatus!=WAKEUP_STATUS_NOTYET && wakeupStatus!=UPDATE_SILENT_MODE_BACKGROUND) {
                webViewActivity.showToast(getResources().getString(R.string.noneed_update),Toast.LENGTH_SHORT);
            } else if (!webViewActivity.isPageReady()) {
                webViewActivity.appendScriptInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
            }
            // Clears the lazy-load state and restarts lazy loading from the current queue before
            // freeing the state for queued calls.
            operationFileHelper.clearLazyLoadState();
            refreshLazyLoad();
            resetStateAndRunQueued();
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==1 && splashActivity!=null) {
            // On the splash screen the status string is shown and pendingRestart is set, so the
            // web view opens as soon as busy is clear.
            splashActivity.setStatus(getResources().getString(R.string.noneed_update));
            pendingRestart=true;
            resetStateAndRunQueued();
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==1) {
            // not needed - activity gone, so no update wanted
            resetStateAndRunQueued();
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==3 && webViewActivity!=null && webViewActivity.isResumed()) {
            // Status 3 with a visible web view shows the no_internet toast; the state is reset
            // before the page hooks are hidden.
            webViewActivity.showToast(getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT);
            resetStateAndRunQueued();
            if (!webViewActivity.isPageReady()) {
                webViewActivity.appendScriptInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
            }
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==3 && splashActivity!=null) {
            // Status 3 on the splash screen shows nothing and only schedules the switch to the web
            // view.
            pendingRestart=true;
            resetStateAndRunQueued();
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==3) {
            // not needed - activity gone, so no update wanted
            resetStateAndRunQueued();
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==5 && webViewActivity!=null) {
            // Status 5 needs only an existing web view, not a resumed one; the socket_error toast
            // is skipped when wakeupStatus is 2, 3 or 4.
            if (wakeupStatus!=UPDATE_SILENT_MODE_BACKGROUND && wakeupStatus!=WAKEUP_STATUS_WAKEUP && wakeupStatus!=UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                webViewActivity.showToast(getResources().getString(R.string.socket_error), Toast.LENGTH_SHORT);
            }
            resetStateAndRunQueued();
            if (!webViewActivity.isPageReady()) {
                webViewActivity.appendScriptInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==5 && splashActivity!=null) {
            // Status 5 on the splash screen also hides the page hooks when a web view already
            // exists behind it.
            splashActivity.setStatus(getResources().getString(R.string.socket_error));
            pendingRestart=true;
            resetStateAndRunQueued();
            if (webViewActivity!=null) {
                if (!webViewActivity.isPageReady()) {
                    webViewActivity.appendScriptInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }
            }
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==4 && webViewActivity!=null && webViewActivity.isResumed()) {
            // Status 4 uses the versioncheck_error string both as toast and as splash status.
            webViewActivity.showToast(getResources().getString(R.string.versioncheck_error),Toast.LENGTH_SHORT);
            resetStateAndRunQueued();
            if (!webViewActivity.isPageReady()) {
                webViewActivity.appendScriptInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
            }
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==4 && splashActivity!=null) {
            splashActivity.setStatus(getResources().getString(R.string.versioncheck_error));
            pendingRestart=true;
            resetStateAndRunQueued();
        } else if (newState==STATE_SYNCSTATEREADY && updateStatus.getStatus()==2) {
            // Status 2 means an update with a known size; if free space is below that size a
            // warning dialog is shown on whichever activity exists and the download is not
            // started.
            if (operationFileHelper.getAvailableSpace()<updateStatus.getSize()) {
                if (splashActivity!=null) {
                    showNoSpaceDialog(splashActivity);
                    pendingRestart = true;
                    resetStateAndRunQueued();
                } else {
                    showNoSpaceDialog(webViewActivity);
                    resetStateAndRunQueued();
                }
            } else {
                Long updateSizeLimit;
                boolean onMeteredNetwork=AppUtils.isMeteredNetwork(this);
                // Default limits are 1,048,576 bytes on a metered network and 3,145,728 bytes
                // otherwise. Example with defaults: a 2,000,000 byte update asks first on mobile
                // data but downloads directly on wifi.
                updateSizeLimit=(long)(appConfig.getSmallDownloadLimit()!=null ? appConfig.getSmallDownloadLimit() : 1048576);
                long updateSizeLimitWifi=(appConfig.getLargeDownloadLimit()!=null ? appConfig.getLargeDownloadLimit() : 3145728);
                if (!onMeteredNetwork) updateSizeLimit=updateSizeLimitWifi;
                // A limit of 0 turns the warning off, and a skip flag of "Y" downloads without
                // asking.
                if (updateSizeLimit != 0 && updateStatus.getSize() > updateSizeLimit && (updateStatus.getSkipFlag() == null || !updateStatus.getSkipFlag().equals("Y"))) {
                    // Zeroing the pending values and busy hands control to the user: the timer can
                    // no longer restart the flow while the size dialog is open.
                    pendingStateShort = 0;
                    pendingStateMedium = 0;
                    pendingStateLong = 0;
                    busy = false;
                    showUpdateSizeWarning(updateStatus.getSize(), webViewActivity != null ? webViewActivity : splashActivity);
                } else {
                    // Without a warning the download starts at once; the toast appears only for a
                    // visible web view and not in the wake-up modes 2, 3 and 4.
                    if (webViewActivity != null && webViewActivity.isResumed()) {
                        if (wakeupStatus != UPDATE_SILENT_MODE_BACKGROUND && wakeupStatus != WAKEUP_STATUS_WAKEUP && wakeupStatus != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                            webViewActivity.showToast(LocaleManager.getLocalizedText(this, R.string.sync_in_background), Toast.LENGTH_SHORT);
                        }
                    }
                    if (webViewActivity != null)
                        evaluateJavascript("if (window.showLocalLoading) {showLocalLoading();}",null);
                    startSyncTask();
                }
            }
        } else if (newState==STATE_DOWNLOAD_NO && webViewActivity!=null && webViewActivity.isResumed()) {
            // The user declined the download; with a visible web view nothing else is needed.
            resetStateAndRunQueued();
        } else if (newState==STATE_DOWNLOAD_NO && splashActivity!=null) {
            // On the splash screen a declined download goes on to open the web view with the
            // installed package.
            pendingRestart=true;
            resetStateAndRunQueued();
        } else if (newState==STATE_DOWNLOAD_NO) {
            // not needed - activity gone, so no update wanted
            resetStateAndRunQueued();
        } else if (newState==STATE_DOWNLOAD_YES) {
            // The user accepted a large download; the splash shows a message and progress bar
            // before the same sync task starts.
            if (splashActivity!=null) {
                splashActivity.showMessage(getResources().getString(R.string.download_in_background));
                splashActivity.showDownloadProgress();
            }
            startSyncTask();
        } else if (newState==STATE_ZIPREADY && webViewActivity!=null) {
            // A downloaded package is applied without asking when the skip flag is "Y", any
            // wake-up status is set or the web view is not visible; each of these returns early,
            // so the closing restart block is skipped. Otherwise the user is asked.
            webViewActivity.onReady();
            if (updateStatus.getSkipFlag()!=null && updateStatus.getSkipFlag().equals("Y")) {
                changeState(STATE_APPLYUPDATE);
                return;
            } else if (wakeupStatus>0) {
                changeState(STATE_APPLYUPDATE);
                return;
            } else if (!webViewActivity.isResumed()) {
                changeState(STATE_APPLYUPDATE);
                return;
            } else {
                showDownloadDialog(webViewActivity);
            }
        } else if (newState==STATE_ZIPREADY && splashActivity!=null) {
            // On the splash screen the package is unzipped on a new thread, and UnzipResultHandler
            // reports back with STATE_UNZIPREADY or an error state.
            splashActivity.setStatus(getResources().getString(R.string.one_moment));
            unzipTask=new UnzipTask();
            UnzipResultHandler resultHandler=new UnzipResultHandler(this);
            unzipTask.configure(this,resultHandler,updateStatus.getDownloadUrl());
            new Thread(unzipTask).start();
        } else if (newState==STATE_UNZIPREADY && (webViewActivity!=null && webViewActivity.isResumed())) {
            // Marks the package as unzipped, then saves the language and refreshes the locale when
            // the config version differs from the last installed one.
            operationFileHelper.markUnzipped();
            webViewActivity.setLoadingIndicator(false);
            if (appConfig!=null && appConfig.getVersion()!=null && !appConfig.getVersion().equals(getLastInstalledVersion())) {
                setLastInstalledVersion(appConfig.getVersion());
                LocaleManager.saveLanguage(this,Locale.getDefault().getLanguage());
                updateLocale();
            }
            // Page choice: a pending URL wins and is consumed, then the page URL from the update
            // info; in wake-up modes the current page is only refreshed, otherwise the user sees
            // an install_finish toast.
            if (pendingUrl!=null) {
                webViewActivity.loadPageFromData(pendingUrl);
                pendingUrl=null;
            } else if (updateStatus.getPageUrl()!=null && !updateStatus.getPageUrl().isEmpty()) {
                webViewActivity.loadPageFromData(updateStatus.getPageUrl());
            } else if (wakeupStatus==WAKEUP_STATUS_WAKEUP || wakeupStatus==WAKEUP_STATUS_NOTYET || wakeupStatus==UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webViewActivity.isPageReady()) {
                    webViewActivity.appendScriptInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
                }
                // Refreshes only when the file name of the current URL is one the unzip task
                // replaced. Example: a current URL ending in /index.html is reduced to index.html
                // and checked with isTargetFile.
                if (unzipTask!=null) {
                    String currentUrl=webViewActivity.getCurrentUrl();
                    if (currentUrl!=null) {
                        currentUrl = currentUrl.substring(currentUrl.lastIndexOf("/") + 1);
                        if (unzipTask.isTargetFile(currentUrl)) {
                            if (updateStatus.getPendingScript()!=null && !updateStatus.getPendingScript().isEmpty()) {
                                webViewActivity.appendScriptInit(updateStatus.getPendingScript());
                                updateStatus.setPendingScript(null);
                            }
                            evaluateJavascript("if (window.refreshCurrentPage) {refreshCurrentPage();}",null);
                        }
                    }
                }
            } else {
                Toast.makeText(webViewActivity, R.string.install_finish, Toast.LENGTH_LONG).show();
            }
            // A pending script still present is run now and cleared, so it does not run again
            // after the next update.
            if (updateStatus.getPendingScript()!=null && !updateStatus.getPendingScript().isEmpty()) {
                evaluateJavascript(updateStatus.getPendingScript(), null);
                updateStatus.setPendingScript(null);
            }
            // After resetting, the config is loaded from the new package and internal.js is
            // rewritten before lazy loading restarts.
            resetStateAndRunQueued();
            loadAppConfig();
            writeInternalJs();
            refreshLazyLoad();
        } else if (newState==STATE_UNZIPREADY && splashActivity!=null) {
            // On the splash screen the unzip result only leads to the web view switch; the new
            // config and lazy loading are applied the same way.
            pendingRestart=true;
            operationFileHelper.markUnzipped();
            resetStateAndRunQueued();
            loadAppConfig();
            writeInternalJs();
            refreshLazyLoad();
        } else if (newState==STATE_UNZIPREADY) {
            // not needed - activity gone
            operationFileHelper.markUnzipped();
            // With neither activity present the package is still marked unzipped and the config
            // refreshed, so the next start uses it.
            resetStateAndRunQueued();
            loadAppConfig();
            writeInternalJs();
            refreshLazyLoad();
        } else if (newState==STATE_APPLYUPDATE && webViewActivity!=null) {
            // Unzips the downloaded package on a new thread; the loading indicator stays hidden in
            // the wake-up modes 2, 3 and 4.
            if (wakeupStatus!=UPDATE_SILENT_MODE_BACKGROUND && wakeupStatus!=WAKEUP_STATUS_WAKEUP && wakeupStatus!=UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) webViewActivity.setLoadingIndicator(true);
            unzipTask=new UnzipTask();
            UnzipResultHandler resultHandler=new UnzipResultHandler(this);
            unzipTask.configure(this,resultHandler,updateStatus.getDownloadUrl());
            new Thread(unzipTask).start();
        } else if (newState==STATE_CALLSERVERRESULT && webViewActivity!=null && callServerTask!=null) {
            // A server answer carrying update info replaces updateStatus; with a size it is
            // treated as status 2 and re-enters the state machine, which starts the download. This
            // path returns without resetting, so the queue waits until that flow finishes.
            if (callServerTask.getResponseSink()!=null) {
                updateStatus=callServerTask.getResponseSink();
                if (updateStatus.getSize() != null) {
                    // go ahead with download
                    updateStatus.setDownloadStatus(2);
                    changeState(STATE_SYNCSTATEREADY);
                } else {
                    if (!callServerTask.isSilent()) {
                        webViewActivity.showToast(getResources().getString(R.string.minor_error), Toast.LENGTH_SHORT);
                    }
                    if (callServerTask.getScript()!=null) evaluateJavascript(callServerTask.getScript(),null);
                }
                return;
            } else {
                if (callServerTask.getJson() != null) {
                    String url=callServerTask.getJson();
                    // Any fragment is dropped before the query parameters are stored; a "#" at
                    // position 0 is kept. Example: page.html?a=1#top stores a=1 and loads
                    // page.html.
                    if (url.indexOf("#")>0) {
                        url=url.substring(0,url.indexOf("#"));
                    }
                    loadPage(storeQueryParams(url));
                }
                if (callServerTask.getMessage() != null && !callServerTask.getMessage().isEmpty()) {
                    evaluateJavascript(callServerTask.getMessage(), null);
                }
                if (callServerTask.getScript() != null && !callServerTask.getScript().isEmpty()) {
                    evaluateJavascript(callServerTask.getScript(), null);
                }
                if (callServerTask.getLocation() != null) {
                    // The location value is passed as the first argument of showMessageDialog,
                    // with the js_title_message string as the second.
                    showMessageDialog(callServerTask.getLocation(), getResources().getString(R.string.js_title_message));
                }
                if (callServerTask.getRequestTarget()!=null) {
                    // call request action with target parameter
                    evaluateJavascript(callServerTask.getRequestAction()+"('"+callServerTask.getRequestTarget().replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r")+"')",null);
                } else if (callServerTask.getRequestAction() != null) {
                    evaluateJavascript(callServerTask.getRequestAction(), null);
                }
                resetStateAndRunQueued();
            }
        } else if (newState==STATE_CALLSERVERRESULT) {
            // not needed - activity gone
            Log.w(logTag,"Call server result, but no callserverTask or webViewActivity gone");
            // A result with no web view or no current task has nothing to deliver, so only the
            // state is freed.
            resetStateAndRunQueued();
        } else if (newState==pendingStateLong && splashActivity!=null) {
            // Long timer value on the splash screen: the splash stops waiting whatever the update
            // is doing.
            pendingRestart=true;
        } else if (newState==pendingStateMedium && splashActivity!=null) {
            // Medium timer value: the splash gives up only when a download exists and has reached
            // less than 70 percent.
            if (syncTask!=null && syncTask.getProgress()<70) {
                pendingRestart=true;
            }
        } else if (newState==pendingStateShort) {
            // Short timer value: clears busy, the one condition the closing block needs besides
            // pendingRestart.
            busy=false;
        } else if (newState==STATE_SKIPSPLASH && splashActivity!=null) {
            // STATE_SKIPSPLASH ends the splash flow at once through the closing restart block.
            pendingRestart=true;
        } else if (newState>=STATE_ERROR && splashActivity!=null) {
            // Errors on the splash screen are reported and still lead to the web view, which then
            // runs the installed package.
            splashActivity.setStatus(getResources().getString(R.string.versioncheck_error));
            pendingRestart=true;
            errorReporter.report("State change failure "+newState);
            resetStateAndRunQueued();
        } else if (newState>=STATE_ERROR && webViewActivity!=null) {
            // STATE_ERROR_CALLSERVER gets no toast here because CallServerHandler shows its own
            // unless the call was silent.
            webViewActivity.setLoadingIndicator(false);
            if (newState!=STATE_ERROR_CALLSERVER) {
                webViewActivity.showToast(getResources().getString(R.string.versioncheck_error),Toast.LENGTH_SHORT);
            }
            errorReporter.report("State change failure "+newState);
            resetStateAndRunQueued();
        }
        // Switch from splash to web view once the flow is done and the short timer has passed: a
        // new web view when none exists, otherwise the existing one is reopened if it is not
        // visible. Zeroing the pending values stops later timer ticks from acting.
        if (pendingRestart && !busy && (splashActivity!=null && webViewActivity==null)) {
            pendingStateShort = 0;
            pendingStateMedium = 0;
            pendingStateLong = 0;
            startWebView();
        } else if (pendingRestart && !busy && (splashActivity!=null && !(webViewActivity!=null && webViewActivity.isResumed()))) {
            pendingStateShort = 0;
            pendingStateMedium = 0;
            pendingStateLong = 0;
            openWebView();
        }
    }

    public void setRestartAfterState(boolean restartAfterState) {
        this.restartAfterState = restartAfterState;
    }

    public void setWakeupStatus(int wakeupStatus) {
        this.wakeupStatus=wakeupStatus;
    }

    /**
     * Frees the state machine and starts exactly one follow-up: a requested full sync takes
     * precedence, otherwise the oldest queued server call starts on a new thread and becomes
     * callServerTask.
     */
    public void resetStateAndRunQueued() {
        this.applicationState = 0;
        if (restartAfterState) {
            restartAfterState = false;
            // start check for application / config update
            triggerSync();
        } else if (pendingTasks != null && !pendingTasks.isEmpty()) {
            this.callServerTask = pendingTasks.pollFirst();
            new Thread(this.callServerTask).start();
        }
    }

    /**
     * A full sync is a wake-up check with a null event, unlike the "wakeup" event used by
     * checkWakeUp.
     */
    public void triggerSync()
    {
        startWakeUp(null);
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken)
    {
        this.fcmToken=fcmToken;
    }

    /**
     * Finishes every tracked, splash and web view activity not already finishing and drops the
     * references, so later state changes find no activity to update.
     */
    public void finishAllActivities()
    {
        if (openActivities!=null) {
            for (Activity activity: this.openActivities) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
        if(splashActivity!=null) {
            if (!splashActivity.isFinishing()) {
                splashActivity.finishAndRemoveTask();
            }
            splashActivity=null;
        }
        if (webViewActivity!=null) {
            if (!webViewActivity.isFinishing()) {
                webViewActivity.finish();
            }
            webViewActivity=null;
        }
        openActivities=null;
    }

    public void startServerCall(String action, String[] files, String target, String location, boolean silent) {
        // Uploads files with a server call; calls made while another one is running are refused
        // with a toast rather than queued.
        if (webViewActivity==null) return;
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
        } else {
            callServerTask = new ServerCallTask();
            CallServerHandler resultHandler = new CallServerHandler(this);
            callServerTask.setupUpload(this, resultHandler, action, files, target, location, silent);
            new Thread(callServerTask).start();
        }
    }

    public void startServerCallWithExtra(String action, String target, String location, String extra, boolean silent) {
        // Same single-call rule as the upload variant, but the task is set up as a query carrying
        // an extra value.
        if (webViewActivity==null) return;
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
        } else {
            callServerTask = new ServerCallTask();
            CallServerHandler resultHandler = new CallServerHandler(this);
            callServerTask.setupQuery(this, resultHandler, action, target, location, extra, silent);
            new Thread(callServerTask).start();
        }
    }

    public void startServerCall(String action, String target, String location, boolean silent) {
        // Same single-call rule, set up as a plain request.
        if (webViewActivity==null) return;
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
        } else {
            callServerTask = new ServerCallTask();
            CallServerHandler resultHandler = new CallServerHandler(this);
            callServerTask.setupRequest(this, resultHandler, action, target, location, silent);
            new Thread(callServerTask).start();
        }
    }

    /**
     * Unlike the start methods, a busy call slot does not refuse the request: it is appended to
     * pendingTasks and started later by resetStateAndRunQueued.
     */
    public void queueServerCall(String action, String target, String location, boolean silent) {
        if (webViewActivity==null) return;
        CallServerHandler resultHandler = new CallServerHandler(this);
        if (callServerTask != null) {
            ServerCallTask callTask=new ServerCallTask();
            callTask.setupRequest(this,resultHandler, action,target,location,silent);
            pendingTasks.addLast(callTask);
        } else {
            callServerTask = new ServerCallTask();
            callServerTask.setupRequest(this,resultHandler, action,target,location,silent);
            new Thread(callServerTask).start();
        }
    }

    public String getSyncUrl() {
        // All four config parts must be non-empty, or a fixed default URL is used; they are joined
        // without separators, so each part must carry its own slashes.
        if (appConfig==null || appConfig.getBaseHost()==null || appConfig.getBaseHost().isEmpty() || appConfig.getBasePath()==null || appConfig.getBasePath().isEmpty()  || appConfig.getAppPath()==null || appConfig.getAppPath().equals("") || appConfig.getAppFile()==null || appConfig.getAppFile().equals("")) {
            return "https://sync.vendor.example/app/app.php";
        } else {
            return appConfig.getBaseHost()+appConfig.getBasePath()+appConfig.getAppPath()+appConfig.getAppFile();
        }
    }

    public String getChatPath() {
        // Falls back to /chat, which connectSocket extends with /socket.io for the socket path.
        if (appConfig==null || appConfig.getChatPath()==null || appConfig.getChatPath().isEmpty()) {
            return "/chat";
        } else {
            return appConfig.getChatPath();
        }
    }

    public String getSocketUrl() {
        // A missing or empty socket host falls back to a fixed default host.
        if (appConfig==null || appConfig.getSocketHost()==null || appConfig.getSocketHost().isEmpty()) {
            return "https://io.vendor.example";
        } else {
            return appConfig.getSocketHost();
        }
    }

    public String getBaseUrl() {
        // Needs only host and path, unlike getSyncUrl, which also needs the app path and file.
        if (appConfig==null || appConfig.getBaseHost()==null || appConfig.getBaseHost().isEmpty() || appConfig.getBasePath()==null || appConfig.getBasePath().isEmpty()) {
            return "https://sync.vendor.example";
        } else {
            return appConfig.getBaseHost()+appConfig.getBasePath();
        }
    }

    private void startSyncTask() {
        // The progress notification is shown only when the web view is visible; DownloadHandler
        // creates it later if it is missing.
        if (webViewActivity!=null && webViewActivity.isResumed()) {
            showUpdateNotification();
        }
        syncTask=new ZipDownloadTask();
        DownloadHandler resultHandler=new DownloadHandler(this);
        syncTask.configure(this,resultHandler,updateStatus);
        new Thread(syncTask).start();
    }

    /**
     * Asks whether to apply a downloaded package now; the dialog cannot be dismissed by touching
     * outside and sits at the bottom of the screen.
     */
    private void showDownloadDialog(final Activity activity) {
        if(activity != null && !activity.isFinishing()){

            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setupLayout(LayoutInflater.from(activity).inflate(R.layout.dialog_toast, null), R.id.positiveButton, R.id.negativeButton, R.id.toast_title);
            dialog.setCanceledOnTouchOutside(false);

            String negativeButtonString = getResources().getString(R.string.download_toast_bt_n);
            String positiveButtonString = getResources().getString(R.string.yes_btn);
            dialog.setMessageText(getResources().getString(R.string.download_toast_info));
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Declining leaves the downloaded package unapplied and frees the state for
                    // queued calls.
                    resetStateAndRunQueued();
                }
            });
            dialog.setNegativeText(negativeButtonString);
            dialog.setPositiveText(positiveButtonString);
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state change runs before dismissal, so the unzip thread starts while the
                    // dialog is still closing.
                    changeState(AppdialogApplication.STATE_APPLYUPDATE);
                    dialog.dismiss();
                }
            });
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
        }
    }

    /**
     * Formats the size in kB, or in MB above 1024 kB, with no decimals. Example: 2,500,000 bytes
     * is 2441.4 kB, then 2.38 MB, shown as 2 MB; 800,000 bytes shows as 781 kB.
     */
    private void showUpdateSizeWarning(long updateSize, final Activity activity) {
        if(activity == null || activity.isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        double prettySize=updateSize/1024.0;
        String sizeUnit="kB";
        if (prettySize>1024) {
            prettySize=prettySize/1024.0;
            sizeUnit="MB";
        }
        String sizeStr=String.format("%.0f",prettySize);
        String message=String.format(getResources().getString(R.string.update_warning), sizeStr+" "+sizeUnit);
        b.setTitle(R.string.warning_title);
        b.setMessage(message);
        b.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                changeState(STATE_DOWNLOAD_NO);
            }
        });
        b.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Log.i(logTag, "confirm to download zip file");
                arg0.dismiss();
                changeState(STATE_DOWNLOAD_YES);
            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Only informs the user; its button dismisses without a state change, as changeState has
     * already reset the state.
     */
    private void showNoSpaceDialog(final Activity activity) {
        if(activity == null || activity.isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        String message=getResources().getString(R.string.not_enough_space_on_device);
        b.setTitle(R.string.warning_title);
        b.setMessage(message);
        b.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Posts a download progress notification at 0 of 100; DownloadHandler updates the same
     * notification ID with progress and cancels it when the download ends.
     */
    public void showUpdateNotification() {
        String title=getResources().getString(R.string.update_title);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        PendingIntent resultPendingIntent=PendingIntent.getActivity(this,0,new Intent(this,WebViewActivity.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android O on, so the low-importance channel is
            // created only there before the builder uses its ID.
            mNotificationManager.createNotificationChannel(NotificationChannelFactory.create("update_channel_id", title, NotificationManager.IMPORTANCE_LOW));
        }
        notificationBuilder = new NotificationCompat.Builder(this, "update_channel_id");
        notificationBuilder.setContentTitle("Sample Lodge").setContentText(title)
                .setTicker("Sample Lodge").setWhen(System.currentTimeMillis())
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(largeIcon)
                .setProgress(100, 0, false);
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Runs the script on the UI thread; when the page is not ready it is appended to the init
     * script and runs once the page loads.
     */
    public synchronized void evaluateJavascript(final String script, final String blockId) {
        if (webViewActivity!=null) {
            try {
                org.mozilla.gecko.util.ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because the web view may be cleared
                        // between posting and running.
                        if (webViewActivity != null && webViewActivity.isPageReady()) {
                            webViewActivity.evaluateScript(script, blockId);
                        } else {
                            if (webViewActivity != null) {
                                webViewActivity.appendScriptInit(script);
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // A failure to post the script gives a generic minor_error toast instead of an
                // exception.
                showToast(getResources().getString(R.string.minor_error));
            }
        }
    }

    public void openAppSettings() {
        // NEW_TASK is needed because the intent starts from the application context, which has no
        // activity task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package",
                getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void setImageViewOpened(boolean imageViewOpened) {
        this.imageViewOpened = imageViewOpened;
    }

    public boolean isImageViewOpened() {
        return imageViewOpened;
    }

    /**
     * Opens an image viewer for a file ID: a local copy in the app directory is preferred, then an
     * online URL, otherwise an offline-only toast.
     */
    public void openImage(String fileId) {
        if (webViewActivity!=null) {
            File imageFile=new File(getOperationFileHelper().getAppDir(), fileId);
            if (imageFile.exists()) {
                Intent intent=new Intent(webViewActivity, ImageViewActivity.class);
                intent.putExtra("file", imageFile.getAbsolutePath());
                setImageViewOpened(true);
                webViewActivity.startActivity(intent);
                return;
            }
            if (AppUtils.isNetworkAvailable(webViewActivity)) {
                Intent intent=new Intent(webViewActivity, ImageViewActivity.class);
                // The one-time password is generated from the configured secret; without a secret
                // or generator an empty value is sent.
                String otp=getAppConfig()!=null && getAppConfig().getOtpSecret()!=null && getTotpGenerator()!=null ? ""+getTotpGenerator().getTotpPassword(getAppConfig().getOtpSecret()) : "";
                String uuid=getAppConfig()!=null ? getAppConfig().getUuid() : "";
                intent.putExtra("url", getSyncUrl()+"?action=file&app=samplelodge&uuid="+uuid+"&otp="+otp+"&id="+URLEncoder.encode(fileId));
                setImageViewOpened(true);
                webViewActivity.startActivity(intent);
                return;
            }
            showToast("Aktion nur online m\u00f6glich");
        }
    }

    public void startVideoMeet(String server, String room, String displayName, boolean audioOnly, String jwt) {
        if (webViewActivity!=null) {
            try {
                // Builds a custom-scheme meeting link. Example: room "team a", display name Ann
                // and audio only give
                // host/team+a#userInfo.displayName=%22Ann%22&config.startAudioOnly=true, since
                // URLEncoder turns spaces into plus signs.
                String meetUrl="vendorconnect://"+server+"/"+URLEncoder.encode(room,"utf-8");
                if (jwt!=null) {
                    meetUrl=meetUrl+"?jwt="+URLEncoder.encode(jwt,"utf-8");
                }
                if (displayName!=null) {
                    meetUrl=meetUrl+"#userInfo.displayName=%22"+URLEncoder.encode(displayName,"utf-8")+"%22";
                }
                // audio only option is appended to the fragment, which may already hold the display name
                String finalUrl=audioOnly ? (displayName!=null ? meetUrl+"&" : meetUrl+"#")+"config.startAudioOnly=true" : meetUrl;
                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                webViewActivity.startActivity(intent);
            } catch (Exception ex) {
                // Encoding or launch failures, such as no app handling the scheme, are only
                // logged.
                Log.w(logTag,"Could not create video meet url");
            }
        }
    }

    /**
     * Takes the first entry of a semicolon-separated nonce list kept in preferences and stores the
     * rest. Example: n1;n2;n3 returns n1 and leaves n2;n3; a single n3 returns n3 and leaves an
     * empty string.
     */
    public String popNonce() {
        SharedPreferences prefs=AppPreferences.getPreferences(this);
        String nonces=prefs.getString("nonces",null);
        if (nonces!=null && nonces.indexOf(";")>0) {
            nonce = nonces.substring(0,nonces.indexOf(";"));
            nonces = nonces.substring(nonces.indexOf(";")+1);
        } else if (nonces!=null && nonces.length()>0) {
            nonce = nonces;
            nonces = "";
        } else {
            nonce = null;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nonces",nonces);
        editor.apply();
        return nonce;
    }

    /**
     * Replaces the whole stored list; entries must be separated by semicolons for popNonce to
     * split them.
     */
    public void saveNonces(String nonces) {
        SharedPreferences prefs=AppPreferences.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nonces",nonces);
        editor.apply();
    }

    public String getLastInstalledVersion() {
        return lastInstalledVersion;
    }

    public void setLastInstalledVersion(String lastInstalledVersion) {
        this.lastInstalledVersion = lastInstalledVersion;
    }

    /**
     * The stored stamp is read as yyyyMMddHHmmss in UTC by getTimeSinceLastSync.
     */
    public String getLastSync() {
        return AppPreferences.getPreferences(this).getString("lastSync",null);
    }

    public void saveLastSync(String stamp) {
        SharedPreferences prefs=AppPreferences.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastSync",stamp);
        editor.apply();
    }

    public GoogleAuthenticator getTotpGenerator() {
        return totpGenerator;
    }

    public void showToast(final String message) {
        if (webViewActivity != null) {
            webViewActivity.showToast(message, Toast.LENGTH_SHORT);
        } else if (splashActivity!=null)  {
            splashActivity.showMessage(message);
        }
    }

    public void showMessageDialog(final String title, final String message)
    {
        if (webViewActivity!=null) {
            webViewActivity.showAlertDialog(title, message);
        }
    }

    public void showWebDialog(String toast, String message, String buttonText)
    {
        if (webViewActivity==null || webViewActivity.isFinishing()) {
            return;
        }
        webViewActivity.showConfirmDialog(toast,message,buttonText);
    }

    public void showToast(final String message, final int toastLength) {
        if (webViewActivity != null) {
            webViewActivity.showToast(message, toastLength);
        } else if (splashActivity!=null) {
            splashActivity.showMessage(message);
        }
    }

    /**
     * Returns milliseconds since the last sync, or null when no stamp exists or it cannot be
     * parsed; callers treat null as never synced and start a sync.
     */
    public Long getTimeSinceLastSync() {
        String lastSyncStr=getLastSync();
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long msTime=System.currentTimeMillis();
        try {
            Date lastSync = formatter.parse(lastSyncStr);
            return (msTime - lastSync.getTime());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decides on a full sync, a wake-up or nothing, and only with a network and an idle state; the
     * return value tells the caller which was chosen.
     */
    public long checkWakeUp(boolean force) {
        if (applicationState!=0) {
            Log.w(logTag,"Cannot start wakeUp, applicationState is "+applicationState);
        }
        if (AppUtils.isNetworkAvailable(this) && applicationState==0) {
            Log.d(logTag,"Network available "+applicationState);
            // app is not working right now
            if (getAppConfig()==null) {
                // load configuration if not yet loaded
                loadAppConfig();
            }
            // Missing config values default to a 240-minute sync interval, which is 14,400,000 ms,
            // and a wake-up interval of 0, which disables wake-ups.
            Long syncInterval=(getAppConfig()!=null ? getAppConfig().getSyncIntervalMinutes() : null);
            if (syncInterval==null) {
                syncInterval=240L;
            }
            Long wakeUpInterval=(getAppConfig()!=null ? getAppConfig().getWakeupMinutes() : null);
            if (wakeUpInterval==null) {
                wakeUpInterval=(long)0;
            }
            Long timeSinceSync=getTimeSinceLastSync();
            // Sync comes first: no valid last sync, -1 with more than 5 seconds passed, or a
            // positive interval that has passed. With force, a positive or -1 interval always
            // syncs, so a forced wake-up needs a sync interval that is neither, such as 0.
            if (timeSinceSync==null || (syncInterval==-1 && (timeSinceSync>5000 || force)) || (syncInterval>0 && (timeSinceSync>(syncInterval*60000) || force))) {
                startWakeUp(null);
                return WAKEUP_STATUS_SYNC;
            } else if ((wakeUpInterval==-1 && (timeSinceSync>5000 || force)) || (wakeUpInterval>0 && (timeSinceSync>(wakeUpInterval*60000) || force))) {
                // Example: wake-up 30 minutes, sync 240 minutes and 45 minutes since the last sync
                // start a wake-up with the "wakeup" event.
                startWakeUp("wakeup");
                return WAKEUP_STATUS_WAKEUP;
            } else if (wakeUpInterval!=0) {
                // config found, but no need for update now
                Log.d(logTag,"No need for wake up, just "+timeSinceSync/1000+" secs since last sync");
                // A wake-up interval of 0 skips this branch, so the method returns
                // WAKEUP_STATUS_NONE instead.
                return WAKEUP_STATUS_NOTYET;
            }
        }
        return WAKEUP_STATUS_NONE;
    }

    public void reconnectSocket()
    {
        // Only reconnects an existing socket; nothing happens before connectSocket has created
        // one.
        if (socket!=null && !socket.connected()) {
            socket.connect();
        }
    }

    /**
     * Gives feedback for the check, by page hooks in the wake-up modes or a toast, otherwise by
     * the splash status, and then starts the update check with the given event.
     */
    public void startWakeUp(String event)
    {
        if (webViewActivity!=null && webViewActivity.isResumed()) {
            if (wakeupStatus==UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                if (!webViewActivity.isPageReady()) {
                    webViewActivity.appendScriptInit("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}");
                } else {
                    evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}", null);
                }
            } else if (wakeupStatus==WAKEUP_STATUS_WAKEUP || wakeupStatus==UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webViewActivity.isPageReady()) {
                    webViewActivity.appendScriptInit("if (window.showWakeUpNotification) {showWakeUpNotification();}");
                } else {
                    evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();}", null);
                }
            } else {
                webViewActivity.showToast(getResources().getString(R.string.connect_server), Toast.LENGTH_SHORT);
            }
        } else if(splashActivity!=null) {
            splashActivity.setStatus(getResources().getString(R.string.connect_server));
        }
        // A fresh DownloadInfo replaces the previous one, and changeState reads its status once
        // the check reports back.
        updateStatus=new DownloadInfo(this);
        if (appConfig==null) {
            loadAppConfig();
        }
        updateStatus.checkUpdate(appConfig, event);
    }

    /**
     * Applies the saved locale before the application context is used, so resources resolve in the
     * chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Obtain saved current locale and set the updated context to base
        // context again.
        super.attachBaseContext(LocaleManager.getSavedLocaleContext(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Again set the updated context to app
        LocaleManager.getSavedLocaleContext(this);
    }

    public void updateLocale() {
        // Update Locale from saved locale
        LocaleManager.getSavedLocaleContext(this);
    }

    /**
     * Launches the in-app review flow on the web view activity after a successful request; a
     * failed request is read but not acted on.
     */
    private void handleTaskResult(ReviewManager reviewManager, Task task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            reviewManager.launchReviewFlow(this.getWebViewActivity(), reviewInfo).addOnCompleteListener(resultTask -> {});
        } else {
            ((ReviewException) task.getException()).getErrorCode();
        }
    }

    public void requestReview() {
        // Requests a review only while a web view exists, because the flow needs that activity.
        if (this.webViewActivity != null) {
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            reviewManager
                    .requestReviewFlow()
                    .addOnCompleteListener(
                            new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    handleTaskResult(reviewManager, task);
                                }
                            }
                    );
        }
    }

    /**
     * Saves each query parameter of the URL URL-decoded in preferences under "cli_" plus its name,
     * and returns the URL without its query.
     */
    public String storeQueryParams(String url)
    {
        SharedPreferences prefs=AppPreferences.getPreferences(this);
        if (url!=null && url.indexOf("?")>0) {
            String query=url.substring(url.indexOf("?")+1);
            url=url.substring(0,url.indexOf("?"));
            // Parameters without a value are skipped and a name at position 0 ends the loop.
            // Example: page.html?x=1&flag&y=a%20b stores cli_x=1 and cli_y="a b" and returns
            // page.html.
            while (query.indexOf("=")>0) {
                if (query.indexOf("&")>=0 && query.indexOf("&")<query.indexOf("=")) {
                    // parameter without a value
                    query=query.substring(query.indexOf("&")+1);
                    continue;
                }
                String key=query.substring(0,query.indexOf("="));
                String value;
                if (query.indexOf("&")>0) {
                    value=query.substring(query.indexOf("=")+1,query.indexOf("&"));
                    query=query.substring(query.indexOf("&")+1);
                } else {
                    value=query.substring(query.indexOf("=")+1);
                    query="";
                }
                SharedPreferences.Editor editor = prefs.edit();
                try {
                    editor.putString("cli_" + key, URLDecoder.decode(value, "UTF-8"));
                    editor.apply();
                } catch (UnsupportedEncodingException ex) {
                    Log.w(logTag,"Unsupported query string encoding for "+value+": "+ex.getLocalizedMessage());
                }
            }
        }

        return url;
    }

    /**
     * Hides the lazy-load notification and blocks startLazyLoad for 86,400,000 ms, one day from
     * now.
     */
    public void postponeLazyLoad()
    {
        if (webViewActivity!=null) {
            evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}",null);
        }
        lazyLoadNextTime=System.currentTimeMillis()+86400000; // add a day for postpone
    }

    /**
     * Drops any postponement and restarts lazy loading from the current queue.
     */
    public void resetLazyLoad()
    {
        lazyLoadNextTime=null;
        refreshLazyLoad();
    }

    /**
     * Does nothing without a queue; otherwise the current queue size becomes the total for
     * progress before loading starts.
     */
    public void refreshLazyLoad()
    {
        if (operationFileHelper.getLazyLoadQueue()!=null) {
            lazyLoadTotal=operationFileHelper.getLazyLoadQueue().size();
            startLazyLoad();
        }
    }

    /**
     * Downloads one queued file on a new thread; LazyLoadHandler starts the next after each
     * success, so files load one after another while no postponement is active.
     */
    public void startLazyLoad()
    {
        operationFileHelper.prepareLazyLoad();
        String nextPath=operationFileHelper.popLazyLoadPath();
        if (nextPath!=null) {
            if (lazyLoadNextTime==null || lazyLoadNextTime<System.currentTimeMillis()) {
                if (webViewActivity != null && operationFileHelper.getLazyLoadQueue()!=null) {
                    // Progress is the total minus the queue size reported after the pop. Example:
                    // a total of 10 and 7 left show 3 of 10.
                    evaluateJavascript("if (window.showLazyLoadNotification) {showLazyLoadNotification("+(lazyLoadTotal-operationFileHelper.getLazyLoadQueue().size())+", "+lazyLoadTotal+");}", null);
                }
                LazyLoadHandler event = new LazyLoadHandler(this);
                lazyLoadTask = new FileDownloadTask();
                lazyLoadTask.configure(this, event, nextPath);
                new Thread(lazyLoadTask).start();
            }
        }
    }

    /**
     * Bound to the main looper so results run on the UI thread; the weak reference lets the
     * application be collected without waiting for a download.
     */
    private static class LazyLoadHandler extends Handler {
        private final WeakReference<AppdialogApplication> applicationRef;

        public LazyLoadHandler(AppdialogApplication application) {
            super(Looper.getMainLooper());
            applicationRef = new WeakReference<>(application);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication application = applicationRef.get();
            if (application != null) {
                // A success hides the notification and starts the next file, continuing the chain.
                if (msg.what==FileDownloadTask.RESULT_OK) {
                    // one download was OK
                    application.lazyLoadTask=null;
                    application.evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}",null);
                    application.startLazyLoad();
                } else {
                    // A failure ends the chain until refreshLazyLoad or resetLazyLoad starts it
                    // again.
                    application.lazyLoadTask=null;
                    application.evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
                    application.showToast(application.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }

    public void loadPage(String pageUrl)
    {
        if (webViewActivity!=null) {
            webViewActivity.loadPageFromData(pageUrl);
        }
    }

    public Long getMaxDownloadSize() {
        // The default of 5,242,880 bytes is 5 × 1024 × 1024.
        if (appConfig!=null && appConfig.getMaxDownloadBytes()!=null) {
            return appConfig.getMaxDownloadBytes();
        } else {
            return 5242880L;
        }
    }

    public String formatMaxDownloadSize() {
        Long maxSizeLong=getMaxDownloadSize();
        // Shows one decimal for kB and MB. Example: 5,242,880 gives 5.0 MB, 1,536 gives 1.5 kB and
        // 500 gives 500 Bytes.
        if (maxSizeLong<1024) {
            return maxSizeLong+" Bytes";
        } else if (maxSizeLong<1048576) {
            return (Math.round(maxSizeLong/1024.0*10))/10.0+" kB";
        } else {
            return (Math.round(maxSizeLong/1024.0/1024.0*10))/10.0+" MB";
        }
    }

    public void sendFcmToken() {
        // Without a token from the FCM listener in onCreate nothing is sent.
        if (fcmToken!=null) {
            final FileSyncTask fileSyncTask=new FileSyncTask();
            final HashMap<String,String> data=new HashMap<>();
            data.put("token",fcmToken);
            data.put("app","samplelodge");
            // Uses the same rule as getSyncUrl for the base and adds the FCM share action with app
            // and OS details.
            final String url=(appConfig!=null && appConfig.getBaseHost()!=null && !appConfig.getBaseHost().isEmpty() && appConfig.getBasePath()!=null && !appConfig.getBasePath().isEmpty() && appConfig.getAppPath()!=null && !appConfig.getAppPath().equals("") && appConfig.getAppFile()!=null && !appConfig.getAppFile().isEmpty()
                    ? appConfig.getBaseHost()+appConfig.getBasePath()+appConfig.getAppPath()+appConfig.getAppFile()
                    : "https://sync.vendor.example/app/app.php")
                    +"?action=fcm&method=share&app_version=7.4&os_version="+AppPreferences.VALUE_OS_VERSION+"&os_lang="+Locale.getDefault().getLanguage();
            if (appConfig!=null && appConfig.getUuid()!=null) {
                data.put("uuid",appConfig.getUuid());
            }
            try {
                // The POST runs on a separate thread so network work stays off the calling thread;
                // a failed request is only printed.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            String output = fileSyncTask.sendRequest(url, "POST", data);
                            Log.d(logTag,"response from server: "+output);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }}).start();
            } catch (Exception ex) {
                Log.w(logTag,"The JSON call to store reg id failed");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Connection to socket server
     */
    public synchronized void connectSocket(String appId) {
        // Creates the socket once and reconnects it later; creation is synchronized so concurrent
        // callers cannot build two sockets. It uses websocket transport and retries without limit,
        // waiting 1 to 5 seconds between attempts.
        if (socket==null) {
            try {
                io.socket.client.IO.Options socketOptions = io.socket.client.IO.Options.builder()
                        .setForceNew(true).
                        setMultiplex(true).setTransports(new String[]{"websocket"}).
                        setUpgrade(true).
                        setRememberUpgrade(true).setPath(getChatPath()+"/socket.io").
                        setQuery("domain=" + appId + "&uuid=" + (appConfig != null ? appConfig.getUuid() : "")).
                        setExtraHeaders(null).setReconnection(true).
                        setReconnectionAttempts(Integer.MAX_VALUE).setReconnectionDelay(1000L).
                        setReconnectionDelayMax(5000L).setRandomizationFactor(0.5).
                        setTimeout(20000L).setAuth(null).build();

                // A malformed socket URL leaves socket null, so the next call tries to create it
                // again.
                socket = io.socket.client.IO.socket(getSocketUrl(), socketOptions);
                socket.connect();

                socket.on("message", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The first event argument is inserted unquoted as JavaScript, so a JSON
                        // payload reaches webSocketEvent as an object.
                        evaluateJavascript("if (window.webSocketEvent) {webSocketEvent(" + args[0].toString() + ")}", null);
                        Log.d(logTag, "websocket 'message' event: " + args[0].toString());
                    }
                });
            } catch (URISyntaxException ex) {
                Log.w(logTag, "Socket URL error");
            }
        } else if (!socket.connected()) {
            socket.connect();
        }
    }

    public void disconnectSocket() {
        // Only disconnects a connected socket; the object is kept so connectSocket or
        // reconnectSocket can reuse it.
        if (socket!=null && socket.connected()) {
            socket.disconnect();
        }
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    public void trackActivity(Activity activity) {
        // Activities added here are finished by finishAllActivities; they are never removed
        // individually.
        if (openActivities==null) openActivities=new ArrayList<>();
        openActivities.add(activity);
    }

    @Override
    public void onCreate() {
        // Firebase is initialised first, then the lifecycle observer, the file helper and the TOTP
        // generator that later steps rely on.
        super.onCreate();
        FirebaseApp.initializeApp(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        operationFileHelper=new FileUtil(this);
        // The RNG provider property is set before GoogleAuthenticator is created so the library
        // uses the SecureRandom provider found here.
        System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", new java.security.SecureRandom().getProvider().getName());
        totpGenerator = new GoogleAuthenticator();
        // On Android N and below the legacy TLS setup is enabled and a reduced-security notice is
        // stored for the UI.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.N) {
            AppUtils.enableLegacyTls();
            securityNotice=getResources().getString(R.string.reduced_security_notice);
        }
        errorReporter=ErrorReporter.getInstance();
        errorReporter.register(this);
        // The FCM token arrives asynchronously; sendFcmToken sends nothing until this listener has
        // stored it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (!task.isSuccessful()) {
                    Log.w(logTag, "FCM getInstanceId failed", task.getException());
                    return;
                }
                // Get new Instance ID token
                fcmToken = (String) task.getResult();
                Log.d(logTag, "Got FCM token from listener");
            }
        });
        updateLocale();
    }

    public void loadAppConfig()
    {
        // Replaces appConfig with the config from the app directory, which may be null when none
        // can be loaded.
        appConfig=AppConfig.load(this, operationFileHelper.getAppDir());
    }

    /**
     * Created without a looper, so it binds to the looper of the thread that creates it in
     * changeState; it maps unzip results to state codes.
     */
    private static class UnzipResultHandler extends Handler {
        private final WeakReference<AppdialogApplication> applicationRef;

        public UnzipResultHandler(AppdialogApplication application) {
            applicationRef = new WeakReference<>(application);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication application = applicationRef.get();
            if (application != null) {
                // No space and download error get their own states; any other result except OK
                // becomes STATE_ERROR_UNZIP.
                if (msg.what==ZipDownloadTask.DOWNLOAD_NO_SPACE) {
                    application.changeState(AppdialogApplication.STATE_NOSPACE);
                } else if (msg.what==ZipDownloadTask.DOWNLOAD_ERROR) {
                    application.changeState(AppdialogApplication.STATE_ERROR_NOZIP);
                } else if (msg.what!=ZipDownloadTask.DOWNLOAD_OK) {
                    application.changeState(AppdialogApplication.STATE_ERROR_UNZIP);
                } else {
                    // The config is loaded after the state change, which itself loads it in each
                    // STATE_UNZIPREADY branch.
                    application.changeState(AppdialogApplication.STATE_UNZIPREADY);
                    application.loadAppConfig();
                }
            }
        }
    }


    /**
     * Maps ZipDownloadTask messages to state changes and progress updates, on the looper of the
     * thread that created it.
     */
    private static class DownloadHandler extends Handler {
        private final WeakReference<AppdialogApplication> applicationRef;

        public DownloadHandler(AppdialogApplication application) {
            applicationRef = new WeakReference<>(application);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication application = applicationRef.get();
            if (application!=null) {
                // STATE_ZIPREADY runs before syncTask is cleared, so that branch still sees the
                // finished task.
                if (msg.what==ZipDownloadTask.DOWNLOAD_OK) {
                    application.changeState(STATE_ZIPREADY);
                    if (application.mNotificationManager!=null)
                        application.mNotificationManager.cancel(application.NOTIFICATION_ID);
                    if (application.syncTask!=null) {
                        application.syncTask=null;
                    }
                } else if (msg.what==ZipDownloadTask.DOWNLOAD_PROGRESS) {
                    // progress update
                    if (application.syncTask!=null && !(application.webViewActivity!=null && application.webViewActivity.isResumed()) && application.splashActivity!=null) {
                        // splash screen
                        application.splashActivity.showProgress(application.syncTask.getProgress());
                    } else {
                        // With a web view in front, the notification is created if missing and
                        // updated, and the percent goes to the page's setLoadingPercent hook.
                        if (application.mNotificationManager==null && application.syncTask!=null && application.webViewActivity!=null) {
                            application.showUpdateNotification();
                        }
                        if (application.mNotificationManager != null && application.syncTask != null && (application.webViewActivity != null)) {
                            application.notificationBuilder.setProgress(100, application.syncTask.getProgress(), false);
                            application.mNotificationManager.notify(application.NOTIFICATION_ID, application.notificationBuilder.build());
                        }
                        if (application.webViewActivity != null && application.syncTask!=null) {
                            String percentString=""+application.syncTask.getProgress();
                            application.evaluateJavascript("if (window.setLoadingPercent) {window.setLoadingPercent(" + percentString + ");}", null);
                        }
                    }
                } else {
                    // Any other result is a download error; the notification is cancelled and the
                    // task dropped as on success.
                    application.changeState(AppdialogApplication.STATE_ERROR_DOWNLOADZIP);
                    if (application.mNotificationManager!=null)
                        application.mNotificationManager.cancel(application.NOTIFICATION_ID);
                    if (application.syncTask!=null) {
                        application.syncTask=null;
                    }
                }
            }
        }
    }



    /**
     * Bound to the main looper; it delivers a server call result and clears callServerTask only if
     * it still refers to the finished task.
     */
    private static class CallServerHandler extends Handler {
        private final WeakReference<AppdialogApplication> applicationRef;

        public CallServerHandler(AppdialogApplication application) {
            super(Looper.getMainLooper());
            applicationRef = new WeakReference<>(application);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication application = applicationRef.get();
            if (application != null) {
                // the state change may already start the next queued call
                ServerCallTask finishedTask = application.callServerTask;
                if (msg.what==ServerCallTask.RESULT_OK) {
                    // On success the result is delivered through the state machine.
                    application.changeState(AppdialogApplication.STATE_CALLSERVERRESULT);
                    if (application.callServerTask==finishedTask) application.callServerTask=null;
                    // hideLoading is skipped only when the result started a download, that is
                    // state STATE_SYNCSTATEREADY with status 2, so the page keeps its loading view
                    // during the download.
                    if (application.getApplicationState()!=AppdialogApplication.STATE_SYNCSTATEREADY || application.getUpdateStatus()==null || application.getUpdateStatus().getStatus()!=2) {
                        application.evaluateJavascript("if (window.hideLoading) {hideLoading();}", null);
                    }
                } else {
                    // On failure the page's loading view is hidden, a toast is shown unless the
                    // call was silent, and the task's script still runs.
                    application.changeState(AppdialogApplication.STATE_ERROR_CALLSERVER);
                    application.evaluateJavascript("if (window.hideLoading) {hideLoading();}", null);
                    if (finishedTask!=null && !finishedTask.isSilent()) {
                        application.showToast(application.getResources().getString(R.string.versioncheck_error));
                    }
                    if (finishedTask!=null && finishedTask.getScript()!=null)
                        application.evaluateJavascript(finishedTask.getScript(),null);
                    if (application.callServerTask==finishedTask) application.callServerTask=null;
                }
            }
        }
    }

}
