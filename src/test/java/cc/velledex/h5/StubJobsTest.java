/*
 * Plays the app's JavaScript bridge jobs from a test page under Robolectric and checks their
 * answers: QR scanning of a generated image, permission checks, enabling Bluetooth, the smart-home
 * and BLE config calls, and privacy consent. Each answer is read from page.last(), an array
 * holding a name at index 0, a JSON payload string at 1 and the call id at 2, and page.data() is
 * read for the payload's result. Some jobs are read right after page.call or a prompt answer,
 * others through ask, which polls for the answer carrying its own id; runtime permission prompts
 * are answered through ShadowActivity.
 */
package cc.velledex.h5;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Looper;

import cc.velledex.h5.h5.H5Logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The bridge jobs that reach the outside SDKs (stand-ins in stubs/), played from the page. */
@RunWith(RobolectricTestRunner.class)
public class StubJobsTest {

    private H5Page page;
    /**
     * Counter for ask's ids; JUnit makes a new instance per test, so each test's ids start at c1.
     */
    private int calls;

    @Before
    public void open() {
        page = H5Page.open().inject();
    }

    @After
    public void clearCamera() {
        // System properties are JVM wide, so the camera image set by the scan test is cleared
        // before another test runs.
        System.clearProperty("qr.camera.image");
    }

