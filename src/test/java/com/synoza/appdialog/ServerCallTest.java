/*
 * Exercises the page's server-call commands end to end. Each test starts the app, posts a JSON
 * command as the page would, and checks what resulted: the request the server received, the
 * scripts the web view ran, and any dialogs, toasts or files. command() builds each message.
 * call() posts it and blocks until a new hide-loading script appears in the recorded script list,
 * which is how the tests know an answer was fully handled. The server's recorded requests, issued
 * nonces, uploads and reports are read to check what the app sent.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.synoza.util.AppPreferences;
import com.synoza.util.FileUtil;
import com.synoza.util.NetworkUtil;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class ServerCallTest extends AppTestBase {
    /**
     * call() treats each new occurrence of this exact script in the recorded list as the end of
     * one handled answer.
     */
    private static final String HIDE_LOADING = "if (window.hideLoading) {hideLoading();}";
    private static final List<String> SCRIPTS = ScriptRecordingWebView.SCRIPTS;

    /**
     * Builds the message the page posts. The call's own parameters are JSON-quoted into one string
     * under params.params, and extra is spliced in raw after it, so extra must start with a comma,
     * e.g. ",\"url\":\"x\"" gives ...\"params\":\"{...}\",\"url\":\"x\"}. The callback is done and
     * the callbackError is target.
     */
    private static String command(String command, String params, String extra, boolean silent) {
        return "{\"command\":\"" + command + "\",\"params\":{\"params\":" + JSONObject.quote(params) + extra
                + "},\"callback\":\"done\",\"callbackError\":\"target\",\"silent\":" + silent + "}";
    }

    /** A server call as the page makes it, waiting until its answer was handled. */
    private void call(String command, String params, String extra, boolean silent) {
        // Counted before posting, so an answer handled earlier is not mistaken for this one; the
        // wait ends only when the count grows beyond this value.
        long handled = SCRIPTS.stream().filter(HIDE_LOADING::equals).count();
        post(command(command, params, extra, silent));
        await("the answer", () -> SCRIPTS.stream().filter(HIDE_LOADING::equals).count() > handled);
    }

    /**
     * Shorthand for a plain, non-silent callServer with no extra fields.
     */
    private void call(String params) {
        call("callServer", params, "", false);
    }

    /**
     * The newest request the server recorded; get(size - 1) throws if no request has arrived yet.
     */
    private Map<String, String> lastRequest() {
        List<Map<String, String>> requests = server.getRequests();
        return requests.get(requests.size() - 1);
    }

    @Test
    public void callSendsTheAppsFieldsAndLoadsTheAnsweredPage() throws Exception {
        // Written before startApp so that the lazyLoad value is part of the loaded settings and
        // comes back in the request as lazy_load.
        FileUtil.writeInfoValue(infoXml(), "lazyLoad", "all");
        startApp();
        post(command("callServer", "{\"action\":\"page\",\"url\":\"next.html?a=1&flag&b=x%20y\"}", "", false));
        // A page answer is awaited through the loaded URL rather than through call(); the expected
        // URL is the bare file path, without the query string.
        await("the answered page", () -> ("file://" + appFile("next.html")).equals(shadowOf(host.webView()).getLastLoadedUrl()));
        post("{\"command\":\"onload\"}");
        Map<String, String> request = lastRequest();
        assertEquals("servercall", request.get("action"));
        assertEquals(appId, request.get("app"));
        assertEquals(app.getAppConfig().getUuid(), request.get("uuid"));
        // The otp field must be a code the same authenticator library accepts for the test's
        // shared secret.
        assertTrue(new GoogleAuthenticator().authorize("JBSWY3DPEHPK3PXP", Integer.parseInt(request.get("otp"))));
        assertEquals("all", request.get("lazy_load"));
        // The line field is expected to be slow only when the connection is not fast, and absent
        // otherwise.
        assertEquals(NetworkUtil.isFastConnection(app) ? null : "slow", request.get("line"));
        // The b=x%20y query parameter of the answered URL is expected to be stored URL-decoded
        // under cli_b.
        assertEquals("x y", AppPreferences.getPreferences(app).getString("cli_b", null));
        // Expected script: the callback named done, called with the callbackError value as its
        // argument.
        assertTrue(SCRIPTS.contains("done('target')"));

        call("{\"action\":\"script\",\"script\":\"ran()\"}");
        // A later call must carry one of the nonces the server issued with an earlier answer.
        assertTrue(server.getIssuedNonces().contains(lastRequest().get("nonce")));
    }

    @Test
    public void answersRunScriptsShowMessagesAndSaveFiles() throws Exception {
        startApp();
        // The answer body and the cookieMessage value are each expected to run as separate
        // scripts.
        call("{\"action\":\"script\",\"script\":\"// body\\nfromBody()\",\"cookieMessage\":\"fromMessage()\"}");
        assertTrue(SCRIPTS.contains("// body\nfromBody()"));
        assertTrue(SCRIPTS.contains("fromMessage()"));
        // A redirect's location text is expected to show up as the message of an alert dialog.
        call("{\"action\":\"redirect\",\"location\":\"Saved.\"}");
        assertEquals("Saved.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        call("{\"action\":\"file\",\"name\":\"file_note.txt\",\"content\":\"note\"}");
        assertEquals("note", FileUtil.readFile(appFile("file_note.txt").getPath()));
        // A zip answer is expected to be unpacked into the app folder, keeping its img/ subfolder.
        call("{\"action\":\"zip\",\"name\":\"bundle.zip\",\"files\":{\"img/a.txt\":\"A\"}}");
        assertEquals("A", FileUtil.readFile(appFile("img/a.txt").getPath()));

        // A file name containing ../ must not be written above the data directory; the refusal
        // shows the generic error toast.
        call("{\"action\":\"file\",\"name\":\"../evil.txt\",\"content\":\"x\"}");
        assertFalse(new File(app.getOperationFileHelper().getDataDir(), "evil.txt").exists());
        awaitToast(R.string.versioncheck_error);
    }

    @Test
    public void updateAnswerStartsTheDownload() throws Exception {
        startApp();
        publishPackage("full-20261210000000.zip", "20261210000000", "news.html", "n");
        // The update action asks first; clicking the dialog's positive button leads on to the
        // download and the install.
        post(command("callServer", "{\"action\":\"update\"}", "", false));
        awaitDialog().findViewById(R.id.positiveButton).performClick();
        awaitToast(R.string.install_finish);
        assertTrue(appFile("news.html").exists());
    }

    @Test
    public void queuedCallWaitsForThePendingOneWhileADirectCallIsRefused() {
        startApp();
        // The three commands are posted back to back with no wait, so the second and third arrive
        // while the first is still pending.
        web.postMessage(command("callServer", "{\"action\":\"script\",\"script\":\"first()\"}", "", false));
        web.postMessage(command("callServerQueued", "{\"action\":\"script\",\"script\":\"second()\"}", "", false));
        web.postMessage(command("callServer", "{\"action\":\"script\",\"script\":\"third()\"}", "", false));
        // The direct third call is refused at once with this toast, while the queued second one
        // waits its turn.
        assertTrue(ShadowToast.showedToast("Another request is still pending. Please wait until finished."));
        awaitScript("second()");
        assertTrue(SCRIPTS.indexOf("first()") < SCRIPTS.indexOf("second()"));
        // third() never runs, because its call was refused rather than queued.
        assertFalse(SCRIPTS.contains("third()"));

        // Offline, a call must send no request at all. runUntil with a condition that is never
        // true simply lets the app run until its time limit.
        offline();
        int requests = server.getRequests().size();
        post(command("callServer", "{\"action\":\"script\",\"script\":\"offline()\"}", "", false));
        host.runUntil(() -> false, 300);
        assertEquals(requests, server.getRequests().size());
    }

    @Test
    public void externalCallSendsNoCredentialsAndMultipartSendsTheUploadFile() throws Exception {
        startApp();
        // A plain call is made first, so nonces exist and their absence below comes from the
        // external call itself.
        call("{\"action\":\"script\",\"script\":\"first()\"}");
        // callServerExternal takes its target from the extra url field; its recorded request must
        // lack both nonce and otp.
        call("callServerExternal", "{\"action\":\"script\",\"script\":\"external()\"}", ",\"url\":\"https://elsewhere.example/api\"", false);
        assertTrue(SCRIPTS.contains("external()"));
        assertNull(lastRequest().get("nonce"));
        assertNull(lastRequest().get("otp"));

        // The file to upload must be in the app's upload directory; the multipart call names it by
        // file name only.
        File photo = new File(app.getOperationFileHelper().getUploadDirectory(), "photo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4, 5});
        call("callServerMultipart", "{\"action\":\"upload\"}", ",\"files\":[\"photo.jpg\"]", false);
        // The answer script reports the uploaded name and its byte count, 5 for the five bytes
        // written above.
        assertTrue(SCRIPTS.contains("uploaded('photo.jpg', 5)"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, server.getUploads().get("photo.jpg"));
        // Multipart calls still carry the app id as a form field.
        assertEquals(appId, lastRequest().get("app"));
    }

    @Test
    public void failedCallsRunTheErrorScriptAndAreReported() {
        startApp();
        // An action the server does not know gives an error answer, shown as the generic error
        // toast.
        call("{\"action\":\"unknown\"}");
        awaitToast(R.string.versioncheck_error);

        int toasts = ShadowToast.shownToastCount();
        // An upload sent as a plain call has no file part, so it fails. Because it is silent, its
        // cookieScript must still run and a report must be sent, but no toast may be added.
        call("callServer", "{\"action\":\"upload\",\"cookieScript\":\"onError()\"}", "", true);
        assertTrue(SCRIPTS.contains("onError()"));
        await("the report", () -> server.getReports().stream().anyMatch(r -> r.startsWith("XML error")));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A crashlog command is expected to be forwarded as a report reading "JS failure:" plus a
        // newline and the message.
        post("{\"command\":\"crashlog\",\"params\":{\"type\":\"JS\",\"message\":\"boom\"}}");
        await("the crash log", () -> server.getReports().contains("JS failure:\nboom"));
    }
}
