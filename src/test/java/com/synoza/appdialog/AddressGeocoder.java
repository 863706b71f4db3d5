/*
 * Stands in for Geocoder in Robolectric tests that list it as a shadow. It reports a geocoder as
 * present and answers every lookup from the shared ADDRESSES list, whatever the coordinates.
 */
package com.synoza.appdialog;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The device's geocoder: answers every position with the addresses a test gives it. */
@Implements(Geocoder.class)
public class AddressGeocoder {
    /**
     * Static and shared by all tests, so each test must fill it with its own entries.
     */
    public static final List<Address> ADDRESSES = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a copy of at most maxResults entries; for example, three addresses with
        // maxResults 1 give only the first.
        return new ArrayList<>(ADDRESSES.subList(0, Math.min(maxResults, ADDRESSES.size())));
    }
}
