/*
 * Handles a "mark as read" broadcast that carries a "conversation_id" extra. When the network is
 * available, ConversationTask runs on a new thread and reports back through ReadHandler on the
 * main looper. The handler then cancels the conversation's notification. Offline, the notification
 * is cancelled at once. The receiver keeps context and conversationId in fields because the cancel
 * happens after onReceive has returned.
 */
package com.synoza.appdialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.synoza.util.AppUtils;


public class ConversationReadReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive and read later by cancelNotification, so it must be assigned before the
     * worker starts.
     */
    private String conversationId;
    private ConversationTask worker;
    private Context context;
    /**
     * The thread is started and not joined, so onReceive returns while the task is still running.
     */
    private void startWorker(Context context, String conversationId) {
        worker = new ConversationTask();

        ReadHandler messageHandler = new ReadHandler(this);
        worker.configure(messageHandler, context, conversationId);
        new Thread(worker).start();
    }


    public void cancelNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The id must be a decimal integer string. Integer.valueOf throws on null or non-numeric
        // input, and Integer.hashCode returns the value itself, so "42" cancels notification 42.
        Integer id = Integer.valueOf(conversationId);
        notificationManager.cancel(id.hashCode());
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for cancelNotification, which runs later on the main thread.
        this.context = context;
        // Get the conversation ID that was marked as read
        conversationId = intent.getStringExtra("conversation_id");

        Log.d("ConversationReadReceive", "Read marked");

        // call for the server
        if (AppUtils.isNetworkAvailable(context)) {
            this.startWorker(context, conversationId);
        } else {
            // No connection, just canceling the notification.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Same id derivation as cancelNotification: "42" becomes notification id 42.
            Integer id = Integer.valueOf(conversationId);
            notificationManager.cancel(id.hashCode());
        }

    }

    static private class ReadHandler extends Handler {
        // a strong reference: nothing else keeps the receiver once onReceive has returned
        private final ConversationReadReceiver receiver;
        public ReadHandler(ConversationReadReceiver receiver) {
            super(Looper.getMainLooper()); // bind this handler to a UI thread's looper
            this.receiver = receiver;
        }

        @Override
        public void handleMessage(Message message) {
            // Both branches cancel, so the notification is removed whether or not the task returns
            // RESULT_OK.
            if (message.what==ConversationTask.RESULT_OK) {
                receiver.cancelNotification();
            } else {
                receiver.cancelNotification();
            }
        }
    }

}
