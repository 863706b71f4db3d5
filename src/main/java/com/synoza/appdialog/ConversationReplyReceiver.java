/*
 * Handles a direct reply typed into a conversation notification. It reads the reply from
 * RemoteInput and the conversation details from extras. When the network is available,
 * SendMessageTask sends the reply on a new thread, and ReplyHandler on the main looper calls
 * showReply or showSendFailed depending on the result. Offline, a "send not possible" notification
 * is posted at once. Each path reposts a MessagingStyle view under the id parsed from
 * conversation_id, showing the original message and the reply on channel "pnChannelId".
 */
package com.synoza.appdialog;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.synoza.util.AppUtils;


public class ConversationReplyReceiver extends BroadcastReceiver {

    /**
     * These fields are filled in onReceive before the worker starts and are read later by
     * showReply and showSendFailed, after onReceive has returned.
     */
    private String replyText;
    private Integer notificationId;
    private SendMessageTask worker;
    private String title, message, sender;
    private Context context;

    /**
     * The handler holds this receiver, so the fields stay reachable until the task reports back.
     */
    private void startWorker(Context context, String conversationId, String replyText) {
        worker = new SendMessageTask();
        ReplyHandler messageHandler = new ReplyHandler(this);
        worker.configure(messageHandler, context, conversationId, replyText);
        new Thread(worker).start();
    }

    /**
     * Reposts the conversation with a failure subtext. Neither auto-cancel nor a timeout is set,
     * so it stays until the user dismisses it.
     */
    public void showSendFailed() {
        AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        int iconResource = app.getResources().getIdentifier("noti_icon", "mipmap", app.getPackageName());
        if (iconResource<=0) iconResource = R.mipmap.icon;
        Person senderPerson = new Person.Builder()
                .setName(sender)
                .build();
        Person ownPerson = new Person.Builder()
                .setName(context.getString(R.string.me))
                .build();

        // The sender's message comes first and the user's reply second, both stamped with the
        // current time.
        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(senderPerson)
                        .setConversationTitle(title)
                        .addMessage(message, System.currentTimeMillis(), senderPerson);
        messagingStyle.addMessage(replyText, System.currentTimeMillis(), ownPerson);

// Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pnChannelId")
                .setSmallIcon(iconResource)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(replyText)
                .setSubText("❌ "+context.getString(R.string.send_failed))
                .setStyle(messagingStyle);

// Display the new notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // notificationId.hashCode() equals the parsed id, so "42" reposts notification 42 and
        // replaces what is shown there.
        notificationManager.notify(notificationId.hashCode(), builder.build());
    }

    /**
     * Shows the reply as sent. setTimeoutAfter(5000) removes the notification after five seconds,
     * and auto-cancel removes it on tap.
     */
    public void showReply() {
        AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        int iconResource = app.getResources().getIdentifier("noti_icon", "mipmap", app.getPackageName());
        if (iconResource<=0) iconResource = R.mipmap.icon;
        Person senderPerson = new Person.Builder()
                .setName(sender)
                .build();
        Person ownPerson = new Person.Builder()
                .setName(context.getString(R.string.me))
                .build();

        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(senderPerson)
                        .setConversationTitle(title)
                        .addMessage(message, System.currentTimeMillis(), senderPerson);
        messagingStyle.addMessage(replyText, System.currentTimeMillis(), ownPerson);

// Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pnChannelId")
                .setSmallIcon(iconResource)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(replyText)
                .setAutoCancel(true)
                .setStyle(messagingStyle)
                .setTimeoutAfter(5000);

// Display the new notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId.hashCode(), builder.build());
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        // Returns null when the intent carries no RemoteInput results, in which case nothing
        // happens.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            // Expects the results bundle to hold the reply under "key_text_reply", because
            // toString is called on it directly.
            replyText = remoteInput.getCharSequence("key_text_reply").toString();

            String conversationId = intent.getStringExtra("conversation_id");
            title = intent.getStringExtra("title");
            message = intent.getStringExtra("message");
            sender = intent.getStringExtra("sender");
            // conversation_id must be a decimal integer. parseInt throws NumberFormatException
            // otherwise; for example, "42" gives 42.
            notificationId = Integer.parseInt(conversationId);

            Log.d("ConversationReplyReceiv", "Got a reply in notification: " +replyText);

            // call for the server
            if (AppUtils.isNetworkAvailable(context)) {
                this.startWorker(context, conversationId, replyText);
            } else {
                // Offline path: no worker is started. It builds the same two-message view as
                // showSendFailed, but adds the send_not_possible subtext, a content title and the
                // message category.
                int iconResource = app.getResources().getIdentifier("noti_icon", "mipmap", app.getPackageName());
                if (iconResource<=0) iconResource = R.mipmap.icon;
                Person senderPerson = new Person.Builder()
                        .setName(sender)
                        .build();
                Person ownPerson = new Person.Builder()
                        .setName(context.getString(R.string.me))
                        .build();

                NotificationCompat.MessagingStyle messagingStyle =
                        new NotificationCompat.MessagingStyle(senderPerson)
                                .setConversationTitle(title)
                                .addMessage(message, System.currentTimeMillis(), senderPerson);
                messagingStyle.addMessage(replyText, System.currentTimeMillis(), ownPerson);

// Build the notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pnChannelId")
                        .setSmallIcon(iconResource)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentText(replyText)
                        .setSubText("❌ "+context.getString(R.string.send_not_possible))
                        .setContentTitle(title)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setStyle(messagingStyle);

// Display the new notification
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(notificationId.hashCode(), builder.build());

            }
        }
    }

    static private class ReplyHandler extends Handler {
        // a strong reference: nothing else keeps the receiver once onReceive has returned
        private final ConversationReplyReceiver receiver;
        public ReplyHandler(ConversationReplyReceiver receiver) {
            super(Looper.getMainLooper()); // bind this handler to a UI thread's looper
            this.receiver = receiver;
        }

        @Override
        public void handleMessage(Message message) {
            // SendMessageTask.RESULT_OK leads to showReply. Any other message code leads to
            // showSendFailed.
            if (message.what==SendMessageTask.RESULT_OK) {
                if (receiver!=null) receiver.showReply();
            } else {
                if (receiver!=null) receiver.showSendFailed();
            }
        }
    }
}
