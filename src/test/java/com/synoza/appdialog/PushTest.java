/*
 * Tests push messages handled by AppFcmListenerService, which is created anew with each test
 * instance. In the background a message becomes a notification that opens its landing page. In the
 * foreground, its FG script, page and alert act inside the running app instead. The tests also
 * check that tokens and the push switch reach the server. appInForeground sets what
 * ActivityManager reports for the app's process, and receive builds a RemoteMessage from key and
 * value pairs and then steps the host.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.fcm.AppFcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class PushTest extends AppTestBase {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own created
     * service.
     */
    private final AppFcmListenerService service = Robolectric.buildService(AppFcmListenerService.class).create().get();

    /** The host's part: Android tells whether the app's process is in the foreground. */
    private void appInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_CACHED stands for a process in the background.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** The host's part: Firebase hands over a message; keys and values in pairs. */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException at i +
        // 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        host.step();
    }

    @Test
    public void messageInTheBackgroundIsANotificationThatOpensItsLandingPage() throws Exception {
        appInForeground(false);
        receive("title", "News", "message", "Open it", "landingPage", "news.html", "collapse_key", "news");
        // A background message posts under notifyID_1 on the pnChannelId channel, with message as
        // its text.
        Notification notification = shadowOf(notifications()).getNotification(AppFcmListenerService.notifyID_1);
        assertEquals("pnChannelId", notification.getChannelId());
        assertEquals("Open it", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        host.waitFor(WebViewActivity.class);
        assertEquals("file://" + appFile("news.html"), shadowOf(host.webView()).getLastLoadedUrl());

        receive("title", "Other", "message", "Second");
        // A second message adds a second notification.
        assertEquals(2, shadowOf(notifications()).size());
        receive("from", "/topics/all", "title", "Topic", "message", "Not shown");
        // Messages from /topics/all are not shown.
        assertEquals(2, shadowOf(notifications()).size());
        receive("title", "Quiet", "message", "Not shown", "suppressNotification", "true");
        // suppressNotification true keeps the message from being shown.
        assertEquals(2, shadowOf(notifications()).size());
    }

    @Test
    public void messageInTheForegroundRunsItsScriptAndShowsItsText() {
        startApp();
        appInForeground(true);
        // In the foreground only scriptFG runs, not script, and alertFG "alert" shows a dialog
        // with the title and message.
        receive("scriptFG", "fg()", "script", "bg()", "title", "Hello", "message", "Hi", "alertFG", "alert");
        assertTrue(ScriptRecordingWebView.SCRIPTS.contains("fg()"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", shadowOf(dialog).getTitle().toString());
        assertEquals("Hi", shadowOf(dialog).getMessage().toString());
        receive("landingPageFG", "fg.html", "title", "Hello", "message", "Hi", "alert", "toast");
        assertEquals("file://" + appFile("fg.html"), shadowOf(host.webView()).getLastLoadedUrl());
        // A landingPageFG loads in the web view, alert "toast" shows the title and message on two
        // lines, and no notification is posted.
        assertTrue(ShadowToast.showedToast("Hello\nHi"));
        assertEquals(0, shadowOf(notifications()).size());

        receive("gcm.n.e", "1", "gcm.n.title", "Shown", "gcm.n.body", "anyway", "message", "Hi", "alertFG", "notification",
                "suppressNotification", "true");
        // A message with gcm.n notification fields and alertFG "notification" is posted even
        // though suppressNotification is true.
        assertEquals(1, shadowOf(notifications()).size());
        receive("gcm.n.e", "1", "gcm.n.title", "Kept", "gcm.n.body", "quiet", "message", "Hi", "suppressNotification", "true");
        // Without alertFG, the same kind of message stays suppressed.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void tokenReachesTheServerWhenNewAndWhenThePageAsks() {
        startApp();
        service.onNewToken("token-1");
        // A new token reaches the server, stored under the app's uuid.
        assertEquals("token-1", server.getTokens().get(app.getAppConfig().getUuid()));
        post("{\"command\":\"requestToken\"}");
        // requestToken makes the app send the token again, which makes two fcm requests in total.
        await("the token sent again", () -> server.getRequests().stream().filter(r -> "fcm".equals(r.get("action"))).count() == 2);
    }

    @Test
    public void pushRegistryFollowsActiveAndDeactive() throws Exception {
        startApp();
        String uuid = app.getAppConfig().getUuid();
        // Before any token exists, active answers 2 and the fcm_not_available toast appears.
        assertEquals(2, (int) host.onBridgeThread(() -> bridge().active()));
        awaitToast(R.string.fcm_not_available);

        service.onNewToken("token-1");
        // Once a token exists, active answers 1 and the server marks push as enabled for the uuid.
        assertEquals(1, (int) host.onBridgeThread(() -> bridge().active()));
        assertTrue(server.isPushEnabled(uuid));
        awaitToast(R.string.gcm_message_active);
        post("{\"command\":\"getPushState\",\"callback\":\"state\"}");
        assertEquals("state(JSON.stringify({\"pushState\":\"Y\"}))", host.lastScript());
        assertEquals(1, (int) host.onBridgeThread(() -> bridge().deactive()));
        awaitToast(R.string.gcm_message_deactive);
        post("{\"command\":\"getPushState\",\"callback\":\"state\"}");
        assertEquals("state(JSON.stringify({\"pushState\":\"N\"}))", host.lastScript());

        offline();
        // Offline, active answers 2 and the no_internet toast appears.
        assertEquals(2, (int) host.onBridgeThread(() -> bridge().active()));
        awaitToast(R.string.no_internet);
    }

    @Test
    public void settingDialogShowsTheSwitchItWires() {
        startApp();
        // setting is called on the test thread; its dialog holds the push switch, already checked.
        bridge().setting();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Switch push = dialog.findViewById(R.id.gcm_msg_on);
        assertNotNull(push);
        assertTrue(push.isChecked());
        push.performClick();
        // Clicking the switch shows the toast "ff".
        assertTrue(ShadowToast.showedToast("ff"));
    }
}
