/*
 * Answers connectivity questions from static methods over a stored application context. Until
 * setContext runs, both checks report false.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read without a Context at the call sites: AudioCacheService
 * hands over the application context when it is created.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    static void setContext(Context context) {
        // Keeping the application context rather than the one passed in avoids holding on to an
        // activity or service.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        // No active network, or no ConnectivityManager, counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isAvailable();
    }

    private static NetworkInfo getActiveNetwork() {
        if (appContext == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
