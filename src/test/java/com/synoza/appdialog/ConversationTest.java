/*
 * Feeds conversation messages straight to the app's Firebase listener service, then checks the
 * notifications it posts and what pressing their Read and Reply actions sends to the sync server.
 * Before each test, info.xml gets read and reply action names, which some tests overwrite or blank
 * out. The conversation id, parsed as a number, is also the notification id, so each check within
 * a test uses its own id. serverCalls counts the server's recorded action=servercall requests to
 * show whether a press reached the server at all.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class ConversationTest extends AppTestBase {
    private final AppFcmListenerService service = Robolectric.buildService(AppFcmListenerService.class).create().get();

    @Before
    public void conversationActions() {
        FileUtil.writeInfoValue(infoXml(), "readAction", "conversation_read");
        FileUtil.writeInfoValue(infoXml(), "replyAction", "conversation_reply");
    }

    private Notification conversation(String id) {
        // The lookup returns null when no notification with that id is showing, which the null
        // checks and awaits rely on.
        return shadowOf(notifications()).getNotification(Integer.parseInt(id));
    }

    /** The host's part: Firebase hands over a conversation message. */
    private void receive(String id, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("conversation", id);
        bundle.putString("sender", "Anna");
        bundle.putString("title", "Chat");
        bundle.putString("message", message);
        service.onMessageReceived(new RemoteMessage(bundle));
        // One step lets the service's work finish, so the notification is posted before the caller
        // looks for it.
        host.step();
    }

    private long serverCalls() {
        return server.getRequests().stream().filter(r -> "servercall".equals(r.get("action"))).count();
    }

    /** What the user does in the notification: presses an action, typing a reply if it takes one. */
    private void press(Notification notification, int index, String reply) throws Exception {
        NotificationCompat.Action action = NotificationCompat.getAction(notification, index);
        Intent typed = new Intent();
        if (reply != null) {
            Bundle results = new Bundle();
            // The typed text is stored under key_text_reply and attached through the action's own
            // remote inputs, so the action can read it back from the intent.
            results.putCharSequence("key_text_reply", reply);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        }
        // The host sends the action's PendingIntent with the typed extras merged in.
        host.broadcast(action.getActionIntent(), typed);
    }

    @Test
    public void conversationMessageIsAMessagingNotificationWithReadAndReply() {
        receive("42", "Hello?");
        Notification notification = conversation("42");
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        assertEquals("Hello?", style.getMessages().get(0).getText().toString());
        assertEquals("Anna", style.getMessages().get(0).getPerson().getName().toString());
        // Action 0 is Read and action 1 is Reply, and only Reply takes typed input.
        assertEquals("Read", NotificationCompat.getAction(notification, 0).getTitle().toString());
        assertEquals("Reply", NotificationCompat.getAction(notification, 1).getTitle().toString());
        assertEquals(1, NotificationCompat.getAction(notification, 1).getRemoteInputs().length);
    }

    @Test
    public void conversationRequestAsksFirstAndConversationsAlreadyReadStayQuiet() throws Exception {
        // With conversationRequest set, a message for an already read conversation causes a
        // servercall request and no notification.
        FileUtil.writeInfoValue(infoXml(), "conversationRequest", "conversation_request");
        receive("7", "Are you there?");
        await("the notification", () -> conversation("7") != null);
        press(conversation("7"), 0, null);
        await("the read mark", () -> server.isConversationRead("7"));
        await("the notification cancelled", () -> conversation("7") == null);

        long calls = serverCalls();
        receive("7", "Are you there?");
        await("the conversation request", () -> serverCalls() > calls);
        // The host runs 200 ms so that a notification posted late would already be visible before
        // the null check.
        host.runUntil(() -> false, 200);
        assertNull(conversation("7"));
    }

    @Test
    public void conversationMessageWithoutAlertTypeWhileTheAppIsOpenIsANotification() {
        startApp();
        receive("6", "Hi");
        assertNotNull(conversation("6"));
    }

    @Test
    public void withoutReadAndReplyActionsTheNotificationHasNoButtons() {
        FileUtil.writeInfoValue(infoXml(), "readAction", "");
        FileUtil.writeInfoValue(infoXml(), "replyAction", "");
        receive("5", "Hi");
        assertEquals(0, NotificationCompat.getActionCount(conversation("5")));
    }

    @Test
    public void replyTypedInTheNotificationIsSentAndShown() throws Exception {
        server.openConversation("42", "Hello?");
        receive("42", "Hello?");
        press(conversation("42"), 1, "On my way");
        await("the reply", () -> server.getConversationMessages("42").contains("On my way"));
        await("the reply shown", () -> {
            List<NotificationCompat.MessagingStyle.Message> messages = NotificationCompat.MessagingStyle
                    .extractMessagingStyleFromNotification(conversation("42")).getMessages();
            return messages.get(messages.size() - 1).getText().toString().equals("On my way");
        });
        // After a reply is shown, the notification times out after 5000 ms.
        assertEquals(5000, conversation("42").getTimeoutAfter());

        // A closed conversation makes the send fail; the failure appears as sub text prefixed with
        // a cross mark.
        server.closeConversation("44");
        receive("44", "Closed");
        press(conversation("44"), 1, "Still there?");
        // Appending "" turns a missing sub text into "null", so the await keeps polling instead of
        // throwing.
        await("send failed", () -> ("❌ " + app.getString(R.string.send_failed)).equals(
                conversation("44").extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + ""));

        // A stopped server gives the same send_failed result as a closed conversation.
        server.stop();
        receive("45", "Up?");
        press(conversation("45"), 1, "Hello");
        await("send failed", () -> ("❌ " + app.getString(R.string.send_failed)).equals(
                conversation("45").extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + ""));

        // Offline, the reply is refused at once: the sub text is set without waiting and no
        // servercall request is made.
        offline();
        long calls = serverCalls();
        receive("43", "New");
        press(conversation("43"), 1, "Later");
        assertEquals("❌ " + app.getString(R.string.send_not_possible),
                conversation("43").extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(calls, serverCalls());
    }

    @Test
    public void readWithoutServerOrOfflineCancelsTheNotification() throws Exception {
        receive("8", "Hi");
        // Read still cancels the notification when the server is stopped, after the failed
        // request.
        server.stop();
        press(conversation("8"), 0, null);
        await("the notification cancelled", () -> conversation("8") == null);

        receive("9", "Hi");
        // Offline, Read cancels at once without any wait, and the zero count shows that no press
        // in this test produced a servercall request.
        offline();
        press(conversation("9"), 0, null);
        assertNull(conversation("9"));
        assertEquals(0, serverCalls());
    }
}
