/*
 * Makes the RFCOMM socket on the caller's thread and reports 202 at once if there is no adapter or
 * socket. A daemon thread then connects, reporting 201 if that fails. Each read of up to 1024
 * bytes is posted as text together with a copy of its bytes. The end of the link reports 103 only
 * if it is still the current socket. Sends made while no link is up are dropped without notice.
 */
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the com.psp.bluetoothlibrary Bluetooth library, which no registry serves: a small
 * RFCOMM client on android.bluetooth with only the members SppBluetoothManager calls. connect
 * returns at once; the link is made and read on a thread of its own, and every callback is
 * delivered on the main thread.
 */
public class Connection {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_CONNECTING = 101;
    private static final int STATE_CONNECTED = 102;
    private static final int STATE_DISCONNECTED = 103;
    private static final int ERROR_CONNECT = 201;
    private static final int ERROR_SOCKET = 202;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BluetoothSocket socket;

    public Connection(Context context) {
        this.context = context.getApplicationContext();
    }

    /** secure false opens an insecure RFCOMM socket to the Serial Port Profile. */
    public void connect(String address, boolean secure, BluetoothListener.onConnectionListener connectionListener,
                        BluetoothListener.onReceiveListener receiveListener) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        BluetoothSocket newSocket = null;
        try {
            if (adapter != null) {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                newSocket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            }
        } catch (IOException | IllegalArgumentException e) {
            // reported below as a socket error
        }
        if (newSocket == null) {
            mainHandler.post(() -> connectionListener.onConnectionFailed(ERROR_SOCKET));
            return;
        }
        mainHandler.post(() -> connectionListener.onConnectionStateChanged(null, STATE_CONNECTING));
        BluetoothSocket linkSocket = newSocket;
        Thread thread = new Thread(() -> runLink(linkSocket, connectionListener, receiveListener), "SPP_Connection");
        thread.setDaemon(true);
        thread.start();
    }

    private void runLink(BluetoothSocket linkSocket, BluetoothListener.onConnectionListener connectionListener,
                         BluetoothListener.onReceiveListener receiveListener) {
        try {
            linkSocket.connect();
        } catch (IOException | SecurityException e) {
            close(linkSocket);
            mainHandler.post(() -> connectionListener.onConnectionFailed(ERROR_CONNECT));
            return;
        }
        socket = linkSocket;
        mainHandler.post(() -> connectionListener.onConnectionStateChanged(linkSocket, STATE_CONNECTED));
        byte[] buffer = new byte[1024];
        try {
            InputStream in = linkSocket.getInputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                byte[] chunk = Arrays.copyOf(buffer, read);
                String text = new String(chunk);
                mainHandler.post(() -> receiveListener.onReceived(text, chunk));
            }
        } catch (IOException e) {
            // the link ended
        }
        close(linkSocket);
        // A link closed by disconnect() or replaced by a newer one reports nothing.
        if (socket != linkSocket) return;
        socket = null;
        mainHandler.post(() -> connectionListener.onConnectionStateChanged(linkSocket, STATE_DISCONNECTED));
    }

    public void send(String data) {
        send(data.getBytes());
    }

    public void send(byte[] data) {
        BluetoothSocket current = socket;
        if (current == null) return;
        try {
            current.getOutputStream().write(data);
        } catch (IOException e) {
            close(current);
        }
    }

    public void disconnect() {
        BluetoothSocket current = socket;
        socket = null;
        if (current != null) close(current);
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
