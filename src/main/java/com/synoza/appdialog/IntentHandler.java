/*
 * A pass-through activity that records data from an incoming link or NFC tag and then starts
 * SplashScreenActivity. For VIEW or NDEF intents whose host is "client.example", the first path
 * segment becomes the app's pending URL. Each query parameter is saved in preferences as
 * "cli_<name>". For an NDEF intent, the tag id is also saved in hex under "cli_nfc". The activity
 * finishes after launching the splash screen.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.synoza.util.AppPreferences;

import java.util.List;
import java.util.Set;

public class IntentHandler extends Activity {

    /**
     * Writes each byte as two lowercase hex digits after "0x"; for example, {0x04, (byte)0xA1}
     * gives "0x04a1". The mask after the shift keeps the high nibble of negative bytes. Returns
     * null for a null or empty id.
     */
    private String toHex(byte[] id) {
        StringBuilder sb = new StringBuilder("0x");

        if (id != null && id.length > 0) {
            char[] chars = new char[2];

            for (int i=0; i<id.length; i++) {
                chars[0] = Character.forDigit((id[i] >>> 4) & 0x0F, 16);
                chars[1] = Character.forDigit(id[i] & 0x0F, 16);
                System.out.println(chars);
                sb.append(chars);
            }

            return sb.toString();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = AppPreferences.getPreferences(this);

        AppdialogApplication app = (AppdialogApplication) this.getApplication();
        Intent currentIntent = this.getIntent();
        String action = currentIntent.getAction();

        if (Intent.ACTION_VIEW.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Uri data = this.getIntent().getData();
            if (data != null && "client.example".equals(data.getHost())) {
                List<String> params = data.getPathSegments();
                // getPathSegments is empty for a URI with no path, in which case no pending URL is
                // set.
                if (!params.isEmpty() && params.get(0) != null) {
                    String landingPage = params.get(0);
                    if (app != null && landingPage != null && !landingPage.equals(""))
                        app.setPendingUrl(landingPage);
                }

                // Each parameter overwrites its "cli_" key. For example, "?a=1&b=2" stores
                // cli_a="1" and cli_b="2". For repeated names, getQueryParameter returns the first
                // value.
                Set<String> names = data.getQueryParameterNames();
                for (String name: names) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cli_"+name, data.getQueryParameter(name));
                    editor.apply();
                }
            }

        }

        // An NDEF intent reaches both this block and the one above, so one tag can store both its
        // URI data and its id.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(this.getIntent().getAction())) {
            // get the tag object out of the intent
            Tag tag = this.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                SharedPreferences.Editor editor = prefs.edit();

                String uid = toHex(tag.getId());

                // A tag with an empty id yields null, and putString with null removes any earlier
                // "cli_nfc" value.
                editor.putString("cli_nfc", uid);
                editor.apply();
            }
        }

        if (action != null) {
            // The URI is not passed on. Its content reaches the app only through setPendingUrl and
            // the "cli_" preferences stored above.
            if (action.equals(Intent.ACTION_VIEW)) {
                Intent mainIntent = new Intent(this, SplashScreenActivity.class);

                mainIntent.setAction(action);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Présentation écran de démarrage
                startActivity(mainIntent);
                finish();
                return;
            }
        }

        // Every other case, including NDEF and a null action, sends a launcher-style intent that
        // carries the original data and type.
        Intent mainIntent = new Intent(this, SplashScreenActivity.class);
        mainIntent.setDataAndType(currentIntent.getData(), currentIntent.getType());
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivityIfNeeded launches only when a new activity is needed for the intent. The
        // activity finishes either way.
        this.startActivityIfNeeded(mainIntent, 0);
        this.finish();
    }
}
