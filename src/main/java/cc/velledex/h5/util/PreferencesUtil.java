/*
 * Static access to the app's private SharedPreferences file "config" through MyApp.getContext, so
 * it works only after MyApp.onCreate. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package cc.velledex.h5.util;

import android.content.Context;
import android.content.SharedPreferences;

import cc.velledex.h5.MyApp;

public class PreferencesUtil {

    private static SharedPreferences prefs() {
        return MyApp.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
