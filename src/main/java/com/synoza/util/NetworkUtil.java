package com.synoza.util;

import android.content.Context;

import com.synoza.appdialog.AppdialogApplication;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** A Wi-Fi connection counts as fast; requests on any other tell the server "line=slow". */
    public static boolean isFastConnection(Context context) {
        return AppdialogApplication.getNetworkType(context) == AppdialogApplication.NETWORK_WIFI;
    }
}
