/*
 * Combines the newest last-known position of all enabled providers with live updates.
 * requestLocation records that position and subscribes to each provider on the main looper. While
 * a listener is set, every update reaches it together with that position. stop, run by the timeout
 * or by a caller, unsubscribes and drops the listener.
 */
package com.synoza.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Asks every enabled location provider for a fix and hands the first one to the listener; gives
 * up after TIMEOUT ms.
 */
public class LocationFinder implements LocationListener {
    public static final long TIMEOUT = 30000;

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by requestLocation; after TIMEOUT ms it ends the request even if no fix came.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };
    private LocationResultListener listener;
    /**
     * Never reset, so a later request compares against the newest position found by any earlier
     * one.
     */
    private Location lastKnown;

    public LocationFinder(Activity activity) {
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation(LocationResultListener resultListener) {
        listener = resultListener;
        try {
            for (String provider : manager.getProviders(true)) {
                Location known = manager.getLastKnownLocation(provider);
                // Keeps the newest fix by time; for example, fixes taken at 1000 and 5000 ms leave
                // the one at 5000.
                if (known != null && (lastKnown == null || known.getTime() > lastKnown.getTime())) {
                    lastKnown = known;
                }
                // Zero minimum time and distance ask the provider for every update.
                manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
            handler.postDelayed(timeoutRunnable, TIMEOUT);
        } catch (SecurityException e) {
            // Without location permission the loop ends here, and no timeout is scheduled.
            Log.w("LocationFinder", "No permission to locate: " + e.getLocalizedMessage());
        }
    }

    public void stop() {
        handler.removeCallbacks(timeoutRunnable);
        manager.removeUpdates(this);
        listener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates that arrive after stop find a null listener and are dropped.
        if (listener != null) {
            // The listener gets both the position known before the request and the new one, so it
            // can compare them.
            listener.onLocationResult(lastKnown, TIMEOUT, location, System.currentTimeMillis());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
