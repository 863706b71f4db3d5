/*
 * Records every script the app evaluates in a web view, in call order, then passes it on to
 * Robolectric's default handling.
 */
package com.synoza.appdialog;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every script the app runs in a web view (Robolectric's WebView runs none). */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
    /**
     * Static, so it outlives any one web view; copy-on-write lets test threads scan it while
     * scripts are being appended.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
