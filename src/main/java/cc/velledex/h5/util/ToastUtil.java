/*
 * Shows short toasts with the application context; the resource-id form looks up the text first
 * and then shows it the same way.
 */
package cc.velledex.h5.util;

import android.widget.Toast;

import cc.velledex.h5.MyApp;

public class ToastUtil {

    public static void showToast(CharSequence text) {
        Toast.makeText(MyApp.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        showToast(MyApp.getContext().getText(resId));
    }
}
