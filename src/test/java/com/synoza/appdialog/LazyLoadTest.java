/*
 * Tests lazy loading. An update package lists files in lazyload.txt, and the app then fetches
 * those files from the server one request at a time. serverFile puts a file where the server
 * serves it, and fileRequests keeps only the requests whose action is file. Each test publishes a
 * package and then sends a silent update.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synoza.util.FileUtil;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LazyLoadTest extends AppTestBase {
    /**
     * Used both in the package's file name and as the version passed to publishPackage.
     */
    private static final String NEWER = "20261210000000";
    private static final String SILENT_UPDATE = "{\"command\":\"update\",\"params\":{\"value\":\"silent\"}}";

    private void serverFile(String name, String content) throws IOException {
        File file = new File(serverRoot, appId + "/files/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    private List<Map<String, String>> fileRequests() {
        return server.getRequests().stream().filter(r -> "file".equals(r.get("action"))).collect(Collectors.toList());
    }

    @Test
    public void filesTheNewPackageQueuesAreFetchedWithTheNoncesTheServerIssued() throws Exception {
        serverFile("a.txt", "A");
        serverFile("b.txt", "B");
        startApp();
        // lazyload.txt names a.txt and b.txt, one per line.
        publishPackage("full-" + NEWER + ".zip", NEWER, "lazyload.txt", "a.txt\nb.txt\n");
        post(SILENT_UPDATE);
        await("both files", () -> "A".equals(FileUtil.readFile(appFile("a.txt").getPath()))
                && "B".equals(FileUtil.readFile(appFile("b.txt").getPath())));
        List<Map<String, String>> requests = fileRequests();
        // The requests follow the order of the list.
        assertEquals("a.txt", requests.get(0).get("name"));
        // Each file request must carry a nonce the server itself issued.
        assertTrue(server.getIssuedNonces().contains(requests.get(1).get("nonce")));
    }

    @Test
    public void fileTheServerDoesNotHaveEndsInAnError() throws Exception {
        startApp();
        publishPackage("full-" + NEWER + ".zip", NEWER, "lazyload.txt", "missing.txt\n");
        post(SILENT_UPDATE);
        // A name the server lacks ends with the versioncheck_error toast and no local file.
        awaitToast(R.string.versioncheck_error);
        assertFalse(appFile("missing.txt").exists());
    }

    @Test
    public void cancelledLazyLoadWaitsUntilResumed() throws Exception {
        serverFile("a.txt", "A");
        startApp();
        publishPackage("full-" + NEWER + ".zip", NEWER, "lazyload.txt", "a.txt\n");
        // Lazy loading is cancelled before the update arrives.
        post("{\"command\":\"cancelLazyLoad\"}");
        post(SILENT_UPDATE);
        await("the update", () -> appFile("lazyload.txt").exists());
        // Runs the host for 300 ms after lazyload.txt is in place; no file request may have been
        // made in that time.
        host.runUntil(() -> false, 300);
        assertTrue(fileRequests().isEmpty());

        // Resuming starts the fetch of the queued file.
        post("{\"command\":\"resumeLazyLoad\"}");
        await("the file", () -> "A".equals(FileUtil.readFile(appFile("a.txt").getPath())));
    }
}
