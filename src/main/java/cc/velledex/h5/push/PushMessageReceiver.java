package cc.velledex.h5.push;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * The push SDK's receiver: hands the registration id on to the app (H5Logic) as "app.push.register".
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        Intent intent = new Intent("app.push.register");
        intent.setPackage(context.getPackageName());
        intent.putExtra("registrationId", registrationId);
        context.sendBroadcast(intent);
    }
}
