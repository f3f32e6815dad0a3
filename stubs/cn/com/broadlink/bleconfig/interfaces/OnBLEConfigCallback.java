// Stand-in for the BroadLink BLE-config SDK, written for this project because no registry serves it.
package cn.com.broadlink.bleconfig.interfaces;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;

public interface OnBLEConfigCallback {

    void onConfigResult(BLEConfigCallbackInfo info);

    void onTimeout();

    void onStopped();
}
