/*
 * Base activity that gives subclasses one lazily built progress dialog, toast shortcuts through
 * ToastUtil and small view helpers. showProgressDialog and closeProgressDialog share the
 * progressDialog field, and onDestroy closes any dialog still showing.
 */
package cc.velledex.h5.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cc.velledex.h5.util.ToastUtil;

public abstract class UIActivity extends BaseActivity {

    /**
     * Created on first show and set back to null when a showing dialog is closed, so each show
     * after a close builds a fresh dialog.
     */
    ProgressDialog progressDialog;

    public void showProgressDialog() {
        showProgressDialog(null);
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, null);
    }

    public void showProgressDialog(String message, DialogInterface.OnCancelListener onCancelListener) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // A dialog already on screen is left as is, so a second call changes neither its message
        // nor its cancel listener.
        if (progressDialog != null && progressDialog.isShowing()) return;
        if (TextUtils.isEmpty(message)) progressDialog.setMessage("正在加载中...");
        else progressDialog.setMessage(message);
        progressDialog.setOnCancelListener(onCancelListener);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showToast(CharSequence text) {
        ToastUtil.showToast(text);
    }

    public void showToast(int resId) {
        ToastUtil.showToast(resId);
    }

    public String getEditContent(EditText editText) {
        return editText.getText().toString().trim();
    }

    public void setVisibility(int visibility, View... views) {
        if (views == null || views.length == 0) return;
        for (View v : views) {
            // Null entries are skipped, so one missing view does not stop the others from
            // changing.
            if (v == null) continue;
            v.setVisibility(visibility);
        }
    }

    @Override
    public UIActivity getThis() {
        return this;
    }

    @Override
    protected void onDestroy() {
        closeProgressDialog();
        super.onDestroy();
    }

}
