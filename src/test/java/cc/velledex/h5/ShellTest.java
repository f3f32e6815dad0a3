/*
 * Exercises the screens and the web shell under Robolectric. Tests build activities directly and
 * take started intents from the application or activity shadow. They fire WebViewClient,
 * WebChromeClient and DownloadListener callbacks by hand. H5Page supplies the page's side of the
 * init handshake and reads the shell's evaluated JavaScript. The main looper is idled wherever the
 * code under test posts work.
 */
package cc.velledex.h5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cc.velledex.h5.activity.H5Activity;
import cc.velledex.h5.activity.PrivacyActivity;
import cc.velledex.h5.activity.WebActivity;
import cc.velledex.h5.common.Config;
import cc.velledex.h5.util.PreferencesUtil;

import cn.jiguang.api.utils.JCollectionAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

/** The screens and the web shell (jobs 1-10). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call removes and returns the oldest intent started on the application, so successive
     * calls walk through the starts in order.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void privacyAgreeRemembersConsentAndOpensTheShellWithParams() {
        Intent intent = new Intent(app, PrivacyActivity.class).putExtra("params", "{\"id\":1}");
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        // Agreeing stores consent, turns on the push SDK's collection consent, starts the shell
        // with the params passed through unchanged, and finishes the privacy screen.
        privacy.findViewById(R.id.btn_two).performClick();

        assertTrue(PreferencesUtil.getBoolean("privacy", false));
        assertTrue(JCollectionAuth.isAuth(app));
        Intent started = nextStarted();
        assertEquals(H5Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"id\":1}", started.getStringExtra("params"));
        assertTrue(privacy.isFinishing());

        // once agreed, the next start goes straight on
        Activity again = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // With "privacy" already true, the screen forwards to the shell and finishes without
        // waiting for a click.
        assertEquals(H5Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void shellLoadsTheAppInjectsAndHidesTheMask() {
        Intent intent = new Intent(app, H5Activity.class).putExtra("params", "{\"id\":1}");
        H5Page page = new H5Page(Robolectric.buildActivity(H5Activity.class, intent).setup());
        // The launch URL carries the params wrapped under "message", URI-encoded as the params
        // query value.
        assertEquals(BuildConfig.LAUNCH_H5_URL + "?params=" + Uri.encode("{\"message\":{\"id\":1}}"), shadowOf(page.web).getLastLoadedUrl());
        assertEquals(View.GONE, page.activity.findViewById(R.id.Msg).getVisibility());

        // Finishing the page load makes the shell evaluate init with its package name. It counts
        // as injected only after the page answers.
        shadowOf(page.web).getWebViewClient().onPageFinished(page.web, BuildConfig.LAUNCH_H5_URL);
        assertEquals("init", page.last().get(0).getAsString());
        assertEquals(app.getPackageName(), page.data().get("packageName").getAsString());
        assertFalse(page.h5.isInjection());

        // The page answering "1" completes the handshake: the shell sends config with the status
        // bar height and hides the mask.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertTrue(page.h5.isInjection());
        assertEquals("config", page.last().get(0).getAsString());
        assertTrue(page.data().get("statusBarHeight").getAsInt() > 0);
        assertEquals(View.GONE, page.activity.findViewById(R.id.MaskLayout).getVisibility());
    }

    @Test
    public void pageThatAnswersOtherwiseStaysUninjected() {
        H5Page page = H5Page.open();
        shadowOf(page.web).getWebViewClient().onPageFinished(page.web, BuildConfig.LAUNCH_H5_URL);
        // Any answer other than "1" leaves the page uninjected, with the mask still showing.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(page.h5.isInjection());
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.MaskLayout).getVisibility());
    }

    /**
     * A fixed GET request without headers for the given url, flagged as main frame or not.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static void loadError(H5Page page, boolean mainFrame, String description) {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
        shadowOf(page.web).getWebViewClient().onReceivedError(page.web, request(BuildConfig.LAUNCH_H5_URL, mainFrame), error);
    }

    @Test
    public void loadErrorShowsToastAndReloadMask() {
        H5Page page = H5Page.open().inject();
        View mask = page.activity.findViewById(R.id.MaskLayout);
        View reload = page.activity.findViewById(R.id.Reload);

        // A subframe failure changes nothing: the mask stays hidden and the injection holds.
        loadError(page, false, "net::ERR_FAILED");
        assertEquals(View.GONE, mask.getVisibility());
        assertTrue(page.h5.isInjection());

        // A main-frame failure toasts a message chosen by its description: the disconnected text
        // for ERR_INTERNET_DISCONNECTED, the connection-failed text otherwise. It then drops the
        // injection and shows the mask with the reload button.
        loadError(page, true, "net::ERR_INTERNET_DISCONNECTED");
        assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
        loadError(page, true, "net::ERR_NAME_NOT_RESOLVED");
        assertEquals(app.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(page.h5.isInjection());
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(View.VISIBLE, reload.getVisibility());

        // Reload hides its button and reloads the WebView once.
        reload.performClick();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(1, shadowOf(page.web).getReloadInvocations());
    }

    @Test
    public void telLinksOpenTheDialer() {
        H5Page page = H5Page.open();
        // A tel: link is taken over: the method returns true and the dialer opens instead.
        assertTrue(shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web, request("tel:10086", true)));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void downloadsSaveDataUrlsAndQueueHttpUrls() throws Exception {
        H5Page page = H5Page.open();
        // A base64 data URL is decoded and saved to the public Downloads directory. Its extension
        // comes from the MIME subtype ("text/plain" gives ".plain"), and a notification is posted
        // with the file name as its title.
        shadowOf(page.web).getDownloadListener().onDownloadStart("data:text/plain;base64,SGVsbG8=", "UA", null, "text/plain", 5);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".plain"));
        assertEquals("Hello", new String(Files.readAllBytes(saved[0].toPath())));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(saved[0].getName(), shadowOf(nm).getNotification(85851).extras.getString("android.title"));
        // A data URL without base64 is percent-decoded, so "a%20b" is saved as "a b".
        shadowOf(page.web).getDownloadListener().onDownloadStart("data:text/csv,a%20b", "UA", null, "text/csv", 3);
        File csv = saved[0].getParentFile().listFiles((dir, name) -> name.endsWith(".csv"))[0];
        assertEquals("a b", new String(Files.readAllBytes(csv.toPath())));

        // An http(s) URL is handed to DownloadManager as one request, with a toast.
        shadowOf(page.web).getDownloadListener().onDownloadStart("https://app.example/files/a.pdf", "UA", null, "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("下载中", ShadowToast.getTextOfLatestToast());
    }

    private Uri[][] chooseFile(H5Page page, int item) {
        // Starting from Uri.EMPTY means a null afterwards proves the callback was answered with
        // null, not left unanswered.
        Uri[][] chosen = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        assertTrue(shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, callback, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative item cancels the dialog; otherwise the list item at that index is clicked.
        if (item < 0) {
            dialog.cancel();
        } else {
            ListView list = dialog.getListView();
            list.performItemClick(list.getChildAt(item), item, item);
        }
        H5Page.idle();
        return chosen;
    }

    @Test
    public void fileChooserTakesAlbumOrCameraPhotosAndReportsCancels() {
        H5Page page = H5Page.open();
        // Cancelling the photo dialog answers the chooser with null.
        assertNull(chooseFile(page, -1)[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With read permission granted, the album item goes straight to the pick intent, and its
        // result Uri reaches the chooser as a one-element array.
        Uri[][] chosen = chooseFile(page, 0);
        Intent pick = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Config keeps the storage path of the first test in this JVM; Robolectric gives each test its own
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Config.EXTERNAL_PATH_BASE));
        chosen = chooseFile(page, 1);
        Intent capture = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The camera returns no data, yet the chooser gets the content Uri prepared before
        // capture, because MediaActivity keeps that Uri.
        shadowOf(page.activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, chosen[0]);
    }

    @Test
    public void refusedCameraPermissionCancelsTheChoice() {
        H5Page page = H5Page.open();
        Uri[][] chosen = chooseFile(page, 1);
        int requestCode = shadowOf(page.activity).getLastRequestedPermission().requestCode;
        // A denied result is given with no rationale to show, so the dispatcher takes the
        // never-ask-again path. That path toasts its message and cancels the choice.
        page.activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(chosen[0]);
        assertTrue(ShadowToast.showedToast("相机权限已被禁止，请在设置中开启"));
    }

    @Test
    public void backGoesToTheInjectedPageElseWebViewHistoryElseCloses() {
        H5Page page = H5Page.open();
        shadowOf(page.web).setCanGoBack(true);
        // Before injection, back steps through WebView history if it can; otherwise it finishes
        // the screen.
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());
        shadowOf(page.web).setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());

        H5Page injected = H5Page.open().inject();
        // Once injected, back is sent to the page as "back", and the screen stays open.
        injected.activity.onBackPressed();
        assertEquals("back", injected.last().get(0).getAsString());
        assertFalse(injected.activity.isFinishing());
    }

    @Test
    public void newIntentGoesToTheInjectedPageOrReloadsWithItsParams() {
        H5Page page = H5Page.open().inject();
        // A stored badge count of 3 lets the test show that a new intent resets it to 0.
        JCollectionAuth.prefs(app).edit().putInt("badge", 3).apply();
        // An injected page receives the new params as a "message" call with the raw JSON string.
        page.controller.newIntent(new Intent(app, H5Activity.class).putExtra("params", "{\"id\":2}"));
        assertEquals("message", page.last().get(0).getAsString());
        assertEquals("{\"id\":2}", page.last().get(1).getAsString());
        assertEquals(0, JCollectionAuth.prefs(app).getInt("badge", -1));

        H5Page loading = H5Page.open();
        // A page that is not yet injected is reloaded with the new params in the launch URL
        // instead.
        loading.controller.newIntent(new Intent(app, H5Activity.class).putExtra("params", "{\"id\":3}"));
        assertEquals(BuildConfig.LAUNCH_H5_URL + "?params=" + Uri.encode("{\"message\":{\"id\":3}}"), shadowOf(loading.web).getLastLoadedUrl());
    }

    @Test
    public void webActivityOpensAnyUrlWithTheBridge() {
        Activity shell = H5Page.open().activity;
        // WebActivity loads any given URL with mixed content never allowed, and after the
        // handshake it answers bridge calls like the shell.
        WebActivity.start(shell, "https://other.example/page", "{}");
        H5Page page = new H5Page(Robolectric.buildActivity(WebActivity.class, shadowOf(shell).getNextStartedActivity()).setup());
        assertEquals("https://other.example/page", shadowOf(page.web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.web.getSettings().getMixedContentMode());
        page.inject();
        assertEquals("config", page.call("config", "{}").get(0).getAsString());
    }

    @Test
    public void developerScreenStartsTheShellAndClearsTheWebCache() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Start button opens the shell, and Clear removes the web cookies along with the other
        // web stores.
        main.findViewById(R.id.Start).performClick();
        assertEquals(H5Activity.class.getName(), nextStarted().getComponent().getClassName());

        CookieManager.getInstance().setCookie("https://app.example", "session=1");
        main.findViewById(R.id.Clear).performClick();
        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
    }
}
