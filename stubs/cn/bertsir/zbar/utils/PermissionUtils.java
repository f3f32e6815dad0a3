// Stand-in for the zbar scanner library (cn.bertsir.zbar), written for this
// project because no reachable registry serves the library.
// Asks for the missing permissions through the calling ComponentActivity's
// ActivityResultRegistry and reports the user's answer.
package cn.bertsir.zbar.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * request checks each listed permission and calls onGranted at once when none is missing.
 * Otherwise it registers a one-use launcher under a fresh key on the activity, which must be a
 * ComponentActivity, and asks only for the missing ones. onResult then sorts every listed
 * permission, using a fresh check for those not asked. Denied ones with no rationale to show also
 * count as denied forever, and onGranted fires only when none is denied.
 */
public class PermissionUtils {

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private final Activity activity;
    private final List<String> permissions;
    private FullCallback fullCallback;
    private ActivityResultLauncher<String[]> launcher;

    private PermissionUtils(Activity activity, String... permissions) {
        this.activity = activity;
        this.permissions = new ArrayList<>(Arrays.asList(permissions));
    }

    public static PermissionUtils permission(Activity activity, String... permissions) {
        return new PermissionUtils(activity, permissions);
    }

    public PermissionUtils callback(FullCallback callback) {
        this.fullCallback = callback;
        return this;
    }

    public void request(String tip) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (fullCallback != null) {
                fullCallback.onGranted(new ArrayList<>(permissions));
            }
            return;
        }
        if (!TextUtils.isEmpty(tip)) {
            Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
        }
        String key = "cn.bertsir.zbar.permission#" + NEXT_KEY.getAndIncrement();
        launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(key,
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher.unregister();
                        onResult(missing, result);
                    }
                });
        launcher.launch(missing.toArray(new String[0]));
    }

    private void onResult(List<String> asked, Map<String, Boolean> result) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> deniedForever = new ArrayList<>();
        for (String permission : permissions) {
            boolean isGranted = asked.contains(permission)
                    ? Boolean.TRUE.equals(result.get(permission))
                    : ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    deniedForever.add(permission);
                }
            }
        }
        if (fullCallback == null) {
            return;
        }
        if (denied.isEmpty()) {
            fullCallback.onGranted(granted);
        } else {
            fullCallback.onDenied(deniedForever, denied);
        }
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }
}
