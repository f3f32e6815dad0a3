// Stand-in for the zbar scanner library (cn.bertsir.zbar), written for this
// project because no reachable registry serves the library.
// The "camera" is an image file named by the system property qr.camera.image;
// it is decoded with ZXing.
package cn.bertsir.zbar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.bertsir.zbar.Qr.ScanResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The scan runs synchronously on the calling thread. Only when ZXing finds a code among the
 * formats allowed by the QrConfig given to init is the text posted to onScanSuccess on the main
 * looper; those are QR plus the one-dimensional set when init was never called. The activity
 * argument is ignored here, unlike the library, whose startScan opens its own camera scanning
 * screen from that activity.
 */
public class QrManager {

    public static final String CAMERA_IMAGE_PROPERTY = "qr.camera.image";

    private static final QrManager INSTANCE = new QrManager();

    private QrConfig options;

    public static QrManager getInstance() {
        return INSTANCE;
    }

    public QrManager init(QrConfig options) {
        this.options = options;
        return this;
    }

    public void startScan(Activity activity, OnScanResultCallback resultCallback) {
        String text = scanCameraImage();
        if (text == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                resultCallback.onScanSuccess(new ScanResult(text));
            }
        });
    }

    private String scanCameraImage() {
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        List<BarcodeFormat> formats = allowedFormats();
        if (formats.isEmpty()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new MultiFormatReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private List<BarcodeFormat> allowedFormats() {
        int scanType = options != null ? options.getScanType() : QrConfig.TYPE_ALL;
        List<BarcodeFormat> formats = new ArrayList<>();
        switch (scanType) {
            case QrConfig.TYPE_QRCODE:
                formats.add(BarcodeFormat.QR_CODE);
                break;
            case QrConfig.TYPE_BARCODE:
                addOneDimensional(formats);
                break;
            case QrConfig.TYPE_CUSTOM:
                BarcodeFormat format = zbarSymbolToFormat(options.getCustombarcodeformat());
                if (format != null) {
                    formats.add(format);
                }
                break;
            default:
                formats.add(BarcodeFormat.QR_CODE);
                addOneDimensional(formats);
                break;
        }
        return formats;
    }

    private static void addOneDimensional(List<BarcodeFormat> formats) {
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.UPC_A);
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.CODE_93);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.CODABAR);
        formats.add(BarcodeFormat.ITF);
        formats.add(BarcodeFormat.RSS_14);
        formats.add(BarcodeFormat.RSS_EXPANDED);
    }

    // zbar symbol numbers -> ZXing formats
    private static BarcodeFormat zbarSymbolToFormat(int symbol) {
        switch (symbol) {
            case 8:
                return BarcodeFormat.EAN_8;
            case 9:
                return BarcodeFormat.UPC_E;
            case 10: // isbn10
            case 13:
            case 14: // isbn13
                return BarcodeFormat.EAN_13;
            case 12:
                return BarcodeFormat.UPC_A;
            case 25:
                return BarcodeFormat.ITF;
            case 34:
                return BarcodeFormat.RSS_14;
            case 35:
                return BarcodeFormat.RSS_EXPANDED;
            case 38:
                return BarcodeFormat.CODABAR;
            case 39:
                return BarcodeFormat.CODE_39;
            case 57:
                return BarcodeFormat.PDF_417;
            case 93:
                return BarcodeFormat.CODE_93;
            case 128:
                return BarcodeFormat.CODE_128;
            default:
                return null;
        }
    }

    public interface OnScanResultCallback {
        void onScanSuccess(ScanResult result);
    }
}
