// Stand-in for the zbar scanner library (cn.bertsir.zbar), written for this
// project because no reachable registry serves the library.
package cn.bertsir.zbar;

public class QrConfig {

    // scan types
    public static final int TYPE_QRCODE = 1;
    public static final int TYPE_BARCODE = 2;
    public static final int TYPE_ALL = 3;
    public static final int TYPE_CUSTOM = 4;

    private final int scanType;
    private final int customBarcodeFormat;

    private QrConfig(Builder builder) {
        this.scanType = builder.scanType;
        this.customBarcodeFormat = builder.customBarcodeFormat;
    }

    public int getScanType() {
        return scanType;
    }

    public int getCustombarcodeformat() {
        return customBarcodeFormat;
    }

    public static class Builder {

        private int scanType = TYPE_ALL;
        private int customBarcodeFormat = 0;

        public Builder setScanType(int scanType) {
            this.scanType = scanType;
            return this;
        }

        // zbar symbol number, used when the scan type is TYPE_CUSTOM
        public Builder setCustombarcodeformat(int customBarcodeFormat) {
            this.customBarcodeFormat = customBarcodeFormat;
            return this;
        }

        // The setters below configure the scanner screen, which this stand-in does not have.

        public Builder setTitleText(String titleText) {
            // The argument is dropped and no getter returns it, unlike the library's QrConfig,
            // which keeps these screen settings for its scanner activity.
            return this;
        }

        public Builder setDesText(String desText) {
            return this;
        }

        public Builder setOpenAlbumText(String openAlbumText) {
            return this;
        }

        public Builder setShowDes(boolean showDes) {
            return this;
        }

        public Builder setShowLight(boolean showLight) {
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            return this;
        }

        public Builder setShowAlbum(boolean showAlbum) {
            return this;
        }

        public Builder setNeedCrop(boolean needCrop) {
            return this;
        }

        public Builder setDoubleEngine(boolean doubleEngine) {
            return this;
        }

        public Builder setCornerColor(int cornerColor) {
            return this;
        }

        public Builder setLineColor(int lineColor) {
            return this;
        }

        public Builder setLineSpeed(int lineSpeed) {
            return this;
        }

        public Builder setScanViewType(int scanViewType) {
            return this;
        }

        public Builder setPlaySound(boolean playSound) {
            return this;
        }

        public Builder setIsOnlyCenter(boolean isOnlyCenter) {
            return this;
        }

        public Builder setTitleBackgroudColor(int titleBackgroudColor) {
            return this;
        }

        public Builder setTitleTextColor(int titleTextColor) {
            return this;
        }

        public QrConfig create() {
            return new QrConfig(this);
        }
    }
}
