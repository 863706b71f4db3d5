/*
 * Tests the picture viewer that showImage opens. Pictures found in the app folder are shown at
 * once and can be shared or closed. Other pictures are fetched from the server, with the app's
 * uuid and a one-time code, and offline the app only shows a toast. writePicture also makes the
 * pictures DeviceTest uses. Glide is torn down after each test.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class ImageViewTest extends AppTestBase {
    @After
    public void tearDownGlide() {
        // Glide keeps a process-wide instance; tearing it down stops one test's loads and cache
        // from reaching the next.
        Glide.tearDown();
    }

    /**
     * Writes a solid red PNG of the given size, creating missing parent folders.
     */
    static void writePicture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ImageViewActivity showImage(String name) {
        post("{\"command\":\"showImage\",\"params\":{\"image\":\"" + name + "\"}}");
        return host.waitFor(ImageViewActivity.class);
    }

    @Test
    public void pictureOfTheAppFolderIsShownSharedAndClosed() throws Exception {
        startApp();
        writePicture(appFile("pic.png"), 40, 20);
        ImageViewActivity viewer = showImage("pic.png");
        ImageView picture = viewer.findViewById(R.id.imageView);
        await("the picture", () -> picture.getDrawable() != null);
        // The progress bar is hidden once the picture is on screen.
        assertEquals(View.GONE, viewer.findViewById(R.id.imageProgressBar).getVisibility());

        viewer.findViewById(R.id.action_share).performClick();
        host.step();
        // The outgoing intent is a chooser that carries the real share intent in EXTRA_INTENT.
        Intent share = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // Sharing also writes a copy of the picture into the app folder under this name, and the
        // content URI above refers to it.
        assertTrue(appFile("appdialog - SharedImage.png").exists());
        viewer.findViewById(R.id.action_exit).performClick();
        host.waitFor(WebViewActivity.class);
    }

    @Test
    public void pictureNotInTheAppFolderComesFromTheServerOnlyWhenOnline() throws Exception {
        startApp();
        // The server serves files from serverRoot/<appId>/files.
        writePicture(new File(serverRoot, appId + "/files/remote.png"), 40, 20);
        ImageViewActivity viewer = showImage("remote.png");
        // The share button turning visible is taken as the sign that the fetch finished.
        await("the picture", () -> viewer.findViewById(R.id.action_share).getVisibility() == View.VISIBLE);
        Map<String, String> request = server.getRequests().get(server.getRequests().size() - 1);
        assertEquals("remote.png", request.get("id"));
        assertEquals(app.getAppConfig().getUuid(), request.get("uuid"));
        // The otp parameter must be a valid time-based code for this secret.
        assertTrue(new GoogleAuthenticator().authorize("JBSWY3DPEHPK3PXP", Integer.parseInt(request.get("otp"))));
        viewer.findViewById(R.id.action_exit).performClick();
        host.waitFor(WebViewActivity.class);

        offline();
        post("{\"command\":\"showImage\",\"params\":{\"image\":\"other.png\"}}");
        // The toast text is the app's German message.
        assertTrue(ShadowToast.showedToast("Aktion nur online m\u00f6glich"));
    }
}
