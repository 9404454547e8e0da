/*
 * Connects a Bluetooth Low Energy push-to-talk button and turns its notifications into press and
 * release events for MainActivity. autoStartStartupScan starts a low-latency scan. Its callback
 * passes each result to onDeviceFound, which stops the scan and opens a GATT link to the first
 * device matching the saved address or, with none saved, a PTT-style name. The shared gattCallback
 * then discovers services and enables notifications by writing configuration descriptors one at a
 * time from a queue. It feeds each changed value to onPttValue. The manager's lock guards gatt,
 * the scan callback and the queue, which scan callbacks, GATT callbacks and resetSession all
 * touch.
 */
package peldalin.qsolink.basic2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Liaison BLE du bouton PTT : scan au démarrage, connexion GATT, notifications -> touche 888.
 */
public class BleBluetoothManager {
    private static final String TAG = "QSOLink_BLE";
    /**
     * Descriptor that must be written with ENABLE_NOTIFICATION_VALUE before the peripheral sends
     * notifications; a notifying characteristic without it still gets local notification turned
     * on, but no write is queued for it.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * object.
     */
    private static BleBluetoothManager instance;

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * Non-null from connectGatt until a disconnect or resetSession; while set, new scans and
     * further scan matches are refused, so only one button link is open at a time.
     */
    private BluetoothGatt gatt;
    /**
     * Name and address outlive a disconnect so the status report still carries them; only
     * resetSession clears them, and only after reporting them.
     */
    private String deviceName = "";
    private String deviceAddress = "";
    /**
     * Last state forwarded; only changes are reported, and it returns to released on disconnect or
     * reset so the first press after reconnecting is reported.
     */
    private boolean mLastPttState = false;
    // Une seule écriture GATT à la fois : les descripteurs sont écrits l'un après l'autre
    private final ArrayDeque<BluetoothGattDescriptor> pendingDescriptors = new ArrayDeque<>();

    private BleBluetoothManager() {}

    public static synchronized BleBluetoothManager getInstance() {
        if (instance == null) {
            instance = new BleBluetoothManager();
        }
        return instance;
    }

    /**
     * Scans for the saved button address, or, with none saved, for a PTT-named device, and
     * connects to the first match. Does nothing while Bluetooth is off or its permissions are
     * missing.
     */
    public synchronized void autoStartStartupScan() {
        // Needs the live activity for its Bluetooth service, preferences and permission checks;
        // returns at once without one or while a link is already open.
        MainActivity activity = MainActivity.instance;
        if (activity == null || gatt != null) return;
        android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (bm != null) ? bm.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) return;
        // From Android 12 (API 31), scanning and connecting need these runtime permissions;
        // earlier versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) return;

