/*
 * Connects a WebView page to native features: handler receives an action name, a parameter map and
 * a request id from the page, then runs scanning, location, permission, Wi‑Fi, Bluetooth,
 * notification, push-consent or BLSmartHomeAPI/BLSBLEConfigApi calls and answers through call_H5,
 * callbackOnce or callback with that id. Some replies come later: permission prompts, the scanner
 * and the SDK calls answer from their callbacks. The Bluetooth enable dialog answers through
 * onActivityResult, which must be forwarded here by the hosting Activity. Two pieces of state are
 * shared: mPushRegistrationId, filled by a broadcast and pushed to the page as config, and
 * mCallId, the id waiting for the Bluetooth result. The constructor registers the broadcast
 * receiver and destroy must unregister it.
 */
package cc.velledex.h5.h5;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cc.velledex.h5.BuildConfig;
import cc.velledex.h5.MyApp;
import cc.velledex.h5.R;
import cc.velledex.h5.common.OnEventP;
import cc.velledex.h5.modules.location.LocationHelper;
import cc.velledex.h5.util.IntentUtils;
import cc.velledex.h5.util.MyThreadSwitch;
import cc.velledex.h5.util.PreferencesUtil;
import cc.velledex.h5.util.ScreenUtil;
import cc.velledex.h5.util.SystemUtils;
import cc.velledex.h5.util.WebUtil;

