/*
 * Maintains a single Bluetooth SPP link to a microphone through the library's Connection and
 * reports to native code over JNI: connection status, selected log lines, and push-to-talk
 * changes. connectDevice opens the link. The connection listener reacts to state codes: on connect
 * it stores the device address and sends an init sequence to the mic. The receive listener passes
 * incoming text and bytes to parseData, which maps them to press or release and forwards only
 * changes. MainActivity.instance must exist when getInstance is first called; otherwise no
 * Connection is created.
 */
package peldalin.qsolink.basic2;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.psp.bluetoothlibrary.BluetoothListener;
import com.psp.bluetoothlibrary.Connection;

/**
 * Gestion de la liaison Bluetooth SPP du micro (détection PTT).
 */
public class SppBluetoothManager {
    private static final String TAG = "QSOLink_SPP";
    private static SppBluetoothManager instance;

    /**
     * Stays null if MainActivity.instance was null at first use; the singleton is never rebuilt,
     * so every later connectDevice call then stops at the engine check.
     */
    private Connection connection;

    /**
     * Becomes true only on state 102. It gates both write methods.
     */
    private boolean isConnected = false;
    private String connectedDeviceName = "";
    /**
     * Starts false, so an initial release report is not forwarded. It is kept across connections.
     */
    private boolean mLastPttState = false;

    private SppBluetoothManager() {
        if (MainActivity.instance != null) {
            connection = new Connection(MainActivity.instance);
        } else {
            Log.e(TAG, "FATAL: MainActivity instance is null.");
        }
    }