        // A saved address limits matching to that exact device; null lets any device whose name
        // MainActivity accepts as a PTT button match.
        String savedAddress = activity.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE).getString("last_ble_address", null);
        try {
            // Stops any scan still running, so two callbacks never feed onDeviceFound at once.
            stopScan();
            scanner = adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner may return null; the scan is then skipped and scanCallback
            // stays null from stopScan.
            if (scanner == null) return;
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // savedAddress is captured when the scan starts, so a preference change during
                    // the scan does not affect it.
                    onDeviceFound(activity, result.getDevice(), savedAddress);
                }
            };
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // A null filter list reports every advertising device; all matching happens in
            // onDeviceFound.
            scanner.startScan(null, settings, scanCallback);
            Log.i(TAG, "Scan BLE PTT démarré" + (savedAddress != null ? " (adresse " + savedAddress + ")" : ""));
        } catch (SecurityException e) {
            Log.w(TAG, "Permission Bluetooth refusée : " + e.getMessage());
        }
    }

    /**
     * Results can still arrive after stopScan; the gatt and scanCallback checks drop them, so only
     * the first match connects. Example: with saved address AA:BB:CC:DD:EE:02, a device named
     * PTT-Z2 at AA:BB:CC:DD:EE:03 is ignored; with nothing saved, that device connects if
     * isPttDeviceName accepts its name.
     */
    private synchronized void onDeviceFound(Context context, BluetoothDevice device, String savedAddress) {
        if (device == null || gatt != null || scanCallback == null) return;
        try {
            String name = device.getName();
            // Address comparison ignores case; the name is used only when no address is saved.
            boolean match = (savedAddress != null) ? savedAddress.equalsIgnoreCase(device.getAddress()) : (name != null && MainActivity.isPttDeviceName(name));
            if (!match) return;
            stopScan();
            deviceAddress = device.getAddress();
            deviceName = (name != null) ? name : "BLE-PTT";
            Log.i(TAG, "Connexion BLE à " + deviceName + " (" + deviceAddress + ")");
            // autoConnect false asks for a direct connection; every later event arrives through
            // gattCallback.
            gatt = device.connectGatt(context, false, gattCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "Permission Bluetooth refusée : " + e.getMessage());
        }
    }

    /**
     * scanCallback is set to null even when no scan ran, and onDeviceFound reads null as no scan
     * active; errors from stopScan are swallowed.
     */
    private void stopScan() {
        if (scanner != null && scanCallback != null) {
            try { scanner.stopScan(scanCallback); } catch (Exception e) {}
        }
        scanCallback = null;
    }

    /**
     * Reports the button as disconnected with its last name and address before forgetting them;
     * the saved address in preferences is left untouched here.
     */
    public synchronized void resetSession() {
        stopScan();
        if (gatt != null) {
            try {
                gatt.disconnect();
                // With gatt set to null, a later disconnect callback for this client fails the
                // gatt != g check and does nothing.
                gatt.close();
            } catch (SecurityException e) {}
            gatt = null;
        }
        // Clearing the queue keeps a later connection from writing descriptors that belong to this
        // client.
        pendingDescriptors.clear();
        mLastPttState = false;
        MainActivity.notifyBlePttStatus(false, deviceName, deviceAddress);
        deviceName = "";
        deviceAddress = "";
    }

    /**
     * Android GATT runs one operation at a time, so each write is started only after the previous
     * one ends, from onDescriptorWrite; an empty queue ends the chain.
     */
    private synchronized void writeNextDescriptor(BluetoothGatt g) {
        BluetoothGattDescriptor descriptor = pendingDescriptors.poll();
        if (descriptor == null) return;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(descriptor);
    }

    /**
     * A nonzero first byte means pressed. Example: values 1, 1, 0 give pressed, then released; the
     * second 1 equals mLastPttState and is dropped. Null or empty payloads are ignored.
     */
    private synchronized void onPttValue(byte[] value) {
        if (value == null || value.length == 0) return;
        boolean pressed = value[0] != 0;
        if (pressed != mLastPttState) {
            mLastPttState = pressed;
            MainActivity.notifyBlePttEvent(pressed);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery completes in onServicesDiscovered, which subscribes to the
                    // notifications.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    synchronized (BleBluetoothManager.this) {
                        // A late callback from a client already replaced or reset must not close
                        // or clear the current link.
                        if (gatt != g) return;
                        g.close();
                        gatt = null;
                        mLastPttState = false;
                    }
                    Log.w(TAG, "Bouton BLE déconnecté : " + deviceName);
                    // Reports released with the name and address kept, so the status shows which
                    // button dropped.
                    MainActivity.notifyBlePttStatus(false, deviceName, deviceAddress);
                }
            } catch (SecurityException e) {}
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            try {
                synchronized (BleBluetoothManager.this) {
                    // Queues the descriptor of every characteristic with PROPERTY_NOTIFY in every
                    // service, so the button's key characteristic never has to be known by UUID.
                    for (BluetoothGattService service : g.getServices()) {
                        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
                            // Enables delivery on the phone side; the queued descriptor write then
                            // enables sending on the button.
                            g.setCharacteristicNotification(c, true);
                            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                            if (descriptor != null) pendingDescriptors.add(descriptor);
                        }
                    }
                }
                // Called after the block ends; writeNextDescriptor takes the lock itself.
                writeNextDescriptor(g);
            } catch (SecurityException e) {}
            // The address is saved and the link reported up after discovery, even if no descriptor
            // was queued.
            MainActivity.saveBleAddress(deviceAddress);
            MainActivity.notifyBlePttStatus(true, deviceName, deviceAddress);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Each finished write, whatever its status, starts the next one.
            try { writeNextDescriptor(g); } catch (SecurityException e) {}
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // From API 33 the value comes as a parameter.
            onPttValue(value);
        }

        // Avant l'API 33, la valeur n'arrive que dans la caractéristique
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onPttValue(characteristic.getValue());
        }
    };
}
