/*
 * Reports whether the device has a connected active network. It reaches the running application's
 * Context through reflection and asks its ConnectivityManager. Each step that yields nothing (no
 * application, no service, no active network) makes the answer false instead of throwing.
 */
package com.evretec.splashing.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, as Android's ConnectivityManager reports it. */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * False both when offline and when connectivity cannot be found out, so callers cannot tell
     * these two cases apart.
     */
    public static boolean isConnected() {
        Context context = currentApplication();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // The callers pass no Context, so the running application is asked for.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
