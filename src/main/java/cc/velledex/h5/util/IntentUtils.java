package cc.velledex.h5.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    /** Opens the dialer with the number of a tel: Uri. */
    public static void call(Context context, Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, uri));
    }

    public static void call(Context context, String phone) {
        call(context, Uri.parse("tel:" + phone));
    }

    /** Starts action on url (when given) and answers whether an app took it. */
    public static boolean startIntent(Activity activity, String action, String url) {
        Intent intent = new Intent(action);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
