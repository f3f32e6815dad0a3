/*
 * Lets a subclass offer a photo from the album or the camera. selectPhoto shows a two-item dialog.
 * A chosen item goes through the generated MediaActivityPermissionsDispatcher, which either runs
 * openAlbum or openCamera, or calls one of the denial handlers. Those handlers go through refused
 * and end in onCancelFileChoose. The launched picker or camera answers in onActivityResult, keyed
 * by the two request codes, which calls onFileChoose or onCancelFileChoose. mCameraUri is the
 * state shared between openCamera and that result.
 */
package cc.velledex.h5.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cc.velledex.h5.common.Config;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The photo source of the WebView's file chooser: the album or the camera. The choice ends in
 * onFileChoose or, cancelled or refused, in onCancelFileChoose.
 */
@RuntimePermissions
public abstract class MediaActivity extends UIActivity {
    /**
     * Distinguishes the album result in onActivityResult; it must not collide with any other
     * request code this activity uses.
     */
    private static final int REQUEST_ALBUM = 1301;
    private static final int REQUEST_CAMERA = 1302;

    /**
     * Set before the camera starts and read when its result comes back, because a capture with
     * EXTRA_OUTPUT returns no Uri of its own.
     */
    private Uri mCameraUri;

    protected abstract void onFileChoose(Uri uri);

    protected abstract void onCancelFileChoose();

    public void selectPhoto() {
        // Cancelling the dialog with back or an outside touch reports a cancel. Picking an item
        // dismisses the dialog without cancelling it, so the cancel listener does not fire on that
        // path.
        new AlertDialog.Builder(this)
                .setItems(new String[]{"相册", "拍照"}, (dialog, which) -> {
                    if (which == 0) {
                        // The dispatcher checks or requests the permission and then calls
                        // openAlbum or a denial handler.
                        MediaActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this);
                    } else {
                        MediaActivityPermissionsDispatcher.openCameraWithPermissionCheck(this);
                    }
                })
                .setOnCancelListener(dialog -> onCancelFileChoose())
                .show();
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void openAlbum() {
        // A pick on the images collection; the chosen item's Uri comes back as the result intent's
        // data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void openCamera() {
        File dir = new File(Config.EXTERNAL_PATH_MEDIA);
        // Creates the media directory if it is missing, so the camera has somewhere to write.
        dir.mkdirs();
        // The file is named after the current time in milliseconds with a ".jpg" suffix.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // Produces a content Uri whose authority is the package name plus ".fileprovider"; this
        // must match the FileProvider declared for the app, or getUriForFile throws.
        mCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        // Gives the camera app permission to write the photo through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    void onReadExternalStorageDenied() {
        // A plain denial and a "never ask again" denial get different messages; both cancel the
        // choice.
        refused("没有读取存储权限，无法选择图片");
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    void onReadExternalStorageNeverAskAgain() {
        refused("读取存储权限已被禁止，请在设置中开启");
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onCameraDenied() {
        refused("没有相机权限，无法拍照");
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onCameraNeverAskAgain() {
        refused("相机权限已被禁止，请在设置中开启");
    }

    private void refused(String message) {
        // Shows the toast and then cancels, so the chooser waiting on the result still gets an
        // answer.
        showToast(message);
        onCancelFileChoose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher; without this, a granted permission would never
        // continue into openAlbum or openCamera.
        MediaActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass call above.
        if (requestCode != REQUEST_ALBUM && requestCode != REQUEST_CAMERA) return;
        // The album answers in data.getData(), which is null when there is no data. The camera
        // answers through the saved mCameraUri.
        Uri uri = requestCode == REQUEST_ALBUM ? (data == null ? null : data.getData()) : mCameraUri;
        // A cancelled capture still has a non-null mCameraUri, but its result code is not
        // RESULT_OK, so it ends in onCancelFileChoose.
        if (resultCode == Activity.RESULT_OK && uri != null) {
            onFileChoose(uri);
        } else {
            onCancelFileChoose();
        }
    }
}
