/*
 * Hosts the web app in a WebView, loading BuildConfig.LAUNCH_H5_URL with an optional params query
 * and exposing H5Logic to page scripts as h5_android. H5Logic gets the first look at JS prompts,
 * load errors, finished pages, activity results and back presses. This class itself handles phone
 * links, downloads and file choosing. A file-chooser callback is kept in a field until
 * MediaActivity reports a chosen or cancelled file, then cleared. New intents either go to the
 * running page through H5Logic or trigger a fresh load, depending on whether H5Logic reports
 * injection.
 */
package cc.velledex.h5.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cc.velledex.h5.BuildConfig;
import cc.velledex.h5.R;
import cc.velledex.h5.common.DataTransfer;
import cc.velledex.h5.h5.H5Logic;
import cc.velledex.h5.util.IntentUtils;
import cc.velledex.h5.util.StringUtils;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class H5Activity extends MediaActivity {
    private static final String TAG = "H5Activity";

    /**
     * Starts without extras, so loadPage opens the bare launch URL.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, H5Activity.class));
    }

    /**
     * params should be JSON value text, because loadPage inserts it unquoted after "message": in
     * the query.
     */
    public static void start(Context context, String params) {
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("params", params);
        context.startActivity(intent);
    }

    private H5Logic mH5;
    private TextView vMsg;
    private TextView vUrl;
    private FrameLayout vMaskLayout;
    /**
     * Every loadPage call builds its address from this launch URL.
     */
    private String mUrl = BuildConfig.LAUNCH_H5_URL;
    private WebView vWeb;
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window draw behind the system bars, and the next line asks for dark status bar
        // icons suited to a light page.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.activity_web);

        vWeb = findViewById(R.id.Web);
        vMaskLayout = findViewById(R.id.MaskLayout);
        vMsg = findViewById(R.id.Msg);
        vUrl = findViewById(R.id.Url);

        // The progress and URL labels stay hidden unless DataTransfer reports debug mode.
        if (DataTransfer.data().isDebug()) {
            vMsg.setVisibility(View.VISIBLE);
            vUrl.setVisibility(View.VISIBLE);
        }
        // H5Logic must exist before the clients below are installed, since every callback forwards
        // into it.
        mH5 = new H5Logic(getThis(), vWeb, vMaskLayout);
        vWeb.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent)); // 设置背景色

        WebChromeClient wc = new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // H5Logic sees each prompt first; when it returns false, default handling runs and
                // the WebView shows its normal prompt dialog.
                boolean hit = mH5.onJsPrompt(view, url, message, defaultValue, result);

                if (hit) {
                    return hit;
                } else {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "onConsoleMessage: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            // Progress runs from 0 to 100 and is shown in the debug label.
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                msg("" + newProgress);
            }

            // 文件上传
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // 记录下回调
                mFilePathCallback = filePathCallback;
                // The callback stored just above is answered later by onFileChoose or
                // onCancelFileChoose. Returning true tells the WebView that this activity will
                // deliver the result.
                selectPhoto();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every requesting origin but with retain set to false, so the
                // grant is not remembered and later requests come back through this method.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        };
        vWeb.setWebChromeClient(wc);

        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request instead of proceeding with it.
                handler.cancel();// 证书无效时不加载
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Every resource error, including failures of subresources, is forwarded to
                // H5Logic after the default handling.
                mH5.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // tel: links are handed to IntentUtils.call and not loaded. Every other URL gets
                // the default handling, which lets the WebView load it itself.
                if (uri.toString().startsWith("tel:")) {
                    IntentUtils.call(getThis(), uri);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The debug label shows the finished URL before H5Logic reacts to the page.
                vUrl.setText(url);
                mH5.onPageFinished(view, url);
            }
        };
        vWeb.setWebViewClient(wvc);

        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // data: URLs carry their content inline and are not fetched by DownloadManager, so
                // they are decoded and written locally instead.
                if (url.startsWith("data:")) {
                    createAndSaveFileFromBase64Url(url);
                } else {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setMimeType(mimetype);
                    // 设置cookie
                    String cookie = CookieManager.getInstance().getCookie(url);
                    // Copying the WebView's cookie gives the download request the same session as
                    // the page.
                    req.addRequestHeader("cookie", cookie);
                    // 设置请求头
                    req.addRequestHeader("User-Agent", userAgent);
                    // 设置描述
                    req.setDescription("下载中");
                    // 设置下载名称
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    req.setTitle(filename);

                    // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
                    req.allowScanningByMediaScanner();
                    // The notification stays after completion so the user can open the file from
                    // it.
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // 设置文件保存的路径和名称
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                    // 将下载请求加入下载队列
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // 加入下载队列后会给该任务返回一个long型的id，通过该id可以取消任务，重启任务等等
                    downloadManager.enqueue(req);

                    // The toast only confirms queueing; completion is reported by the system
                    // notification.
                    showToast("下载中");
                }
            }
        };
        vWeb.setDownloadListener(downloadListener);


        WebSettings ws = vWeb.getSettings();
        ws.setJavaScriptEnabled(true); // 设置支持JavaScript
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setDomStorageEnabled(true);
        // File access is allowed inside the WebView, while the two settings below still stop file
        // pages from reaching other origins.
        ws.setAllowFileAccess(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // file页面不可跨源访问
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setAllowFileAccessFromFileURLs(false);

        // 允许使用定位
        ws.setGeolocationEnabled(true);

        // 字体比例
        ws.setTextZoom(100);

        // 自动播放媒体文件
        ws.setMediaPlaybackRequiresUserGesture(false);

        // Page scripts call into H5Logic through the global name h5_android.
        vWeb.addJavascriptInterface(mH5, "h5_android");

        // The first load takes params from the intent that launched the activity.
        loadPage(getIntent());
    }

    private void msg(String msg) {
        vMsg.setText(msg);
    }

    private void loadPage(Intent intent) {
        String url = mUrl;

        String params = intent.getStringExtra("params");
        if (!StringUtils.isBlank(params)) {
            // Example: params {"id":5} becomes {"message":{"id":5}}, which is percent-encoded into
            // LAUNCH_H5_URL?params=%7B%22message%22.... Blank params leave the URL unchanged.
            url = url + "?params=" + Uri.encode(StringUtils.format("{\"message\":%s}", params));
        }
        vWeb.loadUrl(url);
    }

    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onFileChoose(Uri uri) {
        // The guard drops a result when no chooser request is pending.
        if (mFilePathCallback == null) return;
        mFilePathCallback.onReceiveValue(new Uri[]{uri});
        // Clearing the field means each WebView callback is answered once; the next chooser
        // request stores a fresh callback.
        mFilePathCallback = null;
    }

    @Override
    protected void onCancelFileChoose() {
        if (mFilePathCallback == null) return;
        // Passing null tells the WebView the choice was cancelled, so the page's file input can be
        // used again.
        mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With injection reported, the page stays loaded and receives params as a "message" call;
        // otherwise the page is reloaded with the new intent's params.
        if (mH5.isInjection()) {
            String params = null;
            if (intent != null && intent.getExtras() != null) {
                params = intent.getStringExtra("params");
                // The badge is reset only when the intent carries extras. A blank params is turned
                // into null, so the page still gets a message call, just without data.
                JPushInterface.setBadgeNumber(getApplicationContext(), 0);
                if (StringUtils.isBlank(params)) params = null;
            }
            mH5.call_H5_Json("message", params, null);
        } else {
            loadPage(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // With injection reported, the page decides what back means. Otherwise WebView history is
        // walked first, and the activity closes only at its start.
        if (mH5 != null && mH5.isInjection()) {
            mH5.call_H5("back", null, null);
        } else {
            if (vWeb.canGoBack()) {
                vWeb.goBack();
            } else {
                super.onBackPressed();
            }
        }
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
        // H5Logic is released before the WebView it wraps is destroyed.
        mH5.destroy();
        vWeb.destroy();
        super.onDestroy();
    }


    // 创建一个用于保存从data URL生成的文件的方法
    public String createAndSaveFileFromBase64Url(String DataURL){
        // Writes a data URL's payload to the public Downloads folder under a timestamp name, asks
        // the media scanner to index the file, and posts a notification that opens it. It returns
        // the file path even when writing failed.
        File fileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // 类型在 "/" 与 ";" 或 "," 之间，不带 ";base64" 的是百分号编码的文本
        String meta = DataURL.substring(0, DataURL.indexOf(","));
        // Example: "data:image/png;base64,iVBOR" gives meta "data:image/png;base64" and filetype
        // "png", so the name is <millis>.png. Without ";", the rest after "/" is taken:
        // "data:text/plain,hi" gives "plain". A URL with no comma makes substring(0, -1) throw.
        final String filetype = meta.substring(meta.indexOf("/") + 1, meta.contains(";") ? meta.indexOf(";") : meta.length());
        String filename = System.currentTimeMillis() + "." + filetype;

        File f = new File(fileDirectory, filename);
        // Convert the data URL to Bytes[] to store in the file
        try {
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }

            if (!f.exists()) {
                f.createNewFile();
            }

            String encodedBase64 = DataURL.substring(DataURL.indexOf(",") + 1);
            // Base64 payloads are decoded to raw bytes; other payloads are percent-decoded text
            // saved as UTF-8.
            byte[] bytes = meta.endsWith(";base64") ? Base64.decode(encodedBase64, Base64.DEFAULT) : Uri.decode(encodedBase64).getBytes(StandardCharsets.UTF_8);

            try (OutputStream outputStream = new FileOutputStream(f)) {
                outputStream.write(bytes);
            }

            MediaScannerConnection.scanFile(this, new String[] { f.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // 在创建文件之后，扫描新创建的文档，以便它可以在文件管理器中打开
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            String filetype2 = DataURL.substring(DataURL.indexOf(":") + 1, DataURL.indexOf("/"));

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), filetype2 + "/*");
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Notification n  = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.icon_app)
                    .setContentText("下载完成")
                    .setContentTitle(filename)
                    .setContentIntent(pIntent).build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Because the notification id is fixed, each newly saved file replaces the previous
            // completion notification.
            notificationManager.notify(85851, n);
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + f, e);
            // A write failure only logs and shows a toast; the caller still receives the path.
            showToast("下载失败");
        }
        return f.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results pass through MediaActivity via super first, then go to H5Logic.
        mH5.onActivityResult(requestCode, resultCode, data);
    }
}
