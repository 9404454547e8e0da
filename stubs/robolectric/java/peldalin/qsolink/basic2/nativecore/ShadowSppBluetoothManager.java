/*
 * Each of the three SPP notices is only recorded and printed by NativeCore.
 */
package peldalin.qsolink.basic2.nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import peldalin.qsolink.basic2.SppBluetoothManager;

/** Native core stand-in (see NativeCore): SppBluetoothManager's native methods. */
@Implements(SppBluetoothManager.class)
public class ShadowSppBluetoothManager {

    @Implementation
    protected void notifySppVerbose(String message) {
        NativeCore.call("notifySppVerbose", message);
    }

    @Implementation
    protected void notifySppStatus(boolean isConnected, String deviceName) {
        NativeCore.call("notifySppStatus", isConnected, deviceName);
    }

    @Implementation
    protected void notifyPttEvent(boolean isPressed) {
        NativeCore.call("notifyPttEvent", isPressed);
    }
}
