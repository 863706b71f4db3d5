package com.synoza.util;

import android.location.Location;

public interface LocationResultListener {
    /**
     * @param location the last location known before the request, or null
     * @param timeout  how long the finder waits for a fix, in ms
     * @param receive  the location just received
     * @param received when it was received (ms since the epoch)
     */
    void onLocationResult(Location location, long timeout, Location receive, long received);
}
