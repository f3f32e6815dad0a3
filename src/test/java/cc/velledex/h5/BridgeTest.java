/*
 * Drives bridge actions the way a page would, under Robolectric. Each test sends h5_android.call
 * through H5Page and reads the shell's answer from the last JavaScript it evaluated. System
 * services are shaped through their shadows before a call, and the started intents are read back
 * from the application shadow. JUnit creates a new instance for every test, so each test gets its
 * own injected page.
 */
package cc.velledex.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;

import androidx.appcompat.app.AlertDialog;

import cc.velledex.h5.util.SystemUtils;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Bridge actions that need no outside SDK (jobs 11, 13-15, 18, 20). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opening and injecting in the field initializer means every test begins after the init
     * handshake, when the bridge answers.
     */
    private final H5Page page = H5Page.open().inject();

    @Test
    public void configAnswersEvenAfterGarbageCollection() {
        // Asks for a garbage collection before the call; the bridge must still answer afterwards.
        System.gc();
        JsonArray answer = page.call("config", "{}");
        assertEquals("config", answer.get(0).getAsString());
        // The shell reports its version string in the config answer.
        assertEquals("0.1.1_240925", page.data().get("version").getAsString());
    }

    @Test
    public void exitAppFinishesEveryScreen() {
        // A second screen makes the activity stack hold two entries, so the assertions show
        // exitApp finished every one of them, not only the page's own.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page.call("exitApp", "{}");
        assertTrue(main.isFinishing());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void customerServiceDialsAndLanguageAnswers() {
        // The phone number is turned into a tel: Uri and opened in the dialer, which the
        // application shadow records.
        page.call("customerService", "{\"phone\":\"10086\"}");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        JsonArray answer = page.call("language", "{}");
        assertEquals("callbackOnce", answer.get(0).getAsString());
        // "7" is the id H5Page.call passes in; the shell echoes it as the third argument so the
        // page can match the answer to its call.
        assertEquals("7", answer.get(2).getAsString());
        assertEquals("en", page.data().get("result").getAsString());
    }

    @Test
    public void checkAppVersionsOffersANewerVersionElseToastsNoUpdates() {
        // 0.1.2 is newer than the app's 0.1.1_240925, so the shell offers the update in a dialog.
        page.call("checkAppVersions", "{\"androidVersion\":\"0.1.2_241001\",\"androidDownloadUrl\":\"https://app.example/app.apk\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the button click posted, so the download page is opened
        // before the check.
        H5Page.idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://app.example/app.apk", open.getDataString());

        // An equal version is no update, so the answer is a toast carrying the no_updates text.
        assertEquals("toast", page.call("checkAppVersions", "{\"androidVersion\":\"0.1.1_240925\",\"androidDownloadUrl\":\"u\"}").get(0).getAsString());
        assertEquals(app.getString(R.string.no_updates), page.data().get("message").getAsString());
    }

    @Test
    public void versionRule() {
        // Numbers are compared in order: "0.1.1_240925" and "0.1.1_240926" first differ at the
        // build, and 240926 is greater.
        assertTrue(SystemUtils.isUpdate("0.1.1_240925", "0.1.1_240926"));
        // The third numbers 1 and 10 are compared as numbers, so 10 wins.
        assertTrue(SystemUtils.isUpdate("0.1.1_240925", "0.1.10"));
        assertTrue(SystemUtils.isUpdate("0.9.9_240925", "1.0.0_200101"));
        assertFalse(SystemUtils.isUpdate("0.1.1_240925", "0.1.1_240925"));
        // The missing build counts as 0, which is less than 240925, so this is not an update.
        assertFalse(SystemUtils.isUpdate("0.1.1_240925", "0.1.1"));
        // The third number (0 against 1) decides before the larger build is reached.
        assertFalse(SystemUtils.isUpdate("0.1.1_240925", "0.1.0_250101"));
    }

    /**
     * Builds a fix at the given latitude with a fixed longitude, timestamped now.
     */
    private static Location location(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void simulate(double latitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers report the same fix, so the result does not depend on which provider the
        // shell listens to; idle then delivers the posted callbacks.
        shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, latitude));
        shadowOf(lm).simulateLocation(location(LocationManager.NETWORK_PROVIDER, latitude));
        H5Page.idle();
    }

    @Test
    public void locationActionsReportFixesUntilStopped() {
        page.call("currentPosition", "{\"enableHighAccuracy\":true}");
        simulate(31.25);
        // currentPosition answers under its own name once a fix arrives.
        assertEquals("currentPosition", page.last().get(0).getAsString());
        assertEquals(31.25, page.data().get("latitude").getAsDouble(), 0);

        page.call("startLocation", "{\"interval\":1000.0}");
        simulate(31.5);
        assertEquals("startLocation", page.last().get(0).getAsString());
        assertEquals(0, page.data().get("errorCode").getAsInt());
        // After stopLocation, the fix at 32.0 produces no new startLocation answer, so the last
        // call seen is still the stop's.
        page.call("stopLocation", "{}");
        simulate(32.0);
        assertEquals("stopLocation", page.last().get(0).getAsString());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With GPS on and network off, the general check still answers true.
        page.call("isLocationEnabled", "{}");
        assertTrue(page.data().get("result").getAsBoolean());
        // The method form asks about one named provider; network is off, so the answer is false.
        page.call("LocationManager", "{\"method\":\"isEnabled\",\"params\":{\"provider\":\"network\"}}");
        assertFalse(page.data().get("result").getAsBoolean());
    }

    @Test
    public void locationManagerMethodsAnswerThroughCallbacks() {
        page.call("LocationManager", "{\"method\":\"startLocation\"}");
        simulate(30.0);
        // A running update answers through "callback", which the page may receive many times;
        // single answers use "callbackOnce".
        assertEquals("callback", page.last().get(0).getAsString());
        assertEquals(30.0, page.data().get("latitude").getAsDouble(), 0);
        page.call("LocationManager", "{\"method\":\"stopLocation\"}");
        assertEquals("callbackOnce", page.last().get(0).getAsString());
        page.call("LocationManager", "{\"method\":\"currentPosition\"}");
        simulate(29.0);
        assertEquals("callbackOnce", page.last().get(0).getAsString());
        assertEquals(29.0, page.data().get("latitude").getAsDouble(), 0);
    }

    @Test
    public void startIntentAnswersWhetherAnAppTookIt() {
        page.call("startIntent", "{\"action\":\"android.intent.action.VIEW\",\"url\":\"https://app.example\"}");
        assertTrue(page.data().get("result").getAsBoolean());
        assertEquals("https://app.example", shadowOf(app).getNextStartedActivity().getDataString());

        // With activity checking on, starting an intent that nothing resolves throws; startIntent
        // catches that and answers false.
        shadowOf(app).checkActivities(true);
        page.call("startIntent", "{\"action\":\"app.NOBODY\"}");
        assertFalse(page.data().get("result").getAsBoolean());
    }

    @Test
    public void clearCacheClearsTheNamedStore() {
        CookieManager.getInstance().setCookie("https://app.example", "session=1");
        // Clearing "cache" leaves cookies alone; only the "cookie" type removes them.
        page.call("clearCache", "{\"type\":\"cache\"}");
        assertEquals("session=1", CookieManager.getInstance().getCookie("https://app.example"));
        page.call("clearCache", "{\"type\":\"cookie\"}");
        assertTrue(page.data().get("result").getAsBoolean());
        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
    }

    @Test
    public void notificationManagerTellsAndOpensTheSettings() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        page.call("NotificationManager", "{\"method\":\"isEnabled\"}");
        // The shadow reports notifications as enabled until it is told otherwise.
        assertTrue(page.data().get("result").getAsBoolean());
        shadowOf(nm).setNotificationsEnabled(false);
        page.call("NotificationManager", "{\"method\":\"isEnabled\"}");
        assertFalse(page.data().get("result").getAsBoolean());

        // requestEnable answers true and opens the app's notification settings for this package.
        page.call("NotificationManager", "{\"method\":\"requestEnable\"}");
        assertTrue(page.data().get("result").getAsBoolean());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void wifiAndBluetoothStates() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        page.call("WifiManager", "{\"method\":\"isWifiEnabled\"}");
        assertTrue(page.data().get("result").getAsBoolean());
        // The scan request is reported as accepted, and the scan results come back as JSON objects
        // that keep the SSID field name.
        page.call("WifiManager", "{\"method\":\"startScan\"}");
        assertTrue(page.data().get("result").getAsBoolean());
        ScanResult result = new ScanResult();
        result.SSID = "home";
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        page.call("WifiManager", "{\"method\":\"getScanResults\"}");
        assertEquals("home", page.data().getAsJsonArray("result").get(0).getAsJsonObject().get("SSID").getAsString());

        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        page.call("BluetoothManager", "{\"method\":\"isEnabled\"}");
        assertTrue(page.data().get("result").getAsBoolean());
    }

    @Test
    public void jsPromptIsConfirmedOnlyForTheJsScheme() {
        // A one-element array lets the lambda record the string the prompt was confirmed with.
        String[] confirmed = {null};
        JsPromptResult result = new JsPromptResult(r -> confirmed[0] = ((JsPromptResult) r).getStringResult());
        assertTrue(shadowOf(page.web).getWebChromeClient().onJsPrompt(page.web, "u", "js://demo?a=1", "", result));
        assertEquals("onJsPrompt: demo", confirmed[0]);
        // Any other scheme is not handled, so the prompt is left to the WebView.
        assertFalse(page.h5.onJsPrompt(page.web, "u", "https://app.example", "", result));
    }
}
