// Stand-in for the BroadLink BLE-config SDK, written for this project because no registry serves it.
package cn.com.broadlink.bleconfig.bean;

/** The same Wi-Fi settings, for the second BLE config protocol. */
public class BLEConfigInfoV2 extends BLEConfigInfo {
}
