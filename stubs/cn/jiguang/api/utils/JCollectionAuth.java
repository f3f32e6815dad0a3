// Stand-in for the JPush push SDK (cn.jiguang / cn.jpush), written for this project because no
// reachable registry serves it. Only the members the app calls; see stubs/ in README.md.
package cn.jiguang.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class JCollectionAuth {
    /** Where the stand-in keeps its state, for JPushInterface too. */
    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
    }

    /** Whether the user allowed the SDK to collect data; JPushInterface.init registers only then. */
    public static void setAuth(Context context, boolean auth) {
        prefs(context).edit().putBoolean("auth", auth).apply();
    }

    public static boolean isAuth(Context context) {
        return prefs(context).getBoolean("auth", false);
    }

    /** The stand-in keeps no process alive, so there is nothing to terminate. */
    public static void enableAppTerminate(Context context, boolean enable) {
    }
}
