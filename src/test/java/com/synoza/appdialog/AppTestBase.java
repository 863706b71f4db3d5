/*
 * Sets up each Robolectric test so the app syncs against a local SyncServer and gives subclasses
 * the moves of the page, the user and the device. Before each test, startServer creates a fresh
 * AppHost and copies the app's bundled package asset into a temporary server folder, under the app
 * id as full-<packageDate>.zip. It then starts a SyncServer on that folder and points the host at
 * it; after the test the server is stopped. The host, app, server, serverRoot and appId fields are
 * filled only by startServer, so every helper depends on it having run. Helpers post bridge
 * messages, step or run the host until a condition holds, press dialog buttons, cut the network
 * and publish new package zips.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.synoza.util.AppConfig;
import com.synoza.util.FileUtil;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import syncserver.SyncServer;

/**
 * Starts each test with the sync server stand-in holding the bundled package and the app pointed
 * at it, and offers what tests do as the page or the user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new folder for every test, removed afterwards, so no server files carry over from one test
     * to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File serverRoot;
    protected SyncServer server;
    protected AppHost host;
    protected AppdialogApplication app;
    protected WebViewActivity web;
    protected String appId;

    @Before
    public void startServer() throws IOException {
        // SCRIPTS is static and outlives a single test, so it is emptied first; otherwise
        // awaitScript and contains checks could match scripts recorded by an earlier test.
        ScriptRecordingWebView.SCRIPTS.clear();
        host = new AppHost();
        app = host.app;
        // The cached config supplies the app id and package date, which together name the zip the
        // server holds, so the app's first sync finds the same package it ships with.
        AppConfig bundled = AppConfig.loadCached(app);
        serverRoot = folder.newFolder("server");
        appId = bundled.getAppId();
        File packages = new File(serverRoot, appId);
        packages.mkdirs();
        try (InputStream in = app.getAssets().open("app")) {
            Files.copy(in, new File(packages, "full-" + bundled.getPackageDate() + ".zip").toPath());
        }
        // Port 0 lets the server pick any free port. useServer comes after start so the host is
        // given a running server.
        server = new SyncServer(serverRoot, 0);
        server.start();
        host.useServer(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app and waits until its page has loaded (the page's onload reached the bridge). */
    protected void startApp() {
        // startApp waits for WebViewActivity to exist and then posts the onload message itself, as
        // the page would once it has loaded.
        host.launch();
        web = host.waitFor(WebViewActivity.class);
        post("{\"command\":\"onload\"}");
    }

    /** What the page does: posts a JSON message to the bridge. */
    protected void post(String json) {
        // Each post is followed by exactly one host step, so only the message's immediate effects
        // are in place when the caller asserts; slower effects need await.
        host.find(WebViewActivity.class).postMessage(json);
        host.step();
    }

    protected void await(String what, BooleanSupplier condition) {
        // runUntil returns false once 20000 ms pass without the condition holding, and the
        // assertion message then names what was being waited for.
        assertTrue("timed out waiting for " + what, host.runUntil(condition, 20000));
    }

    protected void awaitScript(String script) {
        // The script must match exactly, as a whole recorded string, not as a substring.
        await("script " + script, () -> ScriptRecordingWebView.SCRIPTS.contains(script));
    }

    protected void awaitToast(int text) {
        // The resource id is turned into text through the app, so the expected toast text is in
        // whatever language the app is using.
        String expected = app.getString(text);
        await("toast " + expected, () -> ShadowToast.showedToast(expected));
    }

    protected Dialog awaitDialog() {
        // The latest dialog must both exist and still be showing, so a dialog that was already
        // dismissed does not count.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected void click(Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        host.step();
    }

    protected WebViewJavaScriptInterface bridge() {
        // The page's bridge is the JavaScript interface that the web view registers under the name
        // appdialog.
        return (WebViewJavaScriptInterface) shadowOf(host.webView()).getJavascriptInterface("appdialog");
    }

    protected NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The device loses its network. */
    protected void offline() {
        // With no active network info, the app sees the device as having no network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected File appFile(String name) {
        return new File(app.getOperationFileHelper().getAppDir(), name);
    }

    protected File infoXml() {
        return appFile("info.xml");
    }

    /**
     * Publishes a package on the stand-in: the installed config with the given date, and files as
     * name, content pairs.
     */
    protected File publishPackage(String fileName, String date, String... files) throws IOException {
        // The installed info.xml is reused with only its date replaced; the pattern allows any run
        // of digits, including none, between the date tags.
        String info = FileUtil.readFile(infoXml().getPath()).replaceAll("<date>\\d*</date>", "<date>" + date + "</date>");
        File zip = new File(new File(serverRoot, appId), fileName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // info.xml is written as the first entry. The files that follow must come in name,
            // content pairs; an odd count fails at files[i + 1].
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write(info.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /**
     * Button ids for click: YES is the positive button and NO the negative one.
     */
    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
