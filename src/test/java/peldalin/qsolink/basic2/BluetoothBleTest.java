/*
 * Drives BleBluetoothManager through the shadow Bluetooth stack. connectButton turns Bluetooth on
 * and starts the app, so its startup scan registers a callback. It then delivers a scan result for
 * a PTT-named device. The resulting GATT client gets one service with a notifying characteristic
 * that carries the configuration descriptor. Reporting the link connected then runs discovery and
 * the descriptor write. Tests check what reached NativeCore and the saved address after key
 * values, a memory reset, a lost link, and with Bluetooth off or a non-PTT name.
 */
package peldalin.qsolink.basic2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import java.util.*;
import org.junit.Test;

public class BluetoothBleTest extends AppTestBase {
    static final String MAC = "AA:BB:CC:DD:EE:02";
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Its only property is PROPERTY_NOTIFY, which is what the manager subscribes to; the manager
     * never checks its UUID.
     */
    final BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    private BluetoothDevice found(String mac, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        // Delivered to every callback registered on the scanner; with no scan running, none exist
        // and nothing connects.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, new ScanResult(d, null, -50, 0));
        return d;
    }

    /** Startup scan with Bluetooth on: the button is found, connected and its services discovered. */
    private BluetoothGatt connectButton() {
        shadowOf(adapter).setEnabled(true);
        startApp();
        BluetoothDevice d = found(MAC, "PTT-Z1");
        // The client connectGatt opened; get(0) throws if no connection was attempted.
        BluetoothGatt gatt = shadowOf(d).getBluetoothGatts().get(0);
        key.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
        service.addCharacteristic(key);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(key);
        // Status 0 with STATE_CONNECTED makes the manager call discoverServices, which leads to
        // onServicesDiscovered.
        shadowOf(d).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private String saved() {
        return app.getSharedPreferences("QSOLink_BT", 0).getString("last_ble_address", null);
    }

    @Test
    public void startupScanConnectsTheButtonAndForwardsItsKey() {
        BluetoothGatt gatt = connectButton();
        // The status report comes last, after the address was saved.
        assertEquals("notifyBlePttStatus(true, PTT-Z1, " + MAC + ")", core().get(core().size() - 1));
        assertEquals(MAC, saved());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        int n = core().size();
        // Values 1, 1, 0 give two entries; the repeated 1 is no change and is dropped.
        for (byte v : new byte[] {1, 1, 0}) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[] {v});
        assertEquals(List.of("notifyKeyDetected(888, 0, 1)", "notifyKeyDetected(888, 1, 1)"), core().subList(n, core().size()));
    }

    @Test
    public void resetBluetoothMemoryClosesTheLinkAndForgetsTheButton() {
        BluetoothGatt gatt = connectButton();
        MainActivity.resetBluetoothMemory();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(saved());
        assertTrue(core().contains("notifyBlePttStatus(false, PTT-Z1, " + MAC + ")"));
    }

    @Test
    public void lostLinkIsReportedAndTheNextScanWaitsForTheSavedButton() {
        BluetoothGatt gatt = connectButton();
        // The lost link arrives through the manager's own callback.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("notifyBlePttStatus(false, PTT-Z1, " + MAC + ")", core().get(core().size() - 1));

        // The address is still saved, so the new scan only accepts that device.
        MainActivity.initPttSupport();
        // A PTT name at another address is ignored.
        assertTrue(shadowOf(found("AA:BB:CC:DD:EE:03", "PTT-Z2")).getBluetoothGatts().isEmpty());
        // The saved button reconnects, giving its device a second GATT client.
        assertEquals(2, shadowOf(found(MAC, "PTT-Z1")).getBluetoothGatts().size());
    }

    @Test
    public void nothingIsScannedWithBluetoothOffNorConnectedWithoutAPttName() {
        shadowOf(adapter).setEnabled(false);
        startApp();
        // With Bluetooth off, the startup scan returns before registering any callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(true);
        MainActivity.initPttSupport();
        // The name fails the PTT name check, so no client is opened.
        assertTrue(shadowOf(found(MAC, "JBL Flip 5")).getBluetoothGatts().isEmpty());
    }
}
