// Stand-in for the BroadLink BLE-config SDK, written for this project because no registry serves it.
package cn.com.broadlink.bleconfig;

import android.app.Application;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfoV2;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays "a device in reach" for BLE Wi-Fi config. Status codes returned by the int methods:
 * 0 ok, -1 not initialised, -2 no config info / ssid, -3 a config is already running.
 * A started config answers from the stand-in's own thread: after RESULT_DELAY_MS (if that is
 * before the timeout) onConfigResult with status 0, the ssid and a did/mac derived from it;
 * otherwise, at the timeout, onTimeout then onStopped. A failed start answers onStopped.
 * Each run ends with exactly one onConfigResult or one onStopped.
 */
public class BLSBLEConfigApi {

    public static final long RESULT_DELAY_MS = 200;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BLSBLEConfigApi");
        t.setDaemon(true);
        return t;
    });

    private static Application sApp;
    private static Run sCurrent;

    private static class Run {
        OnBLEConfigCallback cb;
        ScheduledFuture<?> future;
    }

    public static synchronized void init(Application app) {
        sApp = app;
    }

    public static synchronized boolean isDeviceConfigSending() {
        return sCurrent != null;
    }

    public static int stopSendCmd() {
        return stopDeviceConfig();
    }

    public static int startDeviceConfigWithInfo(BLEConfigInfo info, long timeout, OnBLEConfigCallback cb) {
        return start(info == null ? null : info.ssid, 1, timeout, cb);
    }

    public static int startDeviceConfigWithInfoV2(BLEConfigInfoV2 info, long timeout, OnBLEConfigCallback cb) {
        return start(info == null ? null : info.ssid, 2, timeout, cb);
    }

    public static int stopDeviceConfig() {
        Run run;
        synchronized (BLSBLEConfigApi.class) {
            if (sApp == null) {
                return -1;
            }
            run = sCurrent;
            sCurrent = null;
        }
        if (run != null) {
            run.future.cancel(false);
            TIMER.execute(run.cb::onStopped);
        }
        return 0;
    }

    public static synchronized int startBleReceiveService() {
        return sApp == null ? -1 : 0;
    }

    public static synchronized int stopBleReceiveService() {
        return sApp == null ? -1 : 0;
    }

    private static int start(String ssid, int version, long timeout, OnBLEConfigCallback cb) {
        int code;
        synchronized (BLSBLEConfigApi.class) {
            code = sApp == null ? -1 : ssid == null ? -2 : sCurrent != null ? -3 : 0;
            if (code == 0) {
                Run run = new Run();
                run.cb = cb;
                if (RESULT_DELAY_MS < timeout) {
                    run.future = TIMER.schedule(() -> finish(run, result(ssid, version)), RESULT_DELAY_MS, TimeUnit.MILLISECONDS);
                } else {
                    run.future = TIMER.schedule(() -> finish(run, null), Math.max(timeout, 0), TimeUnit.MILLISECONDS);
                }
                sCurrent = run;
            }
        }
        if (code != 0) {
            TIMER.execute(cb::onStopped);
        }
        return code;
    }

    /** Runs on the timer thread: answers the run unless it was stopped meanwhile. */
    private static void finish(Run run, BLEConfigCallbackInfo info) {
        synchronized (BLSBLEConfigApi.class) {
            if (sCurrent != run) {
                return;
            }
            sCurrent = null;
        }
        if (info != null) {
            run.cb.onConfigResult(info);
        } else {
            run.cb.onTimeout();
            run.cb.onStopped();
        }
    }

    /** did/mac are derived the same way as BLSmartHomeAPI's config calls do, so the same ssid gives the same device. */
    private static BLEConfigCallbackInfo result(String ssid, int version) {
        UUID hash = UUID.nameUUIDFromBytes(ssid.getBytes(StandardCharsets.UTF_8));
        BLEConfigCallbackInfo info = new BLEConfigCallbackInfo();
        info.status = 0;
        info.msg = "ok";
        info.ssid = ssid;
        info.did = hash.toString().replace("-", "");
        info.mac = String.format("%012x", hash.getLeastSignificantBits() & 0xffffffffffffL).replaceAll("(..)(?!$)", "$1:");
        info.version = version;
        return info;
    }
}