import cn.bertsir.zbar.Qr.ScanResult;
import cn.bertsir.zbar.QrConfig;
import cn.bertsir.zbar.QrManager;
import cn.bertsir.zbar.utils.PermissionUtils;
import cn.com.broadlink.bleconfig.BLSBLEConfigApi;
import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfoV2;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushCollectControl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class H5Logic extends H5Interface {

    /**
     * Opaque ARGB colours for the scanner screen. COLOR_ACTION_BAR fills its title bar, and
     * COLOR_BLUE_1 draws the scan frame corners and the scan line in qrScan.
     */
    public static final int COLOR_ACTION_BAR = 0xFF3E3E3E;
    public static final int COLOR_BLUE_1 = 0xFF3481ED;

    private static final String TAG = H5Logic.class.getSimpleName();

    /**
     * Request code that requestEnableBluetooth passes to startActivityForResult. onActivityResult
     * matches on it to answer the waiting page request.
     */
    public static final int REQUEST_ENABLE_BT = 12001;

    /**
     * Id of the page request waiting for the Bluetooth enable dialog, set in
     * requestEnableBluetooth and read in onActivityResult. There is only one slot, so a second
     * requestEnable before the first result arrives replaces the earlier id.
     */
    private String mCallId = null;

    /**
     * Push registration id taken from the "app.push.register" broadcast. It stays null until that
     * broadcast arrives, and config_PushRegistrationId sends nothing while it is null.
     */
    private String mPushRegistrationId = null;

    public H5Logic(Activity activity, WebView webView, ViewGroup maskLayout) {
        super(activity, webView, maskLayout);
        // Field initializers run after super(...) returns and before this body, so
        // mBroadcastReceiver is already assigned here even though it is declared below.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("app.push.register");
        ContextCompat.registerReceiver(activity, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Pairs with the registration in the constructor and belongs where the page host is torn down.
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so a second call fails.
     */
    public void destroy() {
        mActivity.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Stores the id and pushes it to the page at once. Together with the call in the privacy
     * branch, the page receives the id whether the broadcast comes before or after consent.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("app.push.register".equals(intent.getAction())) {
                mPushRegistrationId = intent.getStringExtra("registrationId");
                config_PushRegistrationId();
            }
        }
    };

    /**
     * Sends the id as a one-key config update such as {"pushRegistrationId": id}, with no request
     * id attached.
     */
    private void config_PushRegistrationId() {
        if (mPushRegistrationId != null) {
            Map<String, Object> config = new HashMap<>();
            config.put("pushRegistrationId", mPushRegistrationId);
            config(config);
        }
    }

    /**
     * When the base class invokes init, the page receives the first config push.
     */
    @Override
    protected void init() {
        config();
    }

    /**
     * Takes the base class's config map, adds the status bar height converted from pixels to dp by
     * ScreenUtil, and pushes it without a request id. The page can ask for it again through the
     * "config" action.
     */
    public void config() {
        Map<String, Object> map = getConfig();
        map.put("statusBarHeight", ScreenUtil.px2dip(ScreenUtil.statusBarHeight));
        config(map);
    }

    /**
     * Dispatches one page request by action name, and unknown actions get no reply. exitApp and
     * customerService also send nothing back. Branches that switch on params "method" need that
     * key to be present, because a switch on a null String throws NullPointerException. An
     * unrecognised method falls through without a reply.
     */
    @Override
    protected void handler(String action, Map<String, Object> params, String id) {
        if ("config".equals(action)) {
            config();
        } else if ("exitApp".equals(action)) {
            // Finishes every activity on the app's stack, so no reply goes back to the page.
            MyApp.getStack().finishAllActivity();
        } else if ("customerService".equals(action)) {
            // Hands the phone number to IntentUtils.call, and no reply is sent.
            String phone = (String) params.get("phone");
            IntentUtils.call(mActivity, phone);
        } else if ("codeScan".equals(action)) {
            // Only a successful scan replies, with the scanned text under "result". This callback
            // has no failure path.
            qrScan(params, new QrManager.OnScanResultCallback() {
                @Override
                public void onScanSuccess(ScanResult result) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result.content);
                    call_H5("codeScan", map, id);
                }
            });
        } else if ("checkAppVersions".equals(action)) {
            // The update dialog appears only when both fields are present and SystemUtils.isUpdate
            // returns true for the built VERSION_NAME against the page's androidVersion. Any other
            // case shows the "no updates" toast and sends no reply.
            Object androidVersion = params.get("androidVersion");
            Object androidDownloadUrl = params.get("androidDownloadUrl");
            if (androidVersion != null && androidDownloadUrl != null && SystemUtils.isUpdate(BuildConfig.VERSION_NAME, (String) androidVersion)) {
                showDialog_Update((String) androidDownloadUrl);
            } else {
                toast(mActivity.getString(R.string.no_updates));

            }
        } else if ("faceAuth".equals(action)) {
            // faceAuth is accepted but not handled
        } else if ("currentPosition".equals(action)) {
            // Each location reply goes back under the same action name and request id that the
            // page used.
            LocationHelper.getCurrentPosition(mActivity, params, new OnEventP<Map<String, Object>>() {
                @Override
                public void onEvent(Map<String, Object> result) {
                    call_H5("currentPosition", result, id);
                }
            });
        } else if ("startLocation".equals(action)) {
            LocationHelper.startLocation(mActivity, params, new OnEventP<Map<String, Object>>() {
                @Override
                public void onEvent(Map<String, Object> result) {
                    call_H5("startLocation", result, id);
                }
            });
        } else if ("stopLocation".equals(action)) {
            LocationHelper.stopLocation(mActivity, params, new OnEventP<Map<String, Object>>() {
                @Override
                public void onEvent(Map<String, Object> result) {
                    call_H5("stopLocation", result, id);
                }
            });
        } else if ("isLocationEnabled".equals(action)) {
            Object provider = params.get("provider");
            // The provider defaults to GPS when the page gives none.
            boolean result = LocationHelper.isLocationEnabled(mActivity, provider != null ? (String) provider : LocationManager.GPS_PROVIDER);
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            call_H5("isLocationEnabled", map, id);
        } else if ("startIntent".equals(action)) {
            // The reply carries whatever IntentUtils.startIntent returns for the page's action and
            // url strings.
            boolean flag = IntentUtils.startIntent(mActivity, (String) params.get("action"), (String) params.get("url"));
            Map<String, Object> map = new HashMap<>();
            map.put("result", flag);
            call_H5("startIntent", map, id);

        } else if ("checkPermission".equals(action)) {
            // permissionGroups is required, and a missing list throws NullPointerException at
            // toArray. The optional tip is handed to request. The page gets true only from
            // onGranted and false from onDenied.
            List<String> permissionGroups = (List<String>) params.get("permissionGroups");
            String tip = null;
            if (params.containsKey("tip")) {
                tip = (String) params.get("tip");
            }
            PermissionUtils.permission(mActivity, permissionGroups.toArray(new String[permissionGroups.size()])).callback(new PermissionUtils.FullCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", true);
                    call_H5("checkPermission", map, id);
                }

                @Override
                public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", false);
                    call_H5("checkPermission", map, id);
                }
            }).request(tip);
        } else if ("clearCache".equals(action)) {
            Object type = params.get("type");
            // A missing type is passed on as null. The reply is always true once clearCache
            // returns.
            WebUtil.clearCache(mActivity, type != null ? (String) type : null);
            Map<String, Object> result = new HashMap<>();
            result.put("result", true);
            call_H5("clearCache", result, id);
        } else if ("BLSmartHomeAPI".equals(action)) {
            String tip = null;
            if (params.containsKey("tip")) {
                tip = (String) params.get("tip");
            }
            // From Android 12 (API S), BLUETOOTH_ADVERTISE and BLUETOOTH_SCAN are runtime
            // permissions, so they are requested first. A denial replies {"result": false} without
            // touching the SDK, while older versions go straight to the handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionUtils.permission(mActivity, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN).callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        handler_BLSmartHomeAPI(params, id);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", false);
                        call_H5("BLSmartHomeAPI", map, id);
                    }
                }).request(tip);

            } else {
                handler_BLSmartHomeAPI(params, id);
            }
        } else if ("BLBLEConfigApi".equals(action)) {
            String tip = null;
            if (params.containsKey("tip")) {
                tip = (String) params.get("tip");
            }
            // Same permission gate as the BLSmartHomeAPI branch, replying under "BLBLEConfigApi"
            // when denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionUtils.permission(mActivity, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN).callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        handler_BLBLEConfigApi(params, id);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", false);
                        call_H5("BLBLEConfigApi", map, id);
                    }
                }).request(tip);

            } else {
                handler_BLBLEConfigApi(params, id);
            }
        } else if ("WifiManager".equals(action)) {
            Map<String, Object> map = new HashMap<>();
            // The WifiManager comes from the application context rather than the activity. Each
            // method replies once, and getScanResults places the raw result list in the map.
            switch ((String) params.get("method")) {
                case "isWifiEnabled":
                    map.put("result", ((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
                    callbackOnce(map, id);
                    break;
                case "startScan":
                    map.put("result", ((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan());
                    callbackOnce(map, id);
                    break;
                case "getScanResults":
                    map.put("result", ((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults());
                    callbackOnce(map, id);
                    break;
            }
        } else if ("LocationManager".equals(action)) {
            // The optional nested "params" map carries the provider and location options. An empty
            // map stands in when it is absent, so isEnabled falls back to GPS.
            Map<String, Object> p;
            if (params.containsKey("params")) {
                p = (Map<String, Object>) params.get("params");
            } else {
                p = new HashMap<>();
            }
            Map<String, Object> map = new HashMap<>();
            switch ((String) params.get("method")) {
                case "isEnabled":
                    map.put("result", LocationHelper.isLocationEnabled(mActivity, p.containsKey("provider") ? (String) p.get("provider") : LocationManager.GPS_PROVIDER));
                    callbackOnce(map, id);
                    break;
                case "currentPosition":
                    // currentPosition and stopLocation answer through callbackOnce, while
                    // startLocation below is the only call in this file that uses callback.
                    LocationHelper.getCurrentPosition(mActivity, p, result -> callbackOnce(result, id));
                    break;
                case "startLocation":
                    LocationHelper.startLocation(mActivity, p, result -> callback(result, id));
                    break;
                case "stopLocation":
                    LocationHelper.stopLocation(mActivity, p, result -> callbackOnce(result, id));
                    break;
            }
        } else if ("BluetoothManager".equals(action)) {
            String tip = null;
            if (params.containsKey("tip")) {
                tip = (String) params.get("tip");
            }
            switch ((String) params.get("method")) {
                case "isEnabled":
                    // A device without a Bluetooth adapter reports false instead of throwing.
                    BluetoothAdapter bluetoothAdapter = mActivity.getApplicationContext().getSystemService(BluetoothManager.class).getAdapter();
                    Map<String, Object> map = new HashMap<>();
                    if (bluetoothAdapter == null) {
                        map.put("result", false);
                    } else {
                        map.put("result", bluetoothAdapter.isEnabled());
                    }
                    callbackOnce(map, id);
                    break;
                case "requestEnable":
                    // From Android 12, launching the enable dialog needs BLUETOOTH_CONNECT. On
                    // grant the answer comes later through onActivityResult, and on denial the
                    // page gets false at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PermissionUtils.permission(mActivity, Manifest.permission.BLUETOOTH_CONNECT).callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(List<String> permissionsGranted) {
                                requestEnableBluetooth(id);
                            }

                            @Override
                            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("result", false);
                                callbackOnce(map, id);
                            }
                        }).request(tip);


                    } else {
                        requestEnableBluetooth(id);
                    }
                    break;
            }
        } else if ("privacy".equals(action)) {
            Map<String, Object> map = new HashMap<>();
            // With "set" present this branch records consent. Without it, it reads back the stored
            // flag, which defaults to false.
            if (params.containsKey("set")) {
                Boolean set = (Boolean) params.get("set");
                Context context = mActivity.getApplicationContext();
                // On consent, JPush data collection features are switched off before setAuth and
                // init run, and a registration id received earlier is pushed to the page. Any
                // other value only calls setAuth with that value.
                if (Boolean.TRUE.equals(set)) {
                    JPushInterface.setDebugMode(false);
                    JPushInterface.setSmartPushEnable(context, false);
                    JPushInterface.setGeofenceEnable(context, false);
                    JPushInterface.setLinkMergeEnable(context, false);
                    JCollectionAuth.enableAppTerminate(context, false);
                    JPushCollectControl.Builder builder = new JPushCollectControl.Builder();
                    builder.imei(false);
                    builder.bssid(false);
                    builder.cell(false);
                    builder.mac(false);
                    builder.imsi(false);
                    builder.ssid(false);
                    builder.wifi(false);
                    JPushInterface.setCollectControl(context, builder.build());
                    // This branch runs only when set is TRUE, so setAuth receives true here.
                    JCollectionAuth.setAuth(context, set);
                    JPushInterface.init(context);
                    config_PushRegistrationId();
                } else {
                    JCollectionAuth.setAuth(context, set);
                }
                // The stored flag is what later reads without "set" return.
                PreferencesUtil.putBoolean("privacy", set);
                map.put("result", true);
                callbackOnce(map, id);
            } else {
                map.put("result", PreferencesUtil.getBoolean("privacy", false));
                callbackOnce(map, id);
            }
        } else if ("language".equals(action)) {
            // Reports the language code of the current configuration's primary locale, for example
            // "en".
            String language = mActivity.getResources().getConfiguration().locale.getLanguage();
            Map<String, Object> map = new HashMap<>();
            map.put("result", language);
            callbackOnce(map, id);
        } else if ("NotificationManager".equals(action)) {
            Map<String, Object> map = new HashMap<>();
            switch ((String) params.get("method")) {
                case "isEnabled":
                    // From Android O, the result also reflects channel importance; see
                    // areNotificationsEnabled.
                    map.put("result", areNotificationsEnabled());
                    callbackOnce(map, id);
                    break;
                case "requestEnable":
                    // Opens the app's notification settings screen. true means only that
                    // startActivity did not throw, not that the user enabled anything. Below
                    // Lollipop the intent has no action, and any exception from startActivity
                    // yields false.
                    try {
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", mActivity.getPackageName());
                            intent.putExtra("app_uid", mActivity.getApplicationInfo().uid);
                        }
                        mActivity.startActivity(intent);
                        map.put("result", true);
                    } catch (Exception e) {
                        map.put("result", false);
                    }
                    callbackOnce(map, id);
                    break;
            }

        }
    }

    /**
     * Cancel and dismiss do nothing. Only the confirm button opens the download url through
     * IntentUtils.openUrl.
     */
    private void showDialog_Update(final String url) {
        new AlertDialog.Builder(mActivity).setTitle(R.string.tips).setMessage(R.string.discovered_new_version).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                IntentUtils.openUrl(mActivity, url);
            }
        }).show();
    }

    /**
     * Builds a QrConfig from optional page params and starts the scanner, which hands results to
     * callback. "type" and "barcode" are matched without regard to case. Unknown names fall back
     * to TYPE_ALL and 25, the same values used when the key is absent. A key present with a null
     * value throws NullPointerException at toLowerCase.
     */
    public void qrScan(Map<String, Object> params, QrManager.OnScanResultCallback callback) {
        int type = QrConfig.TYPE_ALL;
        if (params.containsKey("type")) {
            switch (((String) params.get("type")).toLowerCase()) {
                case "qrcode":
                    type = QrConfig.TYPE_QRCODE;
                    break;
                case "barcode":
                    type = QrConfig.TYPE_BARCODE;
                    break;
                case "custom":
                    type = QrConfig.TYPE_CUSTOM;
                    break;
                default:
                    type = QrConfig.TYPE_ALL;
                    break;
            }
        }
        // zbar symbol type used in custom mode
        int recognize_barcode = 25;
        // The barcode format chosen here is always passed to the builder, whatever scan type was
        // selected.
        if (params.containsKey("barcode")) {
            switch (((String) params.get("barcode")).toLowerCase()) {
                case "isbn10":
                    recognize_barcode = 10;
                    break;
                case "upca":
                    recognize_barcode = 12;
                    break;
                case "upce":
                    recognize_barcode = 9;
                    break;
                case "ean8":
                    recognize_barcode = 8;
                    break;
                case "code39":
                    recognize_barcode = 39;
                    break;
                case "pdf417":
                    recognize_barcode = 57;
                    break;
                case "code93":
                    recognize_barcode = 93;
                    break;
                case "codabar":
                    recognize_barcode = 38;
                    break;
                case "databar":
                    recognize_barcode = 34;
                    break;
                case "isbn13":
                    recognize_barcode = 14;
                    break;
                case "code128":
                    recognize_barcode = 128;
                    break;
                case "ean13":
                    recognize_barcode = 13;
                    break;
                case "i25":
                    recognize_barcode = 25;
                    break;
                case "databar_exp":
                    recognize_barcode = 35;
                    break;
                default:
                    recognize_barcode = 25;
                    break;
            }
        }
        // Each screen text uses a string resource unless the page supplies its own value.
        String title_text = mActivity.getString(R.string.code_scan);
        if (params.containsKey("title_text")) {
            title_text = (String) params.get("title_text");
        }
        String des_text = mActivity.getString(R.string.identify_qr_code);
        if (params.containsKey("des_text")) {
            des_text = (String) params.get("des_text");
        }
        String open_album_text = mActivity.getString(R.string.select_image_identify);
        if (params.containsKey("open_album_text")) {
            open_album_text = (String) params.get("open_album_text");
        }
        // setShowDes(false) keeps the description hidden, so des_text does not appear on screen
        // with this configuration.
        QrConfig qrConfig = new QrConfig.Builder()
                .setTitleText(title_text)//扫一扫界面的标题
                .setDesText(des_text)//扫一扫界面的自定义文本说明。
                .setOpenAlbumText(open_album_text)//扫一扫界面的相册文字
                .setShowDes(false)//是否显示扫一扫界面的自定义文本说明
                .setShowLight(true)//是否显示闪光灯按钮
                .setShowTitle(true)//是否显示标题栏
                .setShowAlbum(true)//是否显示相册按钮
                .setNeedCrop(false)//扫描成功后是否把图片切割成设定的View大小
                .setDoubleEngine(false)//是否开启双引擎识别
                .setCornerColor(COLOR_BLUE_1)//设置扫描框颜色
                .setLineColor(COLOR_BLUE_1)//设置扫描线颜色
                .setLineSpeed(2000)//设置扫描线速度
                .setScanType(type)//设置扫码类型
                .setScanViewType(1)//设置扫描框类型
                .setCustombarcodeformat(recognize_barcode)//设置自定义条码格式
                .setPlaySound(true)//是否扫描成功后发出声音
                .setIsOnlyCenter(true)//是否只识别框中区域
                .setTitleBackgroudColor(COLOR_ACTION_BAR) //扫一扫界面的背景颜色
                .setTitleTextColor(Color.WHITE)//扫一扫界面的标题文字颜色
                .create();
        QrManager.getInstance().init(qrConfig).startScan(mActivity, callback);
    }

    /**
     * Stores id in mCallId before launching the system dialog, because the reply is sent from
     * onActivityResult and the hosting Activity must forward that call here.
     */
    public void requestEnableBluetooth(String id) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mCallId = id;
        // 启动activity并返回结果
        mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Runs the chosen BLSmartHomeAPI method inside the lambda given to create and passes the reply
     * map to event.onEvent. The overridden callback then sends it to the page, reading the request
     * id back from the map where the lambda stored it.
     */
    public void handler_BLSmartHomeAPI(Map<String, Object> params, String id) {
        new MyThreadSwitch<Map<String, Object>>() {
            @Override
            public void callback(Map<String, Object> event) {
                call_H5("BLSmartHomeAPI", event, (String) event.get("id"));
            }
        }.create(event -> {
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            BLSmartHomeAPI smartHomeAPI = BLSmartHomeAPI.getInstanceBLNetwork(mActivity.getApplicationContext());
            String result = "0";
            switch ((String) params.get("method")) {
                case "sdkInit":
                    result = smartHomeAPI.sdkInit((String) params.get("params"));
                    break;
                case "deviceEasyConfig":
                    result = smartHomeAPI.deviceEasyConfig((String) params.get("action"), (String) params.get("params"));
                    break;
                case "deviceAPConfig":
                    result = smartHomeAPI.deviceAPConfig((String) params.get("action"), (String) params.get("params"));
                    break;
                case "deviceProbe":
                    result = smartHomeAPI.deviceProbe((String) params.get("action"), (String) params.get("params"));
                    break;
                case "devicePair":
                    result = smartHomeAPI.devicePair((String) params.get("action"), (String) params.get("params"));
                    break;
                case "deviceControl":
                    result = smartHomeAPI.deviceControl((String) params.get("action"), (String) params.get("params"));
                    break;
            }
            // The SDK's string result is mapped as follows: null stays null, "0" becomes the
            // integer 0, and any other text is parsed into a JsonObject. For example, {"status":0}
            // arrives as an object. Text that Gson cannot read as an object becomes 0. An unknown
            // method keeps the initial "0", so it also replies 0.
            if (result == null) {
                map.put("result", null);
            } else if ("0".equals(result)) {
                map.put("result", 0);
            } else {
                try {
                    map.put("result", new Gson().fromJson(result, JsonObject.class));
                } catch (Exception e) {
                    map.put("result", 0);
                }
            }
            event.onEvent(map);
        });
    }

    /**
     * Works like handler_BLSmartHomeAPI, except that the two startDeviceConfig methods reply later
     * from their SDK callback instead of at the end of the lambda.
     */
    public void handler_BLBLEConfigApi(final Map<String, Object> params, String id) {
        new MyThreadSwitch<Map<String, Object>>() {
            @Override
            public void callback(Map<String, Object> event) {
                call_H5("BLBLEConfigApi", event, (String) event.get("id"));
            }
        }.create(event -> {
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            Gson gson = new Gson();
            switch ((String) params.get("method")) {
                case "init":
                    BLSBLEConfigApi.init(mActivity.getApplication());
                    map.put("result", true);
                    break;
                case "isDeviceConfigSending":
                    map.put("result", BLSBLEConfigApi.isDeviceConfigSending());
                    break;
                case "stopSendCmd":
                    map.put("result", BLSBLEConfigApi.stopSendCmd());
                    break;
                case "startDeviceConfigWithInfo":
                    // "params" must be a map holding configInfo as JSON text and a numeric
                    // timeout. A familyKey entry, when given, overrides the one parsed from
                    // configInfo. The timeout cast requires a Double; for example, 30000.0 becomes
                    // 30000L.
                    Map<String, Object> configParams = (Map<String, Object>) params.get("params");
                    String configInfo = (String) configParams.get("configInfo");
                    BLEConfigInfo bleConfigInfo = gson.fromJson(configInfo, BLEConfigInfo.class);
                    if (configParams.containsKey("familyKey")) {
                        bleConfigInfo.setFamilyKey((String) configParams.get("familyKey"));
                    }
                    long timeout = ((Double) configParams.get("timeout")).longValue();
                    // The callback fills the same map the lambda created. onConfigResult adds info
                    // true and the callback data, converted to a JsonObject by a Gson round trip,
                    // then replies. onStopped adds stopped and replies. onTimeout only records
                    // timeout in the map.
                    BLSBLEConfigApi.startDeviceConfigWithInfo(bleConfigInfo, timeout, new OnBLEConfigCallback() {
                        @Override
                        public void onConfigResult(BLEConfigCallbackInfo bleConfigCallbackInfo) {
                            map.put("info", true);
                            try {
                                map.put("result", gson.fromJson(gson.toJson(bleConfigCallbackInfo), JsonObject.class));
                            } catch (Exception e) {
                                // result stays unset if the info cannot be converted
                            }
                            event.onEvent(map);
                        }

                        @Override
                        public void onTimeout() {
                            map.put("timeout", true);
                        }

                        @Override
                        public void onStopped() {
                            map.put("stopped", true);
                            event.onEvent(map);
                        }
                    });
                    // the result is reported from the config callback
                    return;
                // Same flow as startDeviceConfigWithInfo, using BLEConfigInfoV2 and
                // startDeviceConfigWithInfoV2. The return again skips the reply at the end of the
                // lambda.
                case "startDeviceConfigWithInfoV2":
                    Map<String, Object> configParamsV2 = (Map<String, Object>) params.get("params");
                    String configInfoV2 = (String) configParamsV2.get("configInfo");
                    BLEConfigInfoV2 bleConfigInfoV2 = gson.fromJson(configInfoV2, BLEConfigInfoV2.class);
                    if (configParamsV2.containsKey("familyKey")) {
                        bleConfigInfoV2.setFamilyKey((String) configParamsV2.get("familyKey"));
                    }
                    long timeoutV2 = ((Double) configParamsV2.get("timeout")).longValue();
                    BLSBLEConfigApi.startDeviceConfigWithInfoV2(bleConfigInfoV2, timeoutV2, new OnBLEConfigCallback() {
                        @Override
                        public void onConfigResult(BLEConfigCallbackInfo bleConfigCallbackInfo) {
                            map.put("info", true);
                            try {
                                map.put("result", gson.fromJson(gson.toJson(bleConfigCallbackInfo), JsonObject.class));
                            } catch (Exception e) {
                                // result stays unset if the info cannot be converted
                            }
                            event.onEvent(map);
                        }

                        @Override
                        public void onTimeout() {
                            map.put("timeout", true);
                        }

                        @Override
                        public void onStopped() {
                            map.put("stopped", true);
                            event.onEvent(map);
                        }
                    });
                    return;
                case "stopDeviceConfig":
                    map.put("result", BLSBLEConfigApi.stopDeviceConfig());
                    break;
                case "startBleReceiveService":
                    map.put("result", BLSBLEConfigApi.startBleReceiveService());
                    break;
                case "stopBleReceiveService":
                    map.put("result", BLSBLEConfigApi.stopBleReceiveService());
                    break;
            }
            // Reached by the synchronous methods and by unknown methods. An unknown method replies
            // with only the id in the map.
            event.onEvent(map);
        });
    }


    /**
     * From Android O, returns false if notifications are off for the app or if any channel is at
     * IMPORTANCE_NONE. For example, two channels with one blocked gives false, while no channels
     * at all gives true when app-level notifications are on. Earlier versions rely on
     * NotificationManagerCompat.
     */
    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean isEnabled = notificationManager.areNotificationsEnabled();
            if (!isEnabled) {
                return false;
            } else {
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mActivity);
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }

    /**
     * Pushes a config update with a null id, so it is not tied to any page request.
     */
    public void config(Map<String, Object> params) {
        call_H5("config", params, null);
    }

    public void toast(Map<String, Object> params) {
        call_H5("toast", params, null);
    }

    /**
     * Wraps plain text as {"message": text} and sends it through the map overload above.
     */
    public void toast(String text) {
        Map<String, Object> params = new HashMap<>();
        params.put("message", text);
        toast(params);
    }

    /**
     * Only REQUEST_ENABLE_BT is handled. RESULT_OK gives true and any other code, such as the user
     * declining, gives false, replied once to mCallId. Other request codes send nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Map<String, Object> map = new HashMap<>();
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                map.put("result", resultCode == Activity.RESULT_OK);
                callbackOnce(map, mCallId);
                break;
        }
    }
}
