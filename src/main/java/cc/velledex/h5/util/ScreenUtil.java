/*
 * Screen measures in pixels. statusBarHeight is looked up once, when the class loads, from the
 * system "status_bar_height" dimension, and is 0 if that dimension is missing.
 */
package cc.velledex.h5.util;

import android.content.res.Resources;

public class ScreenUtil {

    /** The device's status bar height in px. */
    public static int statusBarHeight = getStatusBarHeight();

    private static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int px2dip(float px) {
        // Adding 0.5 before truncating rounds to the nearest integer: 45 px at density 2 gives
        // 22.5, plus 0.5 is 23.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
