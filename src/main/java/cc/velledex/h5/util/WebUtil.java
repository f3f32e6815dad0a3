package cc.velledex.h5.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class WebUtil {
    public static final String TYPE_CACHE = "cache";
    public static final String TYPE_COOKIE = "cookie";
    public static final String TYPE_STORAGE = "storage";

    public static void clearCache(Context context) {
        clearCache(context, null);
    }

    /**
     * Clears what the app's WebViews stored: type "cache" (the HTTP cache), "cookie" or "storage"
     * (local storage, databases); everything when type is null.
     */
    public static void clearCache(Context context, String type) {
        if (type == null || TYPE_CACHE.equals(type)) {
            WebView webView = new WebView(context);
            webView.clearCache(true);
            webView.destroy();
        }
        if (type == null || TYPE_COOKIE.equals(type)) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        if (type == null || TYPE_STORAGE.equals(type)) {
            WebStorage.getInstance().deleteAllData();
        }
    }
}
