/*
 * Gates MediaActivity's album and camera actions on runtime permissions. Each WithPermissionCheck
 * method runs its action at once when all of its listed permissions are held; otherwise it
 * requests them under its own request code. MediaActivity must forward onRequestPermissionsResult
 * here, where the answer is routed by that code.
 */
package cc.velledex.h5.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

@SuppressWarnings({"ConstantConditions","StatementWithEmptyBody"})
final class MediaActivityPermissionsDispatcher {
  private static final int REQUEST_OPENALBUM = 0;

  private static final int REQUEST_OPENCAMERA = 1;

  private static final String[] PERMISSION_OPENALBUM = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_OPENCAMERA = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private MediaActivityPermissionsDispatcher() {
  }

  static void openAlbumWithPermissionCheck(MediaActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENALBUM)) {
      target.openAlbum();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_OPENALBUM, REQUEST_OPENALBUM);
    }
  }

  static void openCameraWithPermissionCheck(MediaActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENCAMERA)) {
      target.openCamera();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
    }
  }

  static void onRequestPermissionsResult(MediaActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_OPENALBUM:
      // verifyPermissions requires every result to be granted. After a refusal, a false rationale
      // flag is read as "never ask again", so the never-ask callback runs instead of the plain
      // denied one.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.openAlbum();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENALBUM)) {
          target.onReadExternalStorageNeverAskAgain();
        } else {
          target.onReadExternalStorageDenied();
        }
      }
      break;
      case REQUEST_OPENCAMERA:
      // Camera results follow the same rules, checked against all three camera permissions
      // together.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.openCamera();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
          target.onCameraNeverAskAgain();
        } else {
          target.onCameraDenied();
        }
      }
      break;
      // Request codes other than the two above are ignored.
      default:
      break;
    }
  }
}
