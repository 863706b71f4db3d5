/*
 * Launches the app and waits for the web view activity, then checks that the bundled app was
 * unpacked. index.html must be loaded from the app folder, and internal.js must define
 * INTERNAL_UUID as a fixed UUID and INTERNAL_LANG as the default locale's language.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.synoza.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherUnpacksTheBundledAppAndShowsItsStartPage() {
        AppHost host = new AppHost();
        host.launch();
        host.waitFor(WebViewActivity.class);

        File appDir = host.app.getOperationFileHelper().getAppDir();
        assertEquals("file://" + appDir + "/index.html", shadowOf(host.webView()).getLastLoadedUrl());
        String internalJs = FileUtil.readFile(appDir + "/internal.js");
        assertTrue(internalJs, internalJs.contains("var INTERNAL_UUID = \"0f8fad5b-d9cb-469f-a165-70867728950e\"\n"));
        assertTrue(internalJs, internalJs.contains("var INTERNAL_LANG = \"" + Locale.getDefault().getLanguage() + "\"\n"));
    }
}
