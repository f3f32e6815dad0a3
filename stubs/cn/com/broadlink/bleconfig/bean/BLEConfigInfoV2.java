// Stand-in for the BroadLink BLE-config SDK, written for this project because no registry serves it.
package cn.com.broadlink.bleconfig.bean;

/** Wi-Fi settings the page sends as JSON: {"ssid": ..., "password": ...}; familyKey is set separately. */
public class BLEConfigInfoV2 {

    public String ssid;
    public String password;
    public String familyKey;

    public void setFamilyKey(String familyKey) {
        this.familyKey = familyKey;
    }
}
