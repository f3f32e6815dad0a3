/*
 * Two-way bridge between a WebView page and native code. Page scripts call the
 * @JavascriptInterface method call, which queues a Call to a handler given the main looper; there
 * the JSON data is parsed into a map and passed to the subclass's handler. Native code reaches the
 * page through call_H5, which runs the page's global h5 function. After a page loads, an init call
 * is sent. When h5 returns 1, mInjection becomes true, init runs and the optional mask is hidden,
 * and a main-frame load error clears the flag and shows the mask again.
 */
package cc.velledex.h5.h5;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import cc.velledex.h5.BuildConfig;
import cc.velledex.h5.R;
import cc.velledex.h5.common.DataTransfer;
import cc.velledex.h5.util.ToastUtil;
import cc.velledex.h5.util.WeakHandler;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public abstract class H5Interface {

    private static final String TAG = "H5Interface";
    private static final int MSG_CALL = 1;

    protected Activity mActivity;
    protected WebView vWeb;
    protected ViewGroup vMaskLayout;
    protected TextView vReload;
    protected Gson mGson;

    /**
     * Set once the page answers init with 1. While it is true, onPageFinished sends no further
     * init, and while it is false the mask layout is shown.
     */
    protected boolean mInjection = false;

    public H5Interface(Activity activity, WebView webView, ViewGroup maskLayout) {
        this.mActivity = activity;
        this.vWeb = webView;
        this.vMaskLayout = maskLayout;
        // A given mask layout must contain an R.id.Reload view. Clicking it hides the button and
        // reloads, so the next onPageFinished can retry init.
        if (this.vMaskLayout != null) {
            this.vReload = this.vMaskLayout.findViewById(R.id.Reload);
            vReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    vWeb.reload();
                }
            });
        }
        this.mGson = new Gson();
    }

    /**
     * 主框架加载出错时提示错误并显示遮罩层
     */
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Sub-resource failures are ignored. getDescription needs API 23, so older devices get the
        // mask without a toast.
        if (!request.isForMainFrame()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ("net::ERR_INTERNET_DISCONNECTED".contentEquals(error.getDescription())) {
                ToastUtil.showToast(R.string.network_disconnected);
            } else {
                ToastUtil.showToast(R.string.connection_failed);
            }
        }
        // Clearing the flag makes showMaskLayout show the mask and lets the next onPageFinished
        // send init again.
        if (mInjection) {
            mInjection = false;
        }
        showMaskLayout();
    }

    public void onPageFinished(WebView webView, String url) {
        if (mInjection) return;
        call_H5("init", getConfig(), null);
    }

    /**
     * Showing also brings back the reload button that a click hid; hiding leaves the button's
     * state alone.
     */
    private void showMaskLayout(boolean show) {
        if (vMaskLayout == null) return;
        if (show) {
            vMaskLayout.setVisibility(View.VISIBLE);
            vReload.setVisibility(View.VISIBLE);
        } else {
            vMaskLayout.setVisibility(View.GONE);
        }
    }

    private void showMaskLayout() {
        showMaskLayout(!mInjection);
    }

    /**
     * Sent as the init payload; systemVersion holds the API level, for example "android 30".
     */
    public Map<String, Object> getConfig() {
        Map<String, Object> data = new HashMap<>();
        data.put("systemVersion", "android " + Build.VERSION.SDK_INT);
        data.put("packageName", mActivity.getPackageName());
        data.put("version", BuildConfig.VERSION_NAME);
        return data;
    }

    /**
     * JS调用本地
     *
     * @param method 方法
     * @param strData 数据
     * @param id ID(用于回调时的标示，可以为null)
     * @return 成功
     */
    @JavascriptInterface
    public boolean call(String method, String strData, String id) {
        // JavaScript calls arrive on a WebView bridge thread, so the call is packed into a Call
        // and posted to mThreadHandler. true is returned before handler has run.
        Message message = new Message();
        message.what = MSG_CALL;
        message.obj = new Call(method, strData, id);
        mThreadHandler.sendMessage(message);
        return true;
    }

    private WeakHandler mThreadHandler = new WeakHandler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "" + msg.what);
            if (msg.what == MSG_CALL) {
                Call call = (Call) msg.obj;
                String method = call.method;
                String strData = call.data;
                String id = call.id;
                Log.d(TAG, String.format("call - %s: %s", method, strData));
                Map<String, Object> data = new HashMap<>();
                try {
                    // If parsing throws, handler still runs, with an empty map.
                    data = mGson.fromJson(strData, HashMap.class);
                } catch (Exception e) {

                }
                handler(method, data, id);
            }
            return false;
        }
    });

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Uri uri = Uri.parse(message);
        // Not a "js" scheme: return false so the default onJsPrompt handling runs.
        if (!"js".equals(uri.getScheme())) return false;
        String authority = uri.getAuthority();
        for (String key : uri.getQueryParameterNames()) {
            Log.d(TAG, "onJsPrompt | " + key + " : " + uri.getQueryParameter(key));
        }
        result.confirm("onJsPrompt: " + authority);
        // Also queues a "test" call along the same path a page call takes.
        test();
        return true;
    }

    protected abstract void init();

    protected abstract void handler(String method, Map<String, Object> data, String id);

    public void call_H5(String method, Map<String, Object> data, String id) {
        // A null map is sent as "{}".
        if (data == null) data = new HashMap<>();
        call_H5_Json(method, mGson.toJson(data), id);
    }

    public void callback(Map<String, Object> data, String id) {
        call_H5("callback", data, id);
    }

    public void callbackOnce(Map<String, Object> data, String id) {
        call_H5("callbackOnce", data, id);
    }

    public void call_H5_Json(final String method, String data, String id) {
        if (TextUtils.isEmpty(data)) data = "{}";
        // Each argument is Gson-encoded as a JS literal, so method "back", data "{}" and id null
        // become h5("back","{}",null). The page therefore receives data as a JSON string, not an
        // object.
        vWeb.evaluateJavascript(String.format("javascript:h5(%s,%s,%s)", jsString(method), jsString(data), jsString(id)), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript reports the result as JSON, so this matches only when h5
                // returns the number 1; a string "1" would arrive quoted.
                if ("init".equals(method) && "1".equals(value)) {
                    if (DataTransfer.data().isDebug()) ToastUtil.showToast("已载入");
                    mInjection = true;
                    init();
                    showMaskLayout();
                }
            }
        });
    }

    private String jsString(String value) {
        return mGson.toJson(value);
    }

    private void receive(String result) {
        JsonReader reader = new JsonReader(new StringReader(result));
        reader.setLenient(true);
        try {
            if (reader.peek() != JsonToken.NULL) {
                if (reader.peek() == JsonToken.STRING) {
                    reader.nextString();
                }
            }
        } catch (IOException e) {
            Log.e("TAG", "MainActivity: IOException", e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Carries one page call from the bridge thread to the handler.
     */
    static class Call {
        String method;
        String data;
        String id;

        public Call(String method, String data, String id) {
            this.method = method;
            this.data = data;
            this.id = id;
        }
    }

    private void test() {
        this.call("test", "aaa", null);
    }

    public boolean isInjection() {
        return mInjection;
    }

}
