/*
 * Each of the ten MainActivity methods shadowed here only hands its name and arguments to
 * NativeCore, which records and prints them; nothing more happens.
 */
package peldalin.qsolink.basic2.nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import peldalin.qsolink.basic2.MainActivity;

/** Native core stand-in (see NativeCore): MainActivity's native methods. */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {

    @Implementation
    protected static void notifyAudioActivity(boolean isReceiving) {
        NativeCore.call("notifyAudioActivity", isReceiving);
    }

    @Implementation
    protected static void notifyKeyDetected(int keyCode, int action, int deviceId) {
        NativeCore.call("notifyKeyDetected", keyCode, action, deviceId);
    }

    @Implementation
    protected static void configRestored(String jsonContent) {
        NativeCore.call("configRestored", jsonContent);
    }

    @Implementation
    protected static void notifyPluginImported(boolean success) {
        NativeCore.call("notifyPluginImported", success);
    }

    @Implementation
    protected static void notifyCustomPhotoSet(String callsign, String uri) {
        NativeCore.call("notifyCustomPhotoSet", callsign, uri);
    }

    @Implementation
    protected static void notifyNetworkSwitchPending() {
        NativeCore.call("notifyNetworkSwitchPending");
    }

    @Implementation
    protected static void notifyAudioDeviceChanged() {
        NativeCore.call("notifyAudioDeviceChanged");
    }

    @Implementation
    protected static void notifyBlePttStatus(boolean connected, String deviceName, String deviceAddress) {
        NativeCore.call("notifyBlePttStatus", connected, deviceName, deviceAddress);
    }

    @Implementation
    protected static void notifyActivityResumed() {
        NativeCore.call("notifyActivityResumed");
    }

    @Implementation
    protected static void notifyActivityPaused() {
        NativeCore.call("notifyActivityPaused");
    }
}
