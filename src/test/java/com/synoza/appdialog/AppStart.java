package com.synoza.appdialog;

import com.synoza.util.FileUtil;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

/**
 * README's start command (mvn -B -q test -Dtest=AppStart): with the sync server stand-in holding
 * the bundled package and the chat stand-in running, starts the app from its launcher, prints what
 * the screen shows as it changes and saves the splash screen and the web view's window as PNG
 * files under target/.
 */
public class AppStart extends AppTestBase {
    private String shown = "";

    @Test
    public void start() throws Exception {
        Process chat = new ProcessBuilder("node", "stubs/chat/server.js", "0", "/chat").redirectErrorStream(true).start();
        String chatStarted = new BufferedReader(new InputStreamReader(chat.getInputStream())).readLine();
        System.out.println(chatStarted);
        FileUtil.writeInfoValue(infoXml(), "socketHost", "http://127.0.0.1:" + chatStarted.split(" ")[3]);
        host.launch();
        host.runUntil(() -> {
            String screen = host.describeScreen();
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("--- screen\n" + screen);
                if (host.current() instanceof SplashScreenActivity) {
                    screenshot("target/screenshot-splash.png");
                }
            }
            return host.current() instanceof WebViewActivity;
        }, 30000);
        screenshot("target/screenshot.png");
        System.out.println("--- screen\n" + host.describeScreen() + "screenshots: target/screenshot-splash.png, target/screenshot.png");
        chat.destroy();
    }

    private void screenshot(String file) {
        try {
            host.screenshot(new File(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
