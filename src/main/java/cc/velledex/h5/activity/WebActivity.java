/*
 * Full-screen host for a web page that talks to native code through H5Logic. onCreate reads the
 * "url" extra and wires a chrome client and a view client that hand prompts and page-finished
 * events to H5Logic. It exposes that same object to page scripts and then loads the address. Back
 * presses go to the page, and resume, pause and destroy go to the WebView, so the page follows the
 * activity's lifecycle.
 */
package cc.velledex.h5.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cc.velledex.h5.R;
import cc.velledex.h5.h5.H5Logic;

public class WebActivity extends UIActivity {

    private WebView vWeb;
    private TextView vMsg;

    private String mUrl;
    private H5Logic mH5;

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void start(Context context, String url, String params) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("params", params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getStringExtra("url");
        setContentView(R.layout.activity_web);
        vWeb = findViewById(R.id.Web);
        vMsg = findViewById(R.id.Msg);
        // The null third argument means no overlay layout is given to H5Logic for this screen.
        mH5 = new H5Logic(getThis(), vWeb, null);
        vWeb.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        vWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Prompts that H5Logic claims by returning true are answered there, and any other
                // prompt falls back to the default WebView prompt handling.
                boolean res = mH5.onJsPrompt(view, url, message, defaultValue, result);
                if (res) return res;
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("WebActivity", "onConsoleMessage: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Shows the raw load percentage in the message view; for example, progress 42
                // displays "42".
                msg(newProgress + "");
            }
        });
        vWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the connection on any certificate error, so such a page never
                // loads and the user is not asked.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Lets H5Logic send its init call each time a page finishes loading.
                mH5.onPageFinished(view, url);
            }

        });
        WebSettings webSettings = vWeb.getSettings();
        // 激活 WebSettings 能让 Javascript 工作
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // default value of "mixedContentMode" is "MIXED_CONTENT_NEVER_ALLOW"
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // DOM storage lets the page keep localStorage data, and file access allows file URLs to
        // load in this WebView.
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // 插入 Js 接口
        vWeb.addJavascriptInterface(mH5, "h5_android");
        vWeb.loadUrl(mUrl);
    }

    private void msg(String msg) {
        vMsg.setText(msg);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so pressing back only sends a "back" call to the page through
        // H5Logic and never finishes the activity from here.
        if (mH5 != null) mH5.call_H5("back", null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        vWeb.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        vWeb.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the base onDestroy runs, and that base method also
        // closes any progress dialog.
        vWeb.destroy();
        super.onDestroy();
    }

}
