package com.fenvenix.lbrfcse.app035;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers questions about the active network without a Context of the caller's. The application
 * Context is set by init, which AudioCacheService.onCreate calls. Before that, isConnected answers
 * true (the downloader reports a real outage itself) and the type checks answer false.
 */
public final class NetworkState {

    /** The application Context; also used by AudioCacheMap for the cache directory. */
    static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Whether any network is connected. */
    public static boolean isConnected() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** Whether the active network is a connected Wi-Fi network. */
    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    /** Whether the active network is a connected mobile network. */
    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo getActiveNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
