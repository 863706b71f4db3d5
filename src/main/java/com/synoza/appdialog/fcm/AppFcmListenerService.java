/*
 * Receives Firebase Cloud Messaging pushes and turns them into in-app actions or system
 * notifications, and registers refreshed tokens with a sync server. onMessageReceived splits on
 * the "conversation" data key: conversation pushes copy title, text, sender, alert type and
 * landing page into instance fields, then either call showConversationNotification at once or
 * start a ConversationRequestTask whose ServiceHandler calls it later on the main looper. Other
 * pushes run scripts, load pages or show a dialog or toast through AppdialogApplication while the
 * app is in the foreground, and otherwise fall through to showNotification. onNewToken stores the
 * token in the application and posts it, with the configured uuid, to a URL built from AppConfig.
 */
package com.synoza.appdialog.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.ConversationReadReceiver;
import com.synoza.appdialog.ConversationReplyReceiver;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.NotificationChannelFactory;
import com.synoza.appdialog.ConversationRequestTask;
import com.synoza.util.FileSyncTask;
import com.synoza.util.NotificationIds;
import com.synoza.util.FileUtil;
import com.synoza.util.AppConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.mozilla.gecko.util.ThreadUtils;

public class AppFcmListenerService extends FirebaseMessagingService {
    private final String logTag = getClass().getName();
    /**
     * These fields carry one conversation push from onMessageReceived to
     * showConversationNotification, which reads them instead of taking parameters; a later push
     * overwrites them, so a deferred notification shows whatever values were set last.
     */
    private String landingPage;
    private String alertType;
    private String title;
    private String message;
    private String collapseKey;

    private Integer conversationId;
    private String sender;
    /**
     * Loaded from the app directory for each conversation push before showConversationNotification
     * can run; that method dereferences it without a null check to decide whether to add read and
     * reply actions.
     */
    private AppConfig appConfig;

    public final static int notifyID_0 = 9005;
    public final static int notifyID_1 = 9001; // general messages without conversation
    public final static int notifyID_2 = 9002;
    public final static int notifyID_3 = 9003;
    public final static int notifyID_4 = 9004;

    private ConversationRequestTask requestTask;
    /**
     * RemoteInput places the typed reply text in its result bundle under this key.
     */
    private static final String KEY_TEXT_REPLY = "key_text_reply";


    /**
     * Bridges the background ConversationRequestTask back to the main thread; the weak reference
     * lets the service be collected while a request is still running, in which case the result is
     * dropped.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<AppFcmListenerService> serviceRef;

        public ServiceHandler(final AppFcmListenerService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            // RESULT_NOP means the request produced nothing to show; every other message code
            // triggers the conversation notification.
            if (msg.what == ConversationRequestTask.RESULT_NOP) {
                return;
            }

            if (serviceRef != null) {
                final AppFcmListenerService service = serviceRef.get();
                if (service != null) {
                    service.showConversationNotification();
                }
            }
        }
    }


    /**
     * Replaces any earlier task reference on each call, and the task runs on a plain new thread,
     * so overlapping conversation pushes each get their own task and handler.
     */
    private void startRequestTask(Context context, String id) {
        requestTask = new ConversationRequestTask();
        ServiceHandler handler = new ServiceHandler(this);
        requestTask.setup(handler, context, id);
        new Thread(requestTask).start();
    }


    /**
     * The conversation id is sent as a string, and title, message and sender are copied from the
     * fields as they are at call time.
     */
    private Intent buildReadIntent(int id) {
        Intent readIntent = new Intent(getApplicationContext(), ConversationReadReceiver.class);
        readIntent.putExtra("conversation_id", "" + id);
        readIntent.putExtra("title", this.title);
        readIntent.putExtra("message", this.message);
        readIntent.putExtra("sender", this.sender);
        return readIntent;
    }

    /**
     * Same extras as the read intent, aimed at the reply receiver so it knows which conversation
     * the RemoteInput text belongs to.
     */
    private Intent buildReplyIntent(int id) {
        Intent replyIntent = new Intent(getApplicationContext(), ConversationReplyReceiver.class);
        replyIntent.putExtra("conversation_id", "" + id);
        replyIntent.putExtra("title", this.title);
        replyIntent.putExtra("message", this.message);
        replyIntent.putExtra("sender", this.sender);
        return replyIntent;
    }

