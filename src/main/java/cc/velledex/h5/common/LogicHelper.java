/*
 * Reports whether the active network is connected, through MyApp's context; a missing
 * ConnectivityManager or no active network gives false.
 */
package cc.velledex.h5.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cc.velledex.h5.MyApp;

public class LogicHelper {

    public static boolean isConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MyApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