    /** The page calls the bridge with its own id and waits (bounded) for the answer to that id. */
    private JsonObject ask(String method, String json) throws InterruptedException {
        String id = "c" + (++calls);
        page.h5.call(method, json, id);
        // Up to 100 rounds of idling, checking and sleeping 50 ms, about five seconds, before
        // failing with the last answer seen.
        for (int i = 0; i < 100; i++) {
            H5Page.idle();
            JsonArray last = page.last();
            // Matches only the answer carrying this call's id as a JSON string, so an earlier
            // answer still in place is skipped.
            if (last != null && new JsonPrimitive(id).equals(last.get(2))) {
                return JsonParser.parseString(last.get(1).getAsString()).getAsJsonObject();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + method + " " + id + ", last: " + page.last());
    }

    /** The user answers the app's last runtime-permission request. */
    private void answerPermissions(boolean grant) {
        Activity activity = page.activity;
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application first makes later permission checks by the app agree
        // with the answer; a refusal leaves the grants unchanged.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        H5Page.idle();
    }

    private void grant(String... permissions) {
        shadowOf(page.activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void codeScanAnswersTheQrContentOnlyWhenTheScanTypeAllowsQr() throws Exception {
        // Encodes velledex:42 as a 200 by 200 QR code; the loop below paints set modules black and
        // the rest white.
        BitMatrix matrix = new QRCodeWriter().encode("velledex:42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The codeScan calls below rely on this property naming the image to scan.
        System.setProperty("qr.camera.image", png.getPath());

        JsonArray before = page.last();
        // A barcode-only scan type yields no new answer, so the last answer stays the one read
        // before the call.
        assertEquals(before, page.call("codeScan", "{\"type\":\"barcode\"}"));

        // An empty request sets no type, and the answer is named codeScan with the QR text as
        // result.
        assertEquals("codeScan", page.call("codeScan", "{}").get(0).getAsString());
        assertEquals("velledex:42", page.data().get("result").getAsString());
    }

    private boolean checkCamera(boolean grant) {
        page.call("checkPermission", "{\"permissionGroups\":[\"android.permission.CAMERA\"]}");
        answerPermissions(grant);
        // The answer is read after the prompt is answered and is named checkPermission.
        assertEquals("checkPermission", page.last().get(0).getAsString());
        return page.data().get("result").getAsBoolean();
    }

    @Test
    public void checkPermissionAnswersTheUsersChoice() {
        assertFalse(checkCamera(false));
        // answering by onRequestPermissionsResult leaves Activity's one-request-at-a-time flag set: ask from a new screen
        page = H5Page.open().inject();
        assertTrue(checkCamera(true));
    }

    @Test
    public void bluetoothRequestEnableAsksConnectThenTheSystemDialog() {
        // requestEnable first asks for BLUETOOTH_CONNECT; the enable dialog is started once that
        // is granted.
        page.call("BluetoothManager", "{\"method\":\"requestEnable\"}");
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(true);

        IntentForResult dialog = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, dialog.intent.getAction());
        assertEquals(H5Logic.REQUEST_ENABLE_BT, dialog.requestCode);
        // receiveResult hands RESULT_OK back through the activity's onActivityResult under the
        // request code the app used.
        shadowOf(page.activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        H5Page.idle();

        JsonArray last = page.last();
        // The enable result comes back as a callbackOnce answer with id 7, not as an answer named
        // after the method.
        assertEquals("callbackOnce", last.get(0).getAsString());
        assertEquals("7", last.get(2).getAsString());
        assertTrue(page.data().get("result").getAsBoolean());
    }

    @Test
    public void smartHomeConfigsTheDeviceItThenProbes() throws Exception {
        grant(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN);
        // params is JSON inside a JSON string, hence the double escaping: it decodes to
        // {"license":"l"}.
        String init = "{\"method\":\"sdkInit\",\"params\":\"{\\\"license\\\":\\\"l\\\"}\"}";
        assertEquals(0, ask("BLSmartHomeAPI", init).getAsJsonObject("result").get("status").getAsInt());

        String config = "{\"method\":\"deviceEasyConfig\",\"action\":\"config\","
                + "\"params\":\"{\\\"ssid\\\":\\\"home\\\",\\\"password\\\":\\\"x\\\"}\"}";
        JsonObject device = ask("BLSmartHomeAPI", config).getAsJsonObject("result");
        assertEquals(0, device.get("status").getAsInt());
        assertEquals("home", device.get("ssid").getAsString());

        JsonObject probe = ask("BLSmartHomeAPI", "{\"method\":\"deviceProbe\",\"params\":\"{}\"}").getAsJsonObject("result");
        String did = device.get("did").getAsString();
        // The probe list, printed on failure, must contain the did of the device just configured.
        assertTrue(probe.getAsJsonArray("list").toString(), probe.getAsJsonArray("list").toString().contains(did));
    }

    @Test
    public void smartHomeAnswersFalseWhenBluetoothPermissionsAreRefused() {
        page.call("BLSmartHomeAPI", "{\"method\":\"sdkInit\",\"params\":\"{}\"}");
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN),
                Arrays.asList(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
        answerPermissions(false);
        // Refusing the requested BLUETOOTH_ADVERTISE and BLUETOOTH_SCAN answers the call under its
        // own name with result false.
        assertEquals("BLSmartHomeAPI", page.last().get(0).getAsString());
        assertFalse(page.data().get("result").getAsBoolean());
    }

    @Test
    public void bleConfigAnswersTheDeviceOrStoppedAtTheTimeout() throws Exception {
        grant(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(ask("BLBLEConfigApi", "{\"method\":\"init\"}").get("result").getAsBoolean());

        // Unlike the smart-home calls, params here is an object, with only configInfo as a JSON
        // string; %d takes the timeout.
        String start = "{\"method\":\"startDeviceConfigWithInfo\",\"params\":{"
                + "\"configInfo\":\"{\\\"ssid\\\":\\\"home\\\",\\\"password\\\":\\\"x\\\"}\",\"timeout\":%d}}";
        // A timeout of 5000 lets the device be found: the answer has info true and the device,
        // status 0 and the ssid, as result.
        JsonObject found = ask("BLBLEConfigApi", String.format(start, 5000));
        assertTrue(found.get("info").getAsBoolean());
        assertEquals(0, found.getAsJsonObject("result").get("status").getAsInt());
        assertEquals("home", found.getAsJsonObject("result").get("ssid").getAsString());

        // A timeout of 50 ends the config first: the answer marks timeout and stopped and carries
        // no info.
        JsonObject timedOut = ask("BLBLEConfigApi", String.format(start, 50));
        assertTrue(timedOut.get("timeout").getAsBoolean());
        assertTrue(timedOut.get("stopped").getAsBoolean());
        assertFalse(timedOut.has("info"));
    }

    @Test
    public void privacyConsentRegistersPushAndIsKeptUntilWithdrawn() throws Exception {
        page.h5.call("privacy", "{\"set\":true}", "7");
        // Called directly with id 7, and only the first main-looper task is run, so the consent
        // answer is checked before the work queued after it; the idle below then delivers a config
        // answer with a non-empty push registration id.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("callbackOnce", page.last().get(0).getAsString());
        assertTrue(page.data().get("result").getAsBoolean());

        H5Page.idle();
        assertEquals("config", page.last().get(0).getAsString());
        assertFalse(page.data().get("pushRegistrationId").getAsString().isEmpty());

        // An empty request reads the stored consent; set false withdraws it, and the next read
        // gives false.
        assertTrue(ask("privacy", "{}").get("result").getAsBoolean());
        assertTrue(ask("privacy", "{\"set\":false}").get("result").getAsBoolean());
        assertFalse(ask("privacy", "{}").get("result").getAsBoolean());
    }
}
