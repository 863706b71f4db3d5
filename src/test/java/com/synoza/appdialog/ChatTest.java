/*
 * Checks the page's WebSocket link to a chat server run as a separate Node process. Before each
 * test, that server is started on a free port, the port is read from its first output line, and
 * its address is written as socketHost into info.xml before the app starts. The process is killed
 * after the test. chatServer calls the server's HTTP endpoints, using GET when body is null and
 * POST otherwise. connected counts the clients flagged as connected, and awaitConnected polls that
 * count.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;

import com.synoza.util.FileUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ChatTest extends AppTestBase {
    private Process chat;
    private int chatPort;

    @Before
    public void startChatServer() throws IOException {
        // The arguments are port 0 and the path /chat. Error output is merged into standard
        // output, so readLine returns whichever line the process prints first.
        chat = new ProcessBuilder("node", "stubs/chat/server.js", "0", "/chat").redirectErrorStream(true).start();
        String started = new BufferedReader(new InputStreamReader(chat.getInputStream())).readLine();
        // The port is the fourth space-separated word of that first line: a line whose fourth word
        // is 43121 gives port 43121.
        chatPort = Integer.parseInt(started.split(" ")[3]);
        // JUnit runs the base class's @Before first, so the app host exists here, and this runs
        // before the test calls startApp.
        FileUtil.writeInfoValue(infoXml(), "socketHost", "http://127.0.0.1:" + chatPort);
    }

    @After
    public void stopChatServer() {
        chat.destroy();
    }

    private String chatServer(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + chatPort + path).openConnection();
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // I/O failures become assertion errors, so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }

    private long connected() throws Exception {
        JSONArray clients = new JSONArray(chatServer("/clients", null));
        long count = 0;
        for (int i = 0; i < clients.length(); i++) {
            // Only clients whose connected flag is true are counted; listed but disconnected
            // clients add 0.
            count += clients.getJSONObject(i).getBoolean("connected") ? 1 : 0;
        }
        return count;
    }

    private void awaitConnected(long count) {
        await(count + " connected", () -> {
            try {
                return connected() == count;
            } catch (Exception e) {
                // Any failure while asking the server counts as "not yet", so polling goes on
                // until the await times out.
                return false;
            }
        });
    }

    @Test
    public void pageConnectsGetsMessagesAndTheConnectionFollowsTheApp() throws Exception {
        startApp();
        post("{\"command\":\"connectWebSocket\",\"params\":{\"domain\":\"lodge1\"}}");
        awaitConnected(1);
        JSONArray clients = new JSONArray(chatServer("/clients", null));
        assertEquals("lodge1", clients.getJSONObject(0).getString("domain"));
        assertEquals(app.getAppConfig().getUuid(), clients.getJSONObject(0).getString("uuid"));
        // A second connect to the same domain must not add a client. The host runs 300 ms with a
        // condition that is never true, giving a duplicate connection time to appear before the
        // count is checked.
        post("{\"command\":\"connectWebSocket\",\"params\":{\"domain\":\"lodge1\"}}");
        host.runUntil(() -> false, 300);
        assertEquals(1, new JSONArray(chatServer("/clients", null)).length());

        // With one client in lodge1, the server answers "1". The message then reaches the page
        // wrapped in a webSocketEvent call.
        assertEquals("1", chatServer("/send?domain=lodge1", "{\"text\":\"hello\"}"));
        awaitScript("if (window.webSocketEvent) {webSocketEvent({\"text\":\"hello\"})}");

        // Leaving the app drops the connection and coming back opens it again.
        host.leave();
        awaitConnected(0);
        host.comeBack();
        awaitConnected(1);
    }
}