    /**
     * Synchronized so concurrent first calls create just one instance.
     */
    public static synchronized SppBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SppBluetoothManager();
        }
        return instance;
    }

    // --- JNI NATIVE CALLBACKS ---
    private native void notifySppVerbose(String message);
    private native void notifySppStatus(boolean isConnected, String deviceName);

    private native void notifyPttEvent(boolean isPressed);
    // ----------------------------

    private final BluetoothListener.onConnectionListener connectionListener = new BluetoothListener.onConnectionListener() {
        @Override
        public void onConnectionFailed(int errorCode) {
            isConnected = false;

            String errorDesc = "";
            // Two library codes get readable text; any other code is reported by its number.
            switch (errorCode) {
                case 201: errorDesc = "Connection Timeout/Refused"; break;
                case 202: errorDesc = "RFCOMM Socket Error"; break;
                default: errorDesc = "Error Code: " + errorCode; break;
            }

            // On envoie le message d'échec
            sendVerbose("SPP: FAILED (" + errorDesc + ")");

            // On notifie l'échec
            notifySppStatus(false, errorDesc);
        }

        @Override
        public void onConnectionStateChanged(BluetoothSocket socket, int state) {
            switch (state) {
                case 101: // Connexion en cours
                    sendVerbose("SPP: State -> CONNECTING");
                    break;
                case 102: // Connecté
                    isConnected = true;
                    // Falls back to "BT-DEVICE" when the socket or remote device is missing.
                    connectedDeviceName = (socket != null && socket.getRemoteDevice() != null) ?
                        socket.getRemoteDevice().getName() : "BT-DEVICE";
                    sendVerbose("SPP: State -> CONNECTED to " + connectedDeviceName);

                    // 1. On notifie l'état de connexion
                    notifySppStatus(true, connectedDeviceName);

                    // 2. On mémorise l'adresse du dernier appareil connecté
                    if (socket != null && socket.getRemoteDevice() != null) {
                        String mac = socket.getRemoteDevice().getAddress();
                        // Stored under key last_spp_address in the QSOLink_BT preferences; apply
                        // writes in the background.
                        android.content.SharedPreferences prefs = MainActivity.instance.getSharedPreferences("QSOLink_BT", android.content.Context.MODE_PRIVATE);
                        prefs.edit().putString("last_spp_address", mac).apply();
                    }

                    // 3. Séquence d'initialisation envoyée au micro
                    writeToMic("AT+PTT=1\r\n");
                    // These writes only go out because isConnected was set true above; moving that
                    // assignment after them would silently drop the init sequence.
                    writeToMic("AT+CACH=1\r\n");
                    writeBytesToMic(new byte[]{0x02, 0x00, 0x01, 0x03});
                    break;
                case 103: // Déconnecté
                    isConnected = false;
                    sendVerbose("SPP: State -> DISCONNECTED");
                    notifySppStatus(false, "");
                    break;
            }
        }
    };

    private final BluetoothListener.onReceiveListener receiveListener = new BluetoothListener.onReceiveListener() {
        @Override
        public void onReceived(String data) {
            // Text-only data gets null bytes, so only the text rules in parseData apply.
            if (data != null) parseData(data.toUpperCase(), null);
        }
        @Override
        public void onReceived(String textData, byte[] byteData) {
            // Null text becomes empty, so parseData falls through to the byte rules.
            parseData(textData != null ? textData.toUpperCase() : "", byteData);
        }
    };

    /**
     * Connexion SPP à l'adresse MAC donnée
     */
    public void connectDevice(String macAddress) {
        if (connection == null) {
            sendVerbose("ERR: Bluetooth Engine not initialized");
            return;
        }
        if (macAddress == null || macAddress.isEmpty()) {
            sendVerbose("ERR: Invalid MAC Address");
            return;
        }

        // Closing first also reports disconnected status to native code before the new attempt.
        if (isConnected) {
            sendVerbose("SPP: Closing existing connection before retry...");
            disconnect();
        }

        sendVerbose("SPP: Connecting to " + macAddress + "...");

        try {
            connection.connect(macAddress, false, connectionListener, receiveListener);
        } catch (SecurityException e) {
            // Thrown when the Bluetooth permission is missing; the attempt is abandoned after
            // logging.
            sendVerbose("SPP: OS Security Error, permission revoked!");
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
        isConnected = false;
        // On signale la déconnexion
        notifySppStatus(false, "");
        sendVerbose("SPP: Disconnected.");
    }

    private void parseData(String upperData, byte[] rawData) {
        // The hex and text dump goes to the log only and does not affect detection.
        if (rawData != null && rawData.length > 0) {
            // Affichage RAW pour les logs
            StringBuilder sb = new StringBuilder();
            for (byte b : rawData) sb.append(String.format("%02X ", b));

            String hex = sb.toString().trim();
            String ascii = (upperData != null) ? upperData.trim() : "";
            Log.d(TAG, "SPP_RAW_IN -> HEX:[" + hex + "] TXT:[" + ascii + "]");
        }

        // Null means undecided. It stays null when neither text nor bytes match, and then nothing
        // is reported.
        Boolean potentialPTT = null;

        // Text takes precedence over bytes: the bytes are read only when the text matches neither
        // list. Press tokens are tested first; "ON" counts only where no letter touches it, so
        // "BUTTON=0" is a release, while "UP" matches anywhere in the text.
        if (upperData != null && !upperData.isEmpty()) {
            String data = upperData.trim().toUpperCase();

            // "1" and "0" must be the whole trimmed text. For example, "10" matches neither list
            // and is decided by the bytes.
            if (data.equals("1") || data.contains("PTT=P") || data.contains("PTTP") || data.matches(".*(?<![A-Z])ON(?![A-Z]).*") || data.contains("DOWN") ||
                    data.contains("BUTTON=1") || data.contains("PTT_P")) {
                potentialPTT = true;
            }
            else if (data.equals("0") || data.contains("PTT=R") || data.contains("PTTR") || data.contains("OFF") || data.contains("UP") ||
                    data.contains("BUTTON=0") || data.contains("PTT_R")) {
                potentialPTT = false;
            }
        }

        // A packet of several bytes that starts with 0x02 is framed: that first byte is no press.
        // The other bytes are scanned for a press value before any release value, so {0x03, 0x01}
        // reads as a press.
        if (potentialPTT == null && rawData != null && rawData.length > 0) {
            // Only multi-byte packets are stripped, so a lone {0x02} stays in the payload and
            // counts as a press.
            byte[] payload = (rawData.length > 1 && rawData[0] == 0x02) ? java.util.Arrays.copyOfRange(rawData, 1, rawData.length) : rawData;
            for (byte b : payload) {
                // Masking makes the byte unsigned, so 0xFF compares as 255 rather than -1.
                int asInt = b & 0xFF;
                if (asInt == 0x01 || asInt == 0x31 || asInt == 0x50 || asInt == 0xFF || asInt == 0x02) {
                    potentialPTT = true;
                    break;
                }
            }
            if (potentialPTT == null) {
                for (byte b : payload) {
                    int asInt = b & 0xFF;
                    if (asInt == 0x00 || asInt == 0x30 || asInt == 0x52 || asInt == 0x03 || asInt == 0x04) {
                        potentialPTT = false;
                        break;
                    }
                }
            }
        }

        // Repeated press or release messages are ignored; only a change of state reaches native
        // code.
        if (potentialPTT != null && potentialPTT != mLastPttState) {
            Log.w(TAG, "PTT DÉTECTÉ | État: " + (potentialPTT ? "APPUI" : "RELACHE"));
            mLastPttState = potentialPTT;
            notifyPttEvent(mLastPttState);
        }
    }

    public void writeToMic(String command) {
        // When not connected, the command is dropped without any error.
        if (isConnected && connection != null) connection.send(command);
    }

    public void writeBytesToMic(byte[] data) {
        if (isConnected && connection != null) connection.send(data);
    }

    // Ne transmet au natif que les messages d'état et d'erreur
    public void sendVerbose(String msg) {
        // Matching is case-sensitive. "SPP: State -> CONNECTING" is forwarded, while "SPP:
        // Disconnected." and "SPP: Connecting to ..." are not.
        if (msg.contains("State") || msg.contains("Connected") || msg.contains("FAILED") || msg.contains("ERR")) {
            try { notifySppVerbose(msg); } catch(Exception e) { Log.e(TAG, "JNI Error"); }
        }
    }
}
