package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for GeckoView's ThreadUtils (GeckoView is not served): the one helper the app calls,
 * running a Runnable on the UI thread.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
