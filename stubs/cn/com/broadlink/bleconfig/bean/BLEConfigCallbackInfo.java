// Stand-in for the BroadLink BLE-config SDK, written for this project because no registry serves it.
package cn.com.broadlink.bleconfig.bean;

/** Result of a BLE config, written to JSON by Gson: {"status", "msg", "ssid", "did", "mac", "version"}. */
public class BLEConfigCallbackInfo {

    public int status;
    public String msg;
    public String ssid;
    public String did;
    public String mac;
    /** 1 for startDeviceConfigWithInfo, 2 for startDeviceConfigWithInfoV2. */
    public int version;
}
