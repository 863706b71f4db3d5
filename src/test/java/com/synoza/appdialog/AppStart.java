package com.synoza.appdialog;

import com.synoza.util.AppConfig;
import com.synoza.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import syncserver.SyncServer;

/**
 * README's start command (mvn -B -q test -Dtest=AppStart): starts the sync server stand-in with
 * the bundled package and the chat stand-in, starts the app from its launcher, prints what the screen shows as it
 * changes and saves the splash screen and the web view's window as PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private String shown = "";

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        AppConfig bundled = AppConfig.loadCached(host.app);
        File root = Files.createTempDirectory("syncserver").toFile();
        File packages = new File(root, bundled.getAppId());
        packages.mkdirs();
        try (InputStream in = host.app.getAssets().open("app")) {
            Files.copy(in, new File(packages, "full-" + bundled.getPackageDate() + ".zip").toPath());
        }
        SyncServer server = new SyncServer(root, 0);
        server.start();
        host.useServer(server);
        Process chat = new ProcessBuilder("node", "stubs/chat/server.js", "0", "/chat").redirectErrorStream(true).start();
        String chatStarted = new java.io.BufferedReader(new java.io.InputStreamReader(chat.getInputStream())).readLine();
        System.out.println(chatStarted);
        FileUtil.writeInfoValue(new File(host.app.getOperationFileHelper().getAppDir(), "info.xml"), "socketHost",
                "http://127.0.0.1:" + chatStarted.split(" ")[3]);
        host.launch();
        host.runUntil(() -> {
            String screen = host.describeScreen();
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("--- screen\n" + screen);
                if (host.current() instanceof SplashScreenActivity) {
                    screenshot(host, "target/screenshot-splash.png");
                }
            }
            return host.current() instanceof WebViewActivity;
        }, 30000);
        screenshot(host, "target/screenshot.png");
        System.out.println("--- screen\n" + host.describeScreen() + "screenshots: target/screenshot-splash.png, target/screenshot.png");
        server.stop();
        chat.destroy();
    }

    private static void screenshot(AppHost host, String file) {
        try {
            host.screenshot(new File(file));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
