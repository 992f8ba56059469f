/*
 * Checks connectivity through the ConnectivityManager of the application context, so it needs no
 * activity.
 */
package com.jalmerio.free.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalmerio.free.logic.JalmeRioApplication;

public class Utils {
    /** Whether the device has a connected network now. */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) JalmeRioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline, and so does one that is not yet connected.
        return info != null && info.isConnected();
    }
}
