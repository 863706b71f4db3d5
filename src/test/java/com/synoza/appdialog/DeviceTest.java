/*
 * Tests for bridge commands that reach device features: location with a geocoded address, SMS and
 * audio permissions, picking and scaling pictures, and handing browser, video-meeting and
 * phone-number requests to other apps. Each test starts the app with startApp, then sends a
 * command either as JSON through post or by calling a bridge method on the bridge thread. It then
 * checks the JavaScript the page receives, through host.lastScript or awaitScript. Permission
 * prompts are answered by grant, which reads the activity's latest request, so it must come right
 * after the call that asks. Intents sent to other apps collect in host.external, newest last.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Browser;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class DeviceTest extends AppTestBase {

    /** The user grants the permission asked for last; Android hands the answer to the activity. */
    private void grant(String permission) {
        // Fails unless the latest request was for this permission, so a call to grant out of order
        // stops the test here rather than answering the wrong prompt.
        assertEquals(permission, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        // The grant goes into the app's permission state before the answer is delivered, so any
        // permission check the app makes while handling the answer sees it as granted.
        shadowOf(app).grantPermissions(permission);
        // Names and results are packed into the Intent extras that Activity reads when it
        // dispatches a permission result, in matching order.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        // Calling dispatchRequestPermissionsResult by reflection, with the request code of that
        // same request, makes the activity route the answer through its normal path.
        ReflectionHelpers.callInstanceMethod(Activity.class, web, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(web).getLastRequestedPermission().requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        // Runs the work the answer queued, so scripts it sends to the page are recorded before the
        // caller asserts.
        host.step();
    }

    private Bitmap decode(String upload) throws Exception {
        // The name is the one the page was given for an upload, resolved inside the app's upload
        // directory; decodeStream returns null if the file is not a decodable picture.
        try (InputStream in = new FileInputStream(new File(app.getOperationFileHelper().getUploadDirectory(), upload))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private Intent lastExternal() {
        // Throws IndexOutOfBoundsException if no intent has been sent to another app yet.
        return host.external.get(host.external.size() - 1);
    }

    @Test
    public void locationIsAskedForAndGivenToThePageWithItsAddress() throws Exception {
        startApp();
        post("{\"command\":\"getIsAbleToLocate\",\"callback\":\"able\"}");
        // The answer to getIsAbleToLocate is checked only after the permission is granted.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("able(JSON.stringify({\"permission\":\"Y\"}))", host.lastScript());

        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Lodge Road 1");
        // The address line queued here is what the page receives as desc.
        AddressGeocoder.ADDRESSES.add(address);
        post("{\"command\":\"getLocationData\",\"callback\":\"located\"}");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix through the location service as if the GPS provider had reported it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The location value is itself a JSON string built with toString and nested in the outer
        // object, so the page receives it encoded twice.
        awaitScript("located(JSON.stringify(" + new JSONObject().put("location",
                new JSONObject().put("longitude", 13.25).put("latitude", 52.5).put("desc", "Lodge Road 1").toString()) + "))");
    }

    @Test
    public void smsAndRecordingNeedTheirPermissions() throws Exception {
        startApp();
        // Before the permission is granted, sendSMS answers "N".
        assertEquals("N", host.onBridgeThread(() -> bridge().sendSMS("+491701", "Hi")));
        host.onBridgeThread(() -> {
            // isSMSAllowed's return value is not checked here; it is called so that the SEND_SMS
            // request exists for grant to answer.
            bridge().isSMSAllowed("+491701");
            return null;
        });
        grant(Manifest.permission.SEND_SMS);
        assertEquals("Y", host.onBridgeThread(() -> bridge().sendSMS("+491701", "Hi")));
        // The message goes out through the default SmsManager to the given number.
        assertEquals("+491701", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        host.onBridgeThread(() -> {
            bridge().getRecordingPermission("recording");
            return null;
        });
        grant(Manifest.permission.RECORD_AUDIO);
        assertEquals("recording(JSON.stringify({\"permission\":\"Y\"}))", host.lastScript());
    }

    @Test
    public void chosenPicturesAreScaledIntoTheUploadFolder() throws Exception {
        startApp();
        Uri[] pictures = new Uri[3];
        for (int i = 0; i < 3; i++) {
            File picture = new File(folder.getRoot(), "picture" + i + ".png");
            // Each picture is 400 by 200 pixels, so both the scaling and the aspect ratio can be
            // checked.
            ImageViewTest.writePicture(picture, 400, 200);
            pictures[i] = Uri.fromFile(picture);
        }
        // Three pictures are chosen below, but maxFiles caps the result at two, and resizeTo asks
        // for a width of 100.
        post("{\"command\":\"showFileChooser\",\"params\":{\"resizeTo\":\"100\",\"maxFiles\":2},\"callback\":\"chosen\"}");
        ClipData clip = ClipData.newRawUri("", pictures[0]);
        clip.addItem(new ClipData.Item(pictures[1]));
        clip.addItem(new ClipData.Item(pictures[2]));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(web).receiveResult(lastExternal(), Activity.RESULT_OK, chosen);
        // Strips the chosen(JSON.stringify(...)) wrapper to get the object; its files field is
        // itself a JSON string holding the array of stored names.
        JSONArray names = new JSONArray(new JSONObject(host.lastScript().replaceAll("^chosen\\(JSON.stringify\\((.*)\\)\\)$", "$1")).getString("files"));
        assertEquals(2, names.length());
        Bitmap scaled = decode(names.getString(1));
        assertEquals(100, scaled.getWidth());
        // The aspect ratio is kept: 200 × 100 / 400 = 50.
        assertEquals(50, scaled.getHeight());

        post("{\"command\":\"showFileChooser\",\"params\":{},\"callback\":\"chosen\"}");
        // With empty params and a single picture passed through setData instead of ClipData, the
        // stored copy keeps its width of 400.
        shadowOf(web).receiveResult(lastExternal(), Activity.RESULT_OK, new Intent().setData(pictures[0]));
        names = new JSONArray(new JSONObject(host.lastScript().replaceAll("^chosen\\(JSON.stringify\\((.*)\\)\\)$", "$1")).getString("files"));
        assertEquals(400, decode(names.getString(0)).getWidth());
    }

    @Test
    public void browserVideoMeetingAndPhoneNumberGoThroughTheActivity() throws Exception {
        startApp();
        host.onBridgeThread(() -> {
            bridge().launchBrowser("https://example.org/a");
            return null;
        });
        assertEquals(Uri.parse("https://example.org/a"), lastExternal().getData());
        host.onBridgeThread(() -> {
            // The headers JSON ends up as the Browser.EXTRA_HEADERS bundle on the intent.
            bridge().launchBrowser("https://example.org/b", "{\"Authorization\":\"Bearer x\"}");
            return null;
        });
        assertEquals("Bearer x", lastExternal().getBundleExtra(Browser.EXTRA_HEADERS).getString("Authorization"));
        host.onBridgeThread(() -> {
            // The third argument names a callback, which the page gets as a call with no
            // arguments.
            bridge().launchBrowser("https://example.org/c", null, "opened");
            return null;
        });
        awaitScript("opened()");

        post("{\"command\":\"openVideoMeeting\",\"params\":{\"serverURL\":\"meet.example\",\"room\":\"Room 1\",\"userName\":\"Anna\","
                + "\"startAudioOnly\":true,\"token\":\"abc\"}}");
        // In the built URL, the space in the room becomes '+', the token becomes the jwt query
        // parameter, and the quoted display name is percent-encoded as %22 in the fragment.
        assertEquals("vendorconnect://meet.example/Room+1?jwt=abc#userInfo.displayName=%22Anna%22&config.startAudioOnly=true",
                lastExternal().getData().toString());

        // Answers null while there is no line number and no READ_PHONE_NUMBERS permission.
        assertNull(bridge().getPhoneNo(""));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+4930123");
        // Both the line number and the permission are set before the number is expected back.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        assertEquals("+4930123", bridge().getPhoneNo(""));
    }
}
