/*
 * Tests how the app is entered and reset: links opened through IntentHandler, NFC tags, reset with
 * its confirmation dialog, the review request and the purchase flow. Values from a link or a tag
 * land in the app's preferences under keys prefixed cli_, which values reads. A link on the client
 * host loads the local page named by its path and stores each query parameter. A link on another
 * host loads index.html and stores nothing.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.synoza.util.AppPreferences;
import com.synoza.util.FileUtil;

import org.junit.Test;

import java.nio.file.Files;

public class EntryTest extends AppTestBase {
    private SharedPreferences values() {
        return AppPreferences.getPreferences(app);
    }

    @Test
    public void linkToTheClientHostOpensItsPageWithItsValues() {
        // The path selects offers.html in the app folder, and a=1&b=2 are expected as cli_a and
        // cli_b.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://client.example/offers.html?a=1&b=2")).setClass(app, IntentHandler.class));
        host.waitFor(WebViewActivity.class);
        assertEquals("file://" + appFile("offers.html"), shadowOf(host.webView()).getLastLoadedUrl());
        assertEquals("1", values().getString("cli_a", null));
        assertEquals("2", values().getString("cli_b", null));
    }

    @Test
    public void linkToAnotherHostStoresNothingAndATagKeepsItsId() {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/offers.html?a=1")).setClass(app, IntentHandler.class));
        host.waitFor(WebViewActivity.class);
        assertEquals("file://" + appFile("index.html"), shadowOf(host.webView()).getLastLoadedUrl());
        assertFalse(values().contains("cli_a"));

        // The mock tag has a three-byte id and no technologies.
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA2, 0x1F}, new int[0], new Bundle[0], 0);
        host.start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag)
                .setClass(app, IntentHandler.class));
        host.step();
        // The tag id is expected as lowercase hex with a 0x prefix under cli_nfc.
        assertEquals("0x04a21f", values().getString("cli_nfc", null));
    }

    @Test
    public void resetClearsTheAppsDataAndStartsItAfresh() throws Exception {
        startApp();
        Files.writeString(appFile("file_saved.txt").toPath(), "x");
        post("{\"command\":\"setValue\",\"params\":{\"key\":\"k\",\"value\":\"v\"}}");
        post("{\"command\":\"reset\"}");
        // Answering NO leaves the app's files in place.
        click(awaitDialog(), NO);
        assertTrue(appFile("file_saved.txt").exists());

        post("{\"command\":\"reset\"}");
        click(awaitDialog(), YES);
        // After YES, the page is told to show loading and to call postReset if it defines one.
        awaitScript("if (window.showLoading) {showLoading();} if (typeof window.postReset == 'function') {window.postReset();}");
        WebViewActivity before = web;
        // The old activity is captured so the wait ends only when a new WebViewActivity instance
        // is current.
        await("the app started afresh", () -> host.current() instanceof WebViewActivity && host.current() != before);
        assertFalse(appFile("file_saved.txt").exists());
        assertFalse(values().contains("cli_k"));
        assertTrue(appFile("index.html").exists());
        // After the reset, saved files and cli_ values are gone, index.html is back, and the info
        // XML no longer contains baseHost.
        assertFalse(FileUtil.readFile(infoXml().getPath()).contains("baseHost"));
    }

    @Test
    public void reviewRequestEndsWithoutThePlayStoreAndTheAppCarriesOn() {
        startApp();
        post("{\"command\":\"requestReview\"}");
        // The condition is always false, so this simply runs the host for 500 ms; the web activity
        // must still be in front.
        host.runUntil(() -> false, 500);
        assertEquals(web, host.current());
    }

    @Test
    public void purchaseAsksBillingWhichIsUnavailableHereSoNothingIsBought() throws Exception {
        startApp();
        host.onBridgeThread(() -> {
            bridge().launchPurchase("premium");
            return null;
        });
        Intent purchase = host.started.get(host.started.size() - 1);
        // The latest started intent carries the method name and the sku.
        assertEquals("launchPurchase", purchase.getStringExtra("method"));
        assertEquals("premium", purchase.getStringExtra("sku"));
        await("the purchase screen closed", () -> host.current() == web);
    }
}
