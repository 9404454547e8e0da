/*
 * Exercises SppBluetoothManager's classic Bluetooth link to a bonded microphone through
 * Robolectric's socket shadow. bond sets up one bonded device with a chosen name, and connect
 * waits until NativeCore hears the link is up. feed writes bytes into the socket's input, then
 * waits until the link has read them, so each chunk is parsed alone. Tests check the start-up
 * commands sent and the saved address, and how text and raw-byte messages become PTT events, with
 * only changes forwarded. They also check that non-PTT names are skipped, refused links are
 * reported, and a memory reset drops the link and forgets both saved addresses.
 */
package peldalin.qsolink.basic2;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.SharedPreferences;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public class BluetoothSppTest extends AppTestBase {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /** A microphone refusing the RFCOMM link (ShadowBluetoothSocket never throws its setConnectException). */
    @Implements(BluetoothSocket.class)
    public static class Refused extends ShadowBluetoothSocket {
        @Implementation
        protected void connect() throws IOException {
            // Every connect attempt fails, so the link must report the refusal.
            throw new IOException();
        }
    }

    private static void bond(String name) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        BluetoothDevice mic = a.getRemoteDevice(MAC);
        shadowOf(mic).setName(name);
        shadowOf(a).setBondedDevices(Collections.singleton(mic));
    }

    private void connect() {
        bond("PTT-Z1");
        startApp();
        waitFor(() -> core().contains("notifySppStatus(true, PTT-Z1)"));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("QSOLink_BT", 0);
    }

    private static BluetoothSocket socket() {
        // Reads the private connection and its socket by reflection; valid only once a link
        // exists.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(SppBluetoothManager.getInstance(), "connection"), "socket");
    }

    /** The microphone sends bytes; returns once the link has read them, so each is a read of its own. */
    private static void feed(byte... b) throws IOException {
        // Taken before writing, so available() counts bytes the link's reader has not consumed
        // yet.
        InputStream in = socket().getInputStream();
        shadowOf(socket()).getInputStreamFeeder().write(b);
        shadowOf(socket()).getInputStreamFeeder().flush();
        waitFor(() -> {
            try {
                return in.available() == 0;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void bondedPttMicIsConnectedInitialisedAndForwardsPtt() throws Exception {
        connect();
        assertTrue(core().contains("notifySppVerbose(SPP: State -> CONNECTED to PTT-Z1)"));
        assertEquals(MAC, prefs().getString("last_spp_address", null));
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Every byte the link wrote since connecting, read at once; any extra, missing or
        // reordered command fails the comparison.
        assertEquals("AT+PTT=1\r\nAT+CACH=1\r\n\2\0\1\3", new String(sink.readNBytes(sink.available())));

        feed("PTT=P".getBytes());
        // Text commands are matched without regard to case: PTT=P presses and ptt=r releases.
        waitFor(() -> core().contains("notifyPttEvent(true)"));
        feed("ptt=r".getBytes());
        waitFor(() -> core().contains("notifyPttEvent(false)"));
        feed("BUTTON=1".getBytes());
        feed("BUTTON=0".getBytes()); // its "ON" is no press
        idle();
        // BUTTON=1 adds a press and BUTTON=0 a release, after the two from the PTT text commands.
        assertEquals(List.of(true, false, true, false), pttEvents());
    }

    private static List<Boolean> pttEvents() {
        // Keeps only PTT events, true for a press, in the order recorded.
        return core().stream().filter(c -> c.startsWith("notifyPttEvent")).map(c -> c.contains("true")).collect(toList());
    }

    @Test
    @Config(shadows = Refused.class)
    public void onlyPttNamedMicsAreTriedAndARefusedLinkIsReported() {
        bond("JBL Flip 5");
        startApp();
        MainActivity.reconnectSpp();
        idle();
        // With a non-PTT name, no SPP call reaches the core at all.
        assertFalse(core().toString().contains("Spp"));

        // A lowercase name still passes as a PTT device and is tried.
        bond("inrico b01");
        MainActivity.reconnectSpp();
        waitFor(() -> core().contains("notifySppStatus(false, Connection Timeout/Refused)"));
        assertTrue(core().contains("notifySppVerbose(SPP: FAILED (Connection Timeout/Refused))"));
        // The address is saved only after a successful link.
        assertNull(prefs().getString("last_spp_address", null));
    }

    @Test
    public void rawBytesCountWhenTextMatchesNothingAndOnlyChangesAreForwarded() throws Exception {
        connect();
        feed((byte) 0); // a release before any press is no change
        // Sequence: 1 presses, the repeated 1 is dropped, 0 releases, 1 presses again, and the
        // framed message releases.
        feed((byte) 1);
        feed((byte) 1);
        feed((byte) 0);
        feed((byte) 1);
        feed((byte) 2, (byte) 0, (byte) 3); // a framed release
        shadowOf(socket()).getInputStreamFeeder().close(); // the link ends
        waitFor(() -> core().contains("notifySppVerbose(SPP: State -> DISCONNECTED)"));

        assertEquals(List.of(true, false, true, false), pttEvents());
        // The final report is down with an empty name.
        assertEquals("notifySppStatus(false, )", core().get(core().size() - 1));
    }

    @Test
    public void resetBluetoothMemoryForgetsBothDevicesAndDropsTheLink() {
        connect();
        // Pretends a BLE button was saved, so the reset must remove that address as well.
        prefs().edit().putString("last_ble_address", MAC).apply();
        // Kept now because the socket is checked after the reset drops the link.
        BluetoothSocket s = socket();

        MainActivity.resetBluetoothMemory();

        assertNull(prefs().getString("last_spp_address", null));
        assertNull(prefs().getString("last_ble_address", null));
        assertFalse(s.isConnected());
        assertTrue(core().contains("notifySppStatus(false, )"));
    }
}
