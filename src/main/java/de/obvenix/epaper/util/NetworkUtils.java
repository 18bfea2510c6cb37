/*
 * Keeps one instance for the current application context and replaces it when a different one
 * arrives. Requests go to the Volley queue owned by the application object.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;

/**
 * One Volley queue for the app (AppController's) and the state of the network.
 */
public class NetworkUtils {

    private static NetworkUtils mInstance;
    private final Context mContext;

    private NetworkUtils(Context context) {
        this.mContext = context.getApplicationContext();
    }

    public static synchronized NetworkUtils getInstance(Context context) {
        // Compares by identity with the caller's application context, so the instance is rebuilt
        // only if that context changes.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new NetworkUtils(context);
        }
        return mInstance;
    }

    /**
     * The stored application context has to be the AppController, whose queue receives the
     * request.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        ((AppController) mContext).getVolleyRequestQueue().add(request);
    }

    // Bilder werden nur mit Netzverbindung geladen
    public boolean isLoadImagesAllowed() {
        return M31Utils.isOnline(mContext);
    }

    public boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only for a connected network of mobile type. Wi-Fi, or no network, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
