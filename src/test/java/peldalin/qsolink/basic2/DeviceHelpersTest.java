/*
 * Exercises MainActivity's static device helpers against Robolectric shadows: brightness and
 * keep-screen-on, screen wake-up, vibration, the beep tone, moving to background, the Wi-Fi lock,
 * Bluetooth audio reset, network and lifecycle callbacks, and permission requests. screen() and
 * btState() each idle the looper and reduce what they observe to one string, so a whole case fits
 * one assertEquals. Every test calls startApp() first.
 */
package peldalin.qsolink.basic2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static peldalin.qsolink.basic2.KeyEventsTest.keys;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager.LayoutParams;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;
import peldalin.qsolink.basic2.nativecore.NativeCore;

public class DeviceHelpersTest extends AppTestBase {

    // "brightness keepScreenOn"
    private String screen() {
        // Idles first so the window attributes reflect any work queued on the main looper.
        idle();
        LayoutParams p = activity.getWindow().getAttributes();
        // Worked example: brightness 0.5 with the flag set gives "0.5 true".
        return p.screenBrightness + " " + ((p.flags & LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void screenIsDimmedAndWokenUp() {
        startApp();
        MainActivity.setScreenBrightness(0.5f);
        assertEquals("0.5 true", screen());
        MainActivity.setScreenBrightness(0.02f);
        // At 0.02 the keep-screen-on flag is cleared, while at 0.5 it stays set.
        assertEquals("0.02 false", screen());
        MainActivity.wakeUpScreenNow();
        assertNull(ShadowPowerManager.getLatestWakeLock()); // screen on: no wake lock
        // -1.0 is WindowManager's BRIGHTNESS_OVERRIDE_NONE, so the window follows the system
        // brightness again.
        assertEquals("-1.0 true", screen());

        MainActivity.setScreenBrightness(0.02f);
        // With the device marked non-interactive, wakeUpScreen takes a wake lock, unlike
        // wakeUpScreenNow above on an interactive screen.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        MainActivity.wakeUpScreen();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("-1.0 true", screen());
    }

    @Test
    public void vibrateBeepBackgroundAndWifiLock() {
        startApp();
        MainActivity.vibrate(120);
        assertEquals(120, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        MainActivity.playNativeBeep();
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        // Tone type and duration in milliseconds are compared as one string.
        assertEquals("44 150", tone.type() + " " + tone.duration().toMillis());
        MainActivity.moveAppToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The static lock is read once, so the same object is checked after both release and
        // acquire.
        WifiManager.WifiLock lock = ReflectionHelpers.getStaticField(MainActivity.class, "mWifiLock");
        MainActivity.releaseWifiLock();
        assertFalse(lock.isHeld());
        MainActivity.acquireWifiLock();
        assertTrue(lock.isHeld());
    }

    /**
     * Puts audio in communication mode with SCO on. For state 0 it calls emergencyAudioReset;
     * otherwise it broadcasts an adapter state change. After idling it returns "mode scoOn".
     */
    private String btState(int state) {
        AudioManager am = MainActivity.audioManager;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setBluetoothScoOn(true);
        if (state == 0) MainActivity.emergencyAudioReset();
        else app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
        return am.getMode() + " " + am.isBluetoothScoOn();
    }

    @Test
    public void bluetoothOffResetsAudioAndAclEventsReroute() {
        startApp();
        // Mode 3 is MODE_IN_COMMUNICATION, so "3 true" means the state was left alone, while "0
        // false" means audio was reset.
        assertEquals("0 false", btState(0)); // MODE_NORMAL, SCO off
        assertEquals("3 true", btState(BluetoothAdapter.STATE_TURNING_ON));
        assertEquals("0 false", btState(BluetoothAdapter.STATE_TURNING_OFF));
        for (String acl : new String[] {BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED}) {
            // Resetting per loop keeps the connect and disconnect events' core calls apart.
            NativeCore.reset();
            app.sendBroadcast(new Intent(acl));
            // Nothing reaches the core at 99 ms and the call appears at 100 ms, so the reroute
            // runs 100 ms after each ACL event.
            idleFor(99);
            assertEquals("", keys());
            idleFor(1);
            assertEquals("notifyAudioDeviceChanged()", keys());
        }
    }

    @Test
    public void networkAndLifecycleReachTheCore() {
        startApp();
        NativeCore.reset();
        // Fires onAvailable, with a null network, on every registered network callback.
        shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().forEach(cb -> cb.onAvailable(null));
        controller.pause().resume();
        // The order is checked too: the network switch, then pause, resume, and the audio-device
        // notice that follows resume.
        assertEquals("notifyNetworkSwitchPending() notifyActivityPaused() notifyActivityResumed() notifyAudioDeviceChanged()", keys());
    }

    @Test
    public void bluetoothPermissionsAreRequestedOnlyWhenMissing() {
        startApp();
        MainActivity.requestBluetoothPermissions();
        // While the permission is granted, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH_SCAN");
        MainActivity.requestBluetoothPermissions();
        // Once BLUETOOTH_SCAN is denied, it is the only permission requested.
        assertEquals("android.permission.BLUETOOTH_SCAN", String.join(" ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
