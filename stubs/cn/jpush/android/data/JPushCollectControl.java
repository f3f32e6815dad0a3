// Stand-in for the JPush push SDK, written for this project because no reachable registry serves
// it. Only the members the app calls; see stubs/ in README.md.
package cn.jpush.android.data;

/** Which device data the SDK may collect; the stand-in collects none, whatever is chosen. */
public class JPushCollectControl {

    public static class Builder {
        public Builder imei(boolean allow) { return this; }

        public Builder bssid(boolean allow) { return this; }

        public Builder cell(boolean allow) { return this; }

        public Builder mac(boolean allow) { return this; }

        public Builder imsi(boolean allow) { return this; }

        public Builder ssid(boolean allow) { return this; }

        public Builder wifi(boolean allow) { return this; }

        public JPushCollectControl build() {
            return new JPushCollectControl();
        }
    }
}
