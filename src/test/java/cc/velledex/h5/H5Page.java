package cc.velledex.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import cc.velledex.h5.activity.H5Activity;
import cc.velledex.h5.h5.H5Logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The page's side of the bridge in an app screen, played through Robolectric's ShadowWebView. */
public class H5Page {
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    public final WebView web;
    public final H5Logic h5;

    public H5Page(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.web = activity.findViewById(R.id.Web);
        this.h5 = (H5Logic) shadowOf(web).getJavascriptInterface("h5_android");
    }

    public static H5Page open() {
        return new H5Page(Robolectric.buildActivity(H5Activity.class).setup());
    }

    /** The page finishes loading and answers the shell's init with "1". */
    public H5Page inject() {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        idle();
        return this;
    }

    /** The page calls h5_android.call(method, json, "7"); gives the shell's last h5(...) call. */
    public JsonArray call(String method, String json) {
        h5.call(method, json, "7");
        idle();
        return last();
    }

    /** The last h5(method, data, id) the shell evaluated, as [method, data, id]. */
    public JsonArray last() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js == null) return null;
        return JsonParser.parseString("[" + js.substring("javascript:h5(".length(), js.length() - 1) + "]").getAsJsonArray();
    }

    /** The data of the last h5(...) call. */
    public JsonObject data() {
        return JsonParser.parseString(last().get(1).getAsString()).getAsJsonObject();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
