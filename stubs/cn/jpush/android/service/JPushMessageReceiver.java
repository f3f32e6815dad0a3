// Stand-in for the JPush push SDK, written for this project because no reachable registry serves
// it. Only the members the app calls; see stubs/ in README.md.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's push receiver extends this and is declared in the manifest for ACTION; the SDK
 * reaches the app through it.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        if (registrationId != null) {
            onRegister(context, registrationId);
        }
    }

    public void onRegister(Context context, String registrationId) {
    }
}
