/*
 * Drives the package update flow. Tests publish zip packages, trigger an update by posting an
 * update command or by starting the app, and answer the dialogs. They then check the files, the
 * stored package date, the progress notification, and the requests and reports the server
 * recorded. The cases covered are normal, up to date, checksum mismatch, size limit, unreachable
 * or offline, silent, background, at startup, left over from a download, and periodic.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.synoza.util.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

public class UpdateTest extends AppTestBase {
    /**
     * Package dates are 14-digit strings; packages given this date are expected to count as newer
     * than the installed one.
     */
    private static final String NEWER = "20261210000000";
    private static final String UPDATE = "{\"command\":\"update\",\"params\":{}}";

    /**
     * True once any request for a path under /sync/packages/ was recorded, meaning the package zip
     * itself was fetched.
     */
    private boolean packageDownloaded() {
        return server.getRequests().stream().anyMatch(r -> r.get("_path").startsWith("/sync/packages/"));
    }

    @Test
    public void updateFromThePageDownloadsChecksAndAppliesTheNewerPackage() throws Exception {
        startApp();
        publishPackage("full-" + NEWER + ".zip", NEWER, "news.html", "<p>news</p>");
        post(UPDATE);
        ((AlertDialog) awaitDialog()).getButton(YES).performClick();

        NotificationManager notifications = notifications();
        boolean progressShown = false;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The main looper is run one task at a time so the notification can be checked after each
        // task. This goes on until the script reporting 100% has run or 20 seconds have passed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !ScriptRecordingWebView.SCRIPTS.contains("if (window.setLoadingPercent) {window.setLoadingPercent(100);}"); ) {
            if (looper.isIdle()) {
                // Nothing is queued, so the loop waits briefly for background work to post more
                // tasks.
                Thread.sleep(5);
            } else {
                looper.runOneTask();
                Notification progress = shadowOf(notifications).getNotification(1234);
                // Progress counts only if it is above zero and its channel was created; the |=
                // keeps the flag true once it has been seen.
                progressShown |= progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                        && progress.getChannelId() != null && notifications.getNotificationChannel(progress.getChannelId()) != null;
            }
        }
        assertTrue(progressShown);
        // After the download reaches 100%, an install dialog follows; its positive button applies
        // the package.
        Dialog install = awaitDialog();
        install.findViewById(R.id.positiveButton).performClick();
        awaitToast(R.string.install_finish);

        assertEquals("<p>news</p>", FileUtil.readFile(appFile("news.html").getPath()));
        assertEquals(NEWER, app.getAppConfig().getPackageDate());
        // internal.js is expected to be written again after the update, with the language en.
        assertTrue(FileUtil.readFile(appFile("internal.js").getPath()).contains("INTERNAL_LANG = \"en\""));
        post("{\"command\":\"getLastSyncDate\",\"callback\":\"gotDate\"}");
        // The sync date is expected to reach the callback as 14 digits inside a JSON.stringify
        // call.
        assertTrue(host.lastScript(), host.lastScript().matches("gotDate\\(JSON.stringify\\(\\{\"lastSyncDate\":\"\\d{14}\"\\}\\)\\)"));
    }

    @Test
    public void withoutNewerPackageTheAppIsUpToDate() {
        startApp();
        post(UPDATE);
        // Nothing is published here, so the check finds no newer package.
        click(awaitDialog(), YES);
        awaitToast(R.string.noneed_update);
    }

    @Test
    public void packageNotMatchingItsChecksumIsNotApplied() throws Exception {
        startApp();
        publishPackage("full-" + NEWER + ".zip", NEWER, "news.html", "<p>news</p>");
        // The test expects rescan to fix the announced size and checksum for the original content.
        // Publishing different content afterwards makes the downloaded file fail the check.
        server.rescan();
        publishPackage("full-" + NEWER + ".zip", NEWER, "news.html", "<p>changed</p>");
        post(UPDATE);
        click(awaitDialog(), YES);
        awaitToast(R.string.versioncheck_error);
        assertFalse(appFile("news.html").exists());
        // The failure is expected to be reported with state code 97.
        await("the error report", () -> server.getReports().contains("State change failure 97"));
    }

    @Test
    public void updateOverTheSizeLimitIsOnlyDownloadedWhenTheUserAgrees() throws Exception {
        startApp();
        // A 10-byte small limit makes this package exceed it, so the size warning appears.
        // loadAppConfig rereads both limits after the file was changed.
        FileUtil.writeInfoValue(infoXml(), "smallDownloadLimit", "10");
        FileUtil.writeInfoValue(infoXml(), "largeDownloadLimit", "100000000");
        app.loadAppConfig();
        publishPackage("full-" + NEWER + ".zip", NEWER, "news.html", "<p>news</p>");
        post(UPDATE);
        click(awaitDialog(), YES);
        Dialog warning = awaitDialog();
        assertTrue(shadowOf((AlertDialog) warning).getMessage().toString().startsWith("The update has "));
        // Declining must leave the package unfetched and the application state at 0.
        click(warning, NO);
        host.runUntil(() -> false, 300);
        assertFalse(packageDownloaded());
        assertEquals(0, app.getApplicationState());
    }

    @Test
    public void unreachableServerOrNetworkIsReported() {
        startApp();
        // With the server stopped, confirming gives a socket error. Offline, no_internet is shown
        // without any confirmation dialog.
        server.stop();
        post(UPDATE);
        click(awaitDialog(), YES);
        awaitToast(R.string.socket_error);

        offline();
        post(UPDATE);
        awaitToast(R.string.no_internet);
    }

    @Test
    public void silentAndBackgroundUpdatesApplyWithoutAsking() throws Exception {
        startApp();
        publishPackage("full-" + NEWER + ".zip", NEWER, "news.html", "v2");
        // silent applies the package without a dialog and then loads landingPage; background,
        // below, applies it and refreshes the current page instead.
        post("{\"command\":\"update\",\"params\":{\"value\":\"silent\",\"landingPage\":\"news.html\"}}");
        await("the landing page", () -> shadowOf(host.webView()).getLastLoadedUrl().equals("file://" + appFile("news.html")));
        assertEquals("v2", FileUtil.readFile(appFile("news.html").getPath()));
        post("{\"command\":\"onload\"}");

        publishPackage("full-20261220000000.zip", "20261220000000", "news.html", "v3");
        post("{\"command\":\"update\",\"params\":{\"value\":\"background\"}}");
        awaitScript("if (window.refreshCurrentPage) {refreshCurrentPage();}");
        assertEquals("v3", FileUtil.readFile(appFile("news.html").getPath()));
        // Neither update may have shown a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateFoundAtStartIsAppliedBeforeTheWebViewOpens() throws Exception {
        // Published before launch, so the check at startup finds the package and applies it before
        // WebViewActivity is reached.
        publishPackage("full-" + NEWER + ".zip", NEWER, "news.html", "<p>news</p>");
        host.launch();
        host.waitFor(WebViewActivity.class);
        assertTrue(appFile("news.html").exists());
        assertEquals(NEWER, app.getAppConfig().getPackageDate());
    }

    @Test
    public void packageLeftFromAnEarlierDownloadIsAppliedAtStart() throws Exception {
        // The published zip is moved to full.zip in the download directory. startApp must apply it
        // and then delete it.
        File earlier = publishPackage("full-" + NEWER + ".zip", NEWER, "news.html", "<p>news</p>");
        File downloaded = new File(app.getOperationFileHelper().getDownloadDir(), "full.zip");
        downloaded.getParentFile().mkdirs();
        assertTrue(earlier.renameTo(downloaded));
        startApp();
        assertTrue(appFile("news.html").exists());
        assertFalse(downloaded.exists());
        assertEquals(NEWER, app.getAppConfig().getPackageDate());
    }

    @Test
    public void periodicSyncCheckAsksTheServerAgain() throws Exception {
        FileUtil.writeInfoValue(infoXml(), "syncCheckMode", "interval");
        // A syncCheckMinutes of -1, together with 61 seconds of idling the main looper, is
        // expected to trigger another version check.
        FileUtil.writeInfoValue(infoXml(), "syncCheckMinutes", "-1");
        startApp();
        // Counted after start, so only checks made later can make the await pass.
        long checks = server.getRequests().stream().filter(r -> "version".equals(r.get("action"))).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await("another version check", () -> server.getRequests().stream().filter(r -> "version".equals(r.get("action"))).count() > checks);
    }
}
