/*
 * Global settings: a server address that starts as DEFAULT_URL and can be replaced at runtime,
 * plus paths under external storage, the media one ending in "Camera/".
 */
package cc.velledex.h5.common;

import android.os.Environment;

public class Config {
    public static final String DEFAULT_URL = "http://h5shell.example";
    public static String MOBILE_SERVER = DEFAULT_URL;

    public static void setServerUrl(String url) {
        MOBILE_SERVER = url;
    }

    // 外部存储卡(sdcard)
    public static final String EXTERNAL_PATH_BASE = Environment.getExternalStorageDirectory().getPath();
    public static final String EXTERNAL_PATH = EXTERNAL_PATH_BASE + "/";
    public static final String EXTERNAL_PATH_MEDIA = EXTERNAL_PATH + "Camera/";

}
