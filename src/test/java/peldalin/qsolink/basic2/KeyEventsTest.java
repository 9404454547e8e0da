/*
 * Feeds key events through MainActivity.dispatchKeyEvent, and media buttons through the
 * MediaSession. It checks which reach the native core and whether the activity consumes them.
 * key() builds an event with a chosen action, code, repeat count and input device. keys() shortens
 * the recorded core calls so a whole sequence compares as one string. Each test resets the core
 * after startApp, so only its own events are compared.
 */
package peldalin.qsolink.basic2;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.InputDevice;
import android.view.KeyEvent;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import peldalin.qsolink.basic2.nativecore.NativeCore;

public class KeyEventsTest extends AppTestBase {
    static final String BT = "BT Remote", PHONE = "gpio-keys"; // external by name, built in

    // core calls; notifyKeyDetected(79, 0, 1) -> (79,0,1)
    static String keys() {
        return String.join(" ", core()).replace("notifyKeyDetected", "").replace(", ", ",");
    }

    private boolean key(int action, int code, int repeat, Object device) {
        KeyEvent e = new KeyEvent(0, 0, action, code, repeat);
        // A null device leaves the event without one; a String becomes a device of that name, and
        // an InputDevice is used as given.
        if (device != null) shadowOf(e).setDevice(device instanceof InputDevice ? (InputDevice) device
                : new InputDevice.Builder().setName((String) device).build());
        return activity.dispatchKeyEvent(e);
    }

    @Test
    public void pttAndMediaKeysReachTheCore() {
        startApp();
        NativeCore.reset();
        // In keys() output the second value follows KeyEvent's actions: 0 for down, 1 for up.
        assertTrue(key(ACTION_DOWN, 79, 0, null));
        assertTrue(key(ACTION_DOWN, 79, 2, null)); // repeat: consumed, not sent
        assertTrue(key(ACTION_UP, 79, 0, null));
        assertTrue(key(ACTION_DOWN, 85, 0, PHONE));
        assertTrue(key(ACTION_DOWN, 87, 0, BT));
        assertTrue(key(ACTION_UP, 90, 0, PHONE));
        assertTrue(key(ACTION_DOWN, 136, 0, new InputDevice.Builder().setName("x").setExternal(true).build()));
        // The repeat with count 2 is absent. The last value is 0 only for 90 released on the
        // built-in device.
        assertEquals("(79,0,1) (79,1,1) (85,0,1) (87,0,1) (90,1,0) (136,0,1)", keys());
    }

    @Test
    public void volumeKeysAreForwardedOnlyWhenConfigured() {
        startApp();
        NativeCore.reset();
        // Before setVolumeAsPtt, a volume key is not consumed, even from an external device.
        assertFalse(key(ACTION_DOWN, 24, 0, BT));
        MainActivity.setVolumeAsPtt(true);
        // With the option on, a built-in device's volume key still goes to Android; only the
        // external one is forwarded.
        assertFalse(key(ACTION_DOWN, 24, 0, PHONE));
        assertTrue(key(ACTION_DOWN, 24, 0, BT));
        // The repeat is consumed but not forwarded: the core sees only the down and the up.
        assertTrue(key(ACTION_DOWN, 24, 1, BT));
        assertTrue(key(ACTION_UP, 24, 0, BT));
        MainActivity.setVolumeAsPtt(false);
        MainActivity.setInvertVolTg(true);
        // With setInvertVolTg on, volume down from the built-in device is consumed and forwarded
        // with last value 0.
        assertTrue(key(ACTION_DOWN, 25, 0, PHONE));
        assertEquals("(24,0,1) (24,1,1) (25,0,0)", keys());
    }

    @Test
    public void specialCodesAreConsumedAndPopupsHoldKeysBack() {
        startApp();
        NativeCore.reset();
        // Codes 888 and 600 are consumed and forwarded; KEYCODE_A (29) is forwarded yet left
        // unconsumed for Android.
        assertTrue(key(ACTION_DOWN, 888, 0, null));
        assertTrue(key(ACTION_UP, 600, 0, BT));
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_A, 0, null));
        MainActivity.setPopupsOpenJava(true);
        // While popups are open, 79 is consumed but not forwarded.
        assertTrue(key(ACTION_DOWN, 79, 0, null));
        // BACK down and up are held back while popups are open, so the activity does not finish.
        for (int a : new int[] {ACTION_DOWN, ACTION_UP}) key(a, KeyEvent.KEYCODE_BACK, 0, null);
        assertFalse(activity.isFinishing());
        MainActivity.setPopupsOpenJava(false);
        for (int a : new int[] {ACTION_DOWN, ACTION_UP}) key(a, KeyEvent.KEYCODE_BACK, 0, null);
        assertTrue(activity.isFinishing()); // BACK goes to Android, not the core
        assertEquals("(888,0,0) (600,1,1) (29,0,0)", keys());
    }

    @Test
    public void mediaSessionButtonsReachTheCore() {
        startApp();
        NativeCore.reset();
        // Reaches the session's callback stub by reflection, so button intents go through the
        // session's own callback path.
        MediaSession.CallbackStub binder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mediaSession"), "mCbStub");
        int[][] keys = {{ACTION_DOWN, 85}, {ACTION_UP, 79}, {ACTION_DOWN, 87}, {ACTION_UP, 90}, {ACTION_DOWN, 86}, {ACTION_DOWN, 91}};
        for (int[] key : keys) binder.onMediaButton("android", 0, 0,
                new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(key[0], key[1])), 0, null);
        idle();
        // Only the first four reach the core, and codes 86 and 91 are dropped. Releases carry the
        // same last value 1 as presses.
        assertEquals("(85,0,1) (79,1,1) (87,0,1) (90,1,1)", keys());
    }
}
