/*
 * Drives the page-to-app bridge one command at a time through JSON messages posted to
 * WebViewActivity. Each test checks what the app produces: the JavaScript it sends back, files,
 * preferences, dialogs, toasts, intents started outside the app, and vibration. ask sends a
 * command with the callback name cb and reads the last script the host recorded, and answer builds
 * the expected reply, so most checks compare whole strings. Most tests start the app first;
 * appFactsAreAnswered writes info.xml beforehand so the launched app reads it.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.EditText;

import com.synoza.util.AppPreferences;
import com.synoza.util.FileUtil;
import com.synoza.util.LocaleManager;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class BridgeTest extends AppTestBase {
    /** A command of the page with a callback; returns the script the page got back. */
    private String ask(String command, String params) {
        // params is inserted raw, so it must already be JSON text. The reply is read right after
        // the single step that post runs, so only answers given within that step are seen.
        post("{\"command\":\"" + command + "\",\"params\":" + params + ",\"callback\":\"cb\"}");
        return host.lastScript();
    }

    private static String answer(String key, String value) throws Exception {
        // The value is escaped by JSONObject, so answer("value", "blue") gives
        // cb(JSON.stringify({"value":"blue"})).
        return "cb(JSON.stringify(" + new JSONObject().put(key, value) + "))";
    }

    private File syncFile(String name) {
        // This is the folder that moveFile with toPath "sync" writes into and that the sync-folder
        // commands work on.
        return new File(app.getOperationFileHelper().getSyncDir(), name);
    }

    @Test
    public void valuesAreStoredReadAndCleared() throws Exception {
        startApp();
        ask("setValue", "{\"key\":\"color\",\"value\":\"blue\"}");
        assertEquals(answer("value", "blue"), ask("getValue", "{\"key\":\"color\"}"));
        // Storing the string "null" clears the key: reading it back gives an empty value, not
        // "null".
        ask("setValue", "{\"key\":\"color\",\"value\":\"null\"}");
        assertEquals(answer("value", ""), ask("getValue", "{\"key\":\"color\"}"));
        // Query parameters taken from a page URL become readable values, so ref=abc answers "abc"
        // for the key ref.
        app.storeQueryParams("page.html?ref=abc");
        assertEquals(answer("value", "abc"), ask("getValue", "{\"key\":\"ref\"}"));
        // clearAllValues answers cb() with no argument. The next two checks show that it drops
        // stored query values but keeps the lastSync preference.
        assertEquals("cb()", ask("clearAllValues", "{}"));
        assertEquals(answer("value", ""), ask("getValue", "{\"key\":\"ref\"}"));
        assertTrue(AppPreferences.getPreferences(app).contains("lastSync"));
    }

    @Test
    public void filesStayInsideTheirFolders() throws Exception {
        startApp();
        assertEquals(answer("value", FileUtil.readFile(appFile("index.html").getPath())), ask("getHTML", "{\"page\":\"index.html\"}"));
        // A page path that climbs out of the app folder gets an empty object back instead of file
        // content.
        assertEquals("cb(JSON.stringify({}))", ask("getHTML", "{\"page\":\"../shared_prefs/appdialog.xml\"}"));
        Files.writeString(appFile("file_a.txt").toPath(), "a");
        // filesList is a JSON array encoded as a string inside the string value, not a nested
        // array.
        assertEquals(answer("filesList", "[\"file_a.txt\"]"), ask("getFilesList", "{}"));

        // fileExists looks in the sync folder, so doc.txt counts as missing while it sits only in
        // the data folder.
        assertEquals(answer("fileExists", "N"), ask("fileExists", "{\"url\":\"doc.txt\"}"));
        File data = new File(app.getOperationFileHelper().getDataDir(), "doc.txt");
        Files.writeString(data.toPath(), "12345");
        // An empty fromPath refers to the data folder; this moves the 5-byte file into the sync
        // folder.
        ask("moveFile", "{\"fromPath\":\"\",\"fromFileName\":\"doc.txt\",\"toPath\":\"sync\",\"toFileName\":\"doc.txt\"}");
        assertEquals(answer("fileExists", "Y"), ask("fileExists", "{\"url\":\"doc.txt\"}"));
        // The size is a byte count: "12345" is 5 bytes, so "5".
        assertEquals(answer("syncFolderSize", "5"), ask("getSyncFolderSize", "{}"));
        ask("moveFile", "{\"fromPath\":\"../..\",\"fromFileName\":\"x\",\"toPath\":\"sync\",\"toFileName\":\"x\"}");
        // A file name that climbs out of the sync folder must not delete anything, so index.html
        // in the app folder survives.
        ask("deleteSyncFile", "{\"filename\":\"../app/index.html\"}");
        assertTrue(appFile("index.html").exists());
        ask("deleteSyncFile", "{\"filename\":\"doc.txt\"}");
        assertFalse(syncFile("doc.txt").exists());
        Files.writeString(syncFile("other.txt").toPath(), "x");
        // deleteSyncFolder answers cb() and empties the folder, leaving 0 bytes behind, including
        // other.txt.
        assertEquals("cb()", ask("deleteSyncFolder", "{}"));
        assertEquals(answer("syncFolderSize", "0"), ask("getSyncFolderSize", "{}"));
    }

    @Test
    public void syncedFilesComeFromTheServerAndDelegatedOnesGoToAnotherApp() throws Exception {
        startApp();
        // The server serves the file under its app folder, at files/<id>, for action=file
        // requests.
        File served = new File(serverRoot, appId + "/files/doc.pdf");
        served.getParentFile().mkdirs();
        Files.writeString(served.toPath(), "%PDF");
        String url = server.getBaseUrl() + "/app/app.php?action=file&app=" + appId + "&id=doc.pdf";
        post("{\"command\":\"syncFile\",\"params\":{\"url\":\"" + url + "\",\"filename\":\"doc.pdf\"},\"callback\":\"synced\"}");
        awaitScript("synced()");
        assertEquals("%PDF", Files.readString(syncFile("doc.pdf").toPath()));
        // A plain syncFile request carries no otp parameter, while syncFileAuth adds one that must
        // be a valid time-based code for the test key.
        assertNull(server.getRequests().get(server.getRequests().size() - 1).get("otp"));
        post("{\"command\":\"syncFileAuth\",\"params\":{\"url\":\"" + url + "\",\"filename\":\"auth.pdf\"},\"callback\":\"authed\"}");
        awaitScript("authed()");
        String otp = server.getRequests().get(server.getRequests().size() - 1).get("otp");
        assertTrue(new GoogleAuthenticator().authorize("JBSWY3DPEHPK3PXP", Integer.parseInt(otp)));

        post("{\"command\":\"delegateFile\",\"params\":{\"url\":\"sync/doc.pdf\"}}");
        // No installed activity can view the PDF yet, so the app shows a toast instead of starting
        // one.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_app_for_file)));
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registering an activity with a VIEW, DEFAULT and application/pdf filter makes the same
        // delegateFile intent resolvable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        post("{\"command\":\"delegateFile\",\"params\":{\"url\":\"sync/doc.pdf\"}}");
        // host.external records intents the app started outside itself. The content scheme shows
        // the file is handed over through a content URI, not a file path.
        Intent view = host.external.get(host.external.size() - 1);
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        post("{\"command\":\"delegateFile\",\"params\":{\"url\":\"missing.pdf\"}}");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.file_not_found)));
    }

    @Test
    public void appFactsAreAnswered() throws Exception {
        // This is written before startApp so the launched app reads the user from info.xml.
        FileUtil.writeInfoValue(infoXml(), "user", "anna");
        startApp();
        assertEquals(answer("appState", "fresh"), ask("getAppState", "{}"));
        assertEquals(answer("containerVersion", "7.4"), ask("getContainerVersion", "{}"));
        // The last sync date is 14 digits, with nothing else inside the value.
        assertTrue(ask("getLastSyncDate", "{}").matches("cb\\(JSON.stringify\\(\\{\"lastSyncDate\":\"\\d{14}\"\\}\\)\\)"));
        assertEquals("cb(JSON.stringify({}))", ask("getLastNonce", "{}"));
        // The regex strips the cb(JSON.stringify(...)) wrapper so the inner JSON can be parsed for
        // the code.
        String otp = new JSONObject(ask("getOTP", "{}").replaceAll("^cb\\(JSON.stringify\\((.*)\\)\\)$", "$1")).getString("OTP");
        assertTrue(new GoogleAuthenticator().authorize("JBSWY3DPEHPK3PXP", Integer.parseInt(otp)));
        assertEquals(answer("user", "anna"), ask("getUser", "{}"));
        assertEquals(answer("uuid", app.getAppConfig().getUuid()), ask("getUuid", "{}"));
        assertEquals(answer("isAppInstalled", "Y"), ask("isAppInstalled", "{\"packageName\":\"" + app.getPackageName() + "\"}"));
        assertEquals(answer("isAppInstalled", "N"), ask("isAppInstalled", "{\"packageName\":\"org.example.none\"}"));
        // These bridge methods are called directly as Java methods instead of as posted messages.
        assertEquals(appId, bridge().getAppID());
        assertEquals("000000000000", bridge().getProdID());
        assertFalse(bridge().getBuildMode());
        assertTrue(bridge().isActiveRegID());
        assertEquals(answer("isOnline", "Y"), ask("isOnline", "{}"));

        // A package with a newer date on the server makes the update command offer it in a dialog.
        // Answering YES leads to STATE_ZIPREADY, which getAppState reports as "pending".
        publishPackage("full-20261210000000.zip", "20261210000000", "news.html", "n");
        post("{\"command\":\"update\",\"params\":{}}");
        click(awaitDialog(), YES);
        await("the install question", () -> app.getApplicationState() == AppdialogApplication.STATE_ZIPREADY);
        assertEquals(answer("appState", "pending"), ask("getAppState", "{}"));
        // Losing the network overrides the pending state: getAppState reports "offline" and
        // isOnline answers "N".
        offline();
        assertEquals(answer("appState", "offline"), ask("getAppState", "{}"));
        assertEquals(answer("isOnline", "N"), ask("isOnline", "{}"));
    }

    @Test
    public void pageMessagesShowDialogsToastsAndOtherApps() {
        startApp();
        // Each alert type maps to a dialog title, and the string "null" falls back to the title
        // "Message".
        for (String[] type : new String[][] {{"WARN", "Warning"}, {"ERROR", "Error"}, {"SUCCESS", "Success"}, {"null", "Message"}}) {
            post("{\"command\":\"alert\",\"params\":{\"text\":\"Hi\",\"type\":\"" + type[0] + "\"}}");
            assertEquals(type[1], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        }
        post("{\"command\":\"confirm\",\"params\":{\"message\":\"Sure?\",\"title\":\"Question\"},\"callback\":\"agreed\"}");
        // Pressing YES runs the confirm callback with no arguments.
        click(awaitDialog(), YES);
        assertEquals("agreed()", host.lastScript());
        post("{\"command\":\"showToast\",\"params\":{\"text\":\"Saved\"}}");
        assertTrue(ShadowToast.showedToast("Saved"));
        post("{\"command\":\"vibrate\",\"params\":{\"duration\":300}}");
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        post("{\"command\":\"shareText\",\"params\":{\"text\":\"Look\",\"subject\":\"Lodge\"}}");
        // The recorded intent carries the share intent in EXTRA_INTENT, as a chooser does, so text
        // and subject are read from that inner intent.
        Intent share = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Lodge", share.getStringExtra(Intent.EXTRA_SUBJECT));
        post("{\"command\":\"showAppSettings\"}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.external.get(host.external.size() - 1).getAction());
        // Neither an unknown command nor a message without any command may end or replace the web
        // view activity.
        post("{\"command\":\"nothing\"}");
        post("{\"value\":\"no command\"}");
        assertEquals(WebViewActivity.class, host.current().getClass());
    }

    @Test
    public void pagesLoadRunQueuedScriptsAndGoBack() {
        startApp();
        post("{\"command\":\"loadPage\",\"params\":{\"url\":\"a.html\"}}");
        assertEquals("file://" + appFile("a.html"), shadowOf(host.webView()).getLastLoadedUrl());
        // cancelLazyLoad only queues the hide script; the script is run at the next onload, so it
        // is absent before that message and present after it.
        post("{\"command\":\"cancelLazyLoad\"}");
        assertFalse(ScriptRecordingWebView.SCRIPTS.contains("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}"));
        post("{\"command\":\"onload\"}");
        assertTrue(ScriptRecordingWebView.SCRIPTS.contains("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}"));
        post("{\"command\":\"setCurrentPage\",\"params\":{\"page\":\"a.html\"}}");
        assertEquals("a.html", web.getCurrentUrl());

        // Two history entries give the web view somewhere to go back to.
        shadowOf(host.webView()).pushEntryToHistory("file://" + appFile("index.html"));
        shadowOf(host.webView()).pushEntryToHistory("file://" + appFile("a.html"));
        // Back asks the page for its page type through a gotCurrentPageType callback. The answer
        // "detail" makes the web view go back one entry, and "main" finishes the activity.
        web.onBackPressed();
        assertTrue(host.lastScript().contains("gotCurrentPageType"));
        post("{\"callback\":\"gotCurrentPageType\",\"value\":\"detail\"}");
        assertEquals(1, shadowOf(host.webView()).getGoBackInvocations());
        post("{\"callback\":\"gotCurrentPageType\",\"value\":\"main\"}");
        assertTrue(web.isFinishing());
    }

    @Test
    public void closeEndsTheApp() {
        startApp();
        // close ends the activity, leaving the host with no current activity.
        post("{\"command\":\"close\"}");
        assertNull(host.current());
    }

    @Test
    public void languageAndAppIdAreChangedByThePage() throws Exception {
        startApp();
        // setLang stores the language, switches the app's localized strings and rewrites the
        // INTERNAL_LANG constant in internal.js.
        post("{\"command\":\"setLang\",\"params\":{\"lang\":\"de\"}}");
        assertEquals("de", AppPreferences.getPreferences(app).getString("lang", null));
        assertEquals("Warnung", LocaleManager.getLocalizedText(app, R.string.js_title_warn));
        assertTrue(FileUtil.readFile(appFile("internal.js").getPath()).contains("INTERNAL_LANG = \"de\""));

        // config opens a dialog with the current app id filled in. Saving it unchanged only shows
        // a toast; a new id is written into info.xml and triggers a sync that sends it to the
        // server.
        bridge().config();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText appIdField = dialog.findViewById(R.id.demo_setting_appid);
        assertEquals(appId, appIdField.getText().toString());
        dialog.findViewById(R.id.demosaveButton).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.demo_setting_appid_nochanged)));
        bridge().config();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.demo_setting_appid)).setText("otherlodge");
        dialog.findViewById(R.id.demosaveButton).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.demo_setting_appid_changed)));
        assertTrue(FileUtil.readFile(infoXml().getPath()).contains("<app>otherlodge</app>"));
        await("a sync for the new app", () -> server.getRequests().stream().anyMatch(r -> "otherlodge".equals(r.get("app"))));
    }
}