    /**
     * Shows the conversation held in the fields: while the web view is open an "alert" or "toast"
     * type is shown inside the app and no system notification is posted; any other type, or a
     * closed web view, builds a messaging-style notification.
     */
    public void showConversationNotification() {
        final AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();

        if (appdialogApplication.isWebViewOpen() && "alert".equals(this.alertType)) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    // we are in foreground and we should show the message
                    appdialogApplication.showMessageDialog(message, title);
                }
            });
            return;
        }

        if (appdialogApplication.isWebViewOpen() && "toast".equals(this.alertType)) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    // we are in foreground and we should show the message
                    appdialogApplication.showToast(title + "\n" + message, 1);
                }
            });
            return;
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle sendBundle = new Bundle();
        sendBundle.putString("landingPage", landingPage);


        // A unique action string per call keeps Intent.filterEquals from treating two
        // notifications' intents as the same, so each PendingIntent keeps its own landing page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtras(sendBundle);

        // The mask keeps the low 28 bits of the clock, giving a non-negative request code from 0
        // to 268435455; for example 0x1000000005 & 0xfffffff is 5.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appdialogApplication);

        String channelId;

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            channelId = "pnChannelId";
            String description = "Push Notifications";
            NotificationChannel channel = NotificationChannelFactory.create(channelId, "pushNotifications", importance);
            channel.setDescription(description);
            channel.setSound(null, null);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager channelManager = getSystemService(NotificationManager.class);
            channelManager.createNotificationChannel(channel);
        } else {
            channelId = "pnChannelId";
        }

        // getIdentifier returns 0 when no "noti_icon" mipmap exists in the package, and the
        // bundled icon is used instead.
        int icon = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
        if (icon <= 0)
            icon = R.mipmap.icon;


        // Using the conversation id as request code makes every push of one conversation share
        // this PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras with the newest
        // message.
        PendingIntent readPendingIntent = null;
        if (this.appConfig.getReadAction() != null) {
            readPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), this.conversationId, buildReadIntent(this.conversationId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }

        NotificationCompat.Action action = null;
        if (this.appConfig.getReplyAction() != null) {
            String replyLabel = getResources().getString(R.string.reply);
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
                    .setLabel(replyLabel)
                    .build();

            // Must be mutable because the system fills the RemoteInput result into this intent
            // when the user replies.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), this.conversationId, buildReplyIntent(this.conversationId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            action = new NotificationCompat.Action.Builder(R.drawable.appdialog_logo, getString(R.string.reply), replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();

        }

        Person person = new Person.Builder()
                .setName(sender)
                .build();


        // The style shows only the current message; earlier messages of the conversation are not
        // added again.
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(person)
                .setConversationTitle(this.title)
                .addMessage(this.message, System.currentTimeMillis(), person);

        // Defaults, sound and priority here only matter below API 26; on newer versions the
        // low-importance, silent channel governs them.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appdialogApplication, channelId)
                .setContentTitle(this.title)
                .setContentText(this.message)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAllowSystemGeneratedContextualActions(true)
                .setStyle(messagingStyle);

        if (this.appConfig.getReadAction() != null)
            builder.addAction(R.drawable.appdialog_logo, getString(R.string.read),
                    readPendingIntent);

        if (this.appConfig.getReplyAction() != null)
            builder.addAction(action);
        
        builder.setContentIntent(pIntent);

        // Integer.hashCode returns the value itself, so conversation 42 always posts under id 42
        // and a newer message replaces the older notification.
        notificationManager.notify(this.conversationId.hashCode(), builder.build());
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(logTag, "Message received!");
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // Every data field is null when the data map is null, so the checks below only need to
        // test the individual strings.
        String landingPage = data != null ? data.get("landingPage") : null;
        String landingPageFG = data != null ? data.get("landingPageFG") : null;
        String script = data != null ? data.get("script") : null;
        String scriptFG = data != null ? data.get("scriptFG") : null;
        String alert = data != null ? data.get("alert") : null;
        String alertFG = data != null ? data.get("alertFG") : null;
        String sound = data != null ? data.get("sound") : null;
        String responseMessage = data != null ? data.get("message") : null;
        String title = data != null ? data.get("title") : null;
        String suppressNotificationString = data != null ? data.get("suppressNotification") : null;

        String conversation = data != null ? data.get("conversation") : null;
        // Sender is stored for every push, not just conversations, and stays in the field for
        // later conversation notifications.
        this.sender = data != null ? data.get("sender") : null;

        final AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();

        // Conversation pushes skip the foreground check used below; scripts and page loads are
        // handed to the application whether or not the app is visible.
        if (conversation != null && data != null) {

            FileUtil fileUtil = new FileUtil(getApplicationContext());
            this.appConfig = AppConfig.load(getApplicationContext(), fileUtil.getAppDir());
            try {
                // A non-numeric conversation value throws NumberFormatException, which the catch
                // below logs, so nothing of this push is shown.
                this.conversationId = Integer.parseInt(conversation);
                if (Objects.nonNull(appdialogApplication)) {
                    // scriptFG takes precedence; script runs only when scriptFG is null or empty,
                    // never both.
                    if (scriptFG != null && !scriptFG.equals("")) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                appdialogApplication.evaluateJavascript(scriptFG, null);
                            }
                        });

                    } else if (script != null && !script.equals("")) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                appdialogApplication.evaluateJavascript(script, null);
                            }
                        });
                    }

                    if (landingPageFG != null && !landingPageFG.equals("")) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                appdialogApplication.loadPage(landingPageFG);
                            }
                        });
                    }

                    // Without a non-empty message nothing is shown for the conversation, even
                    // though scripts and page loads above already ran.
                    if (responseMessage != null && !responseMessage.equals("")) {
                        if (alertFG != null) {
                            // alertFG overrides alert; if both are null the type is null and
                            // showConversationNotification posts a system notification.
                            this.alertType = alertFG;
                        } else {
                            this.alertType = alert;
                        }

                        // A notification payload wins over the data fields for title and text.
                        this.title = (notification != null ? notification.getTitle() : title);
                        this.message = (notification != null ? notification.getBody() : responseMessage);
                        this.collapseKey = message.getCollapseKey();

                        this.landingPage = landingPage;
                        // The fields above must be set before this call, because the deferred
                        // handler path reads them only when the request finishes.
                        if (this.appConfig.getConversationRequest() != null) this.startRequestTask(this.getApplicationContext(), conversation);
                        else this.showConversationNotification();
                    }

                }
            } catch (Exception e) {
                // Any exception in this branch, including one from AppConfig use or parsing, is
                // only logged; the push is then dropped.
                Log.w(logTag, "Conversation message not shown: " + e.getLocalizedMessage());
            }
        } else {
            // In-app handling of ordinary pushes happens only when the app process is in the
            // foreground.
            if (data != null && isAppInForeground() && Objects.nonNull(appdialogApplication)) {
                if (scriptFG != null && !scriptFG.equals("")) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            appdialogApplication.evaluateJavascript(scriptFG, null);
                        }
                    });

                } else if (script != null && !script.equals("")) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            appdialogApplication.evaluateJavascript(script, null);
                        }
                    });
                }

                if (landingPageFG != null && !landingPageFG.equals("")) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            appdialogApplication.loadPage(landingPageFG);
                        }
                    });
                }

                if (responseMessage != null && !responseMessage.equals("")) {
                    if (appdialogApplication.isWebViewOpen()) {
                        // we are in foreground and we should show the message (may be different than notification)
                        if (alertFG == null) {
                            alertFG = alert;
                        }

                        // A null type, after falling back to alert, is treated as "alert" and
                        // opens a dialog.
                        if (alertFG == null || alertFG.equals("alert")) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                public void run() {
                                    appdialogApplication.showMessageDialog(responseMessage, title);
                                }
                            });
                        } else if (alertFG.equals("toast")) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                public void run() {
                                    appdialogApplication.showToast(title + "\n" + responseMessage, 1);
                                }
                            });
                        } else if (alertFG.equals("notification")) {
                            // Clearing the flag means a "notification" type ignores
                            // suppressNotification, letting the system notification below be
                            // posted when the push has a notification payload.
                            suppressNotificationString = "";
                        }
                    } else {
                        // With the web view closed the message cannot be shown in-app, so the
                        // suppress flag is cleared as well.
                        suppressNotificationString = "";
                    }
                }
            }

            // A system notification is built when the app is in the background or the push carries
            // a notification payload, and suppressNotification is not exactly "true"; a foreground
            // data-only push therefore posts nothing here.
            if ((!isAppInForeground() || notification != null) && (suppressNotificationString == null || !suppressNotificationString.equals("true"))) {

                String notificationTitle = notification != null ? notification.getTitle() : title;
                String notificationMessage = notification != null ? notification.getBody() : responseMessage;

                String collapseKey = message.getCollapseKey();

                Log.d(logTag, "From: " + from);
                Log.d(logTag, "Message: " + notificationMessage);
                Log.d(logTag, "title: " + notificationTitle);
                Log.d(logTag, "collapseKey: " + collapseKey);
                Log.d(logTag, "landingPage: " + landingPage);
                Log.d(logTag, "conversation: " + conversation);
                int notificationId;


                // Messages whose sender starts with "/topics/" post no notification.
                if (from != null && from.startsWith("/topics/")) {
                    // message received from some topic.
                } else {
                    // Any collapsible message reuses notifyID_1, so each one replaces the
                    // previous; others get a fresh id from NotificationIds and stack.
                    notificationId = collapseKey != null ? notifyID_1 : NotificationIds.nextId();

                    this.showNotification(notificationMessage, notificationTitle, notificationId, landingPage, script, alert, sound);
                    // normal downstream message.
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(this.logTag, "Refreshed FCM token");

        AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
        if (appdialogApplication != null) {
            appdialogApplication.setFcmToken(token);

            FileSyncTask syncTask = new FileSyncTask();
            HashMap<String, String> params = new HashMap<>();
            params.put("token", token);
            Log.d(this.logTag, "regId received");
            // The server expects the app identifier, token and, when configured, the uuid as POST
            // parameters.
            params.put("app", "exampleapp");

            FileUtil fileUtil = new FileUtil(this);
            AppConfig config = AppConfig.load(this, fileUtil.getAppDir());
            String urlString = "https://sync.example/app/app.php";
            // The URL is built from base host, base path, app path and app file only when all four
            // are non-null and non-empty; otherwise the fixed default is kept.
            if (config != null && config.getBaseHost() != null && !config.getBaseHost().equals("") && config.getBasePath() != null && !config.getBasePath().equals("") && config.getAppPath() != null && !config.getAppPath().equals("") && config.getAppFile() != null && !config.getAppFile().equals("")) {
                urlString = config.getBaseHost() + config.getBasePath() + config.getAppPath() + config.getAppFile();
            }
            // The query is appended in both cases, so the configured parts must form a URL without
            // its own query string.
            urlString += "?action=fcm&method=share";
            if (config != null && config.getUuid() != null)
                params.put("uuid", config.getUuid());

            String response = "";
            // The request runs directly on the calling thread; a failure is logged and the
            // response stays the empty string.
            try {
                response = syncTask.sendRequest(urlString, "POST", params);

            } catch (Exception ex) {
                Log.w(this.logTag, "The JSON call to store reg id failed");
                ex.printStackTrace();
            }
            Log.d(this.logTag, "response from server: " + response);
        }

    }

    private void showNotification(String message, String title, int notificationId, String pageToOpen, String script, String alert, String sound) {

        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle sendBundle = new Bundle();
        sendBundle.putString("message", message);
        sendBundle.putString("title", title);
        sendBundle.putString("landingPage", pageToOpen);
        sendBundle.putString("script", script);
        sendBundle.putString("alert", alert);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtras(sendBundle);

        // Unique action and masked time request code work as in showConversationNotification, so
        // each notification keeps its own extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int defaults;
        // Only the exact value "default" adds the default sound; any other value, or none, posts
        // with lights and vibration only.
        if (sound == null || !sound.equals("default"))
            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        else
            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;

        AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appdialogApplication);

        String channelId;
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel id again leaves its importance unchanged, so the
            // same channel is reused by both notification methods.
            int importance = NotificationManager.IMPORTANCE_LOW;
            channelId = "pnChannelId";
            String description = "Push Notifications";
            NotificationChannel channel = NotificationChannelFactory.create(channelId, "pushNotifications", importance);
            channel.setDescription(description);
            channel.setSound(null, null);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager channelManager = getSystemService(NotificationManager.class);
            channelManager.createNotificationChannel(channel);
        } else {
            channelId = "pnChannelId";
        }

        int icon = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
        if (icon <= 0)
            icon = R.mipmap.icon;

        // Category status rather than message, and no style or actions, distinguish these plain
        // pushes from conversation notifications.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appdialogApplication, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setContentIntent(pIntent);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Treats the app as foreground only when a running process named after the package has
     * IMPORTANCE_FOREGROUND; a visible but lower-importance process counts as background.
     */
    public boolean isAppInForeground() {
        Context context = getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String myPackageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        // getRunningAppProcesses can return null, which is treated as background.
        if (runningAppProcesses == null) {
            Log.d(this.logTag, "app runs in background");
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            // Null entries are skipped rather than ending the search, so a later matching process
            // can still be found.
            if (info == null)
                continue;

            if (info.processName != null && info.processName.equals(myPackageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d(this.logTag, "app runs in foreground");
                return true;
            }
        }

        return false;
    }
}
