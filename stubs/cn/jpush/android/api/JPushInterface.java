// Stand-in for the JPush push SDK, written for this project because no reachable registry serves
// it: a push service is not rebuilt. It registers the device with an id made once per install and
// hands that id to the app's receiver, as the SDK does. Only the members the app calls; see stubs/
// in README.md.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.data.JPushCollectControl;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.UUID;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static boolean sDebug;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    // Smart push, geofences, link merging and data collection are services of the real SDK's
    // servers; the stand-in has none of them, so these settings change nothing.
    public static void setSmartPushEnable(Context context, boolean enable) {
    }

    public static void setGeofenceEnable(Context context, boolean enable) {
    }

    public static void setLinkMergeEnable(Context context, boolean enable) {
    }

    public static void setCollectControl(Context context, JPushCollectControl control) {
    }

    /** Registers the device, only once the user has authorised collection (JCollectionAuth). */
    public static void init(Context context) {
        if (!JCollectionAuth.isAuth(context)) {
            if (sDebug) Log.d(TAG, "init: collection not authorised, not registered");
            return;
        }
        SharedPreferences prefs = JCollectionAuth.prefs(context);
        String registrationId = prefs.getString("registrationId", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registrationId", registrationId).apply();
        }
        Intent intent = new Intent(JPushMessageReceiver.ACTION);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    public static void setBadgeNumber(Context context, int number) {
        JCollectionAuth.prefs(context).edit().putInt("badge", number).apply();
    }
}
