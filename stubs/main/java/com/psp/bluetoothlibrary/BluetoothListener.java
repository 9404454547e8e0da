package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothSocket;

/**
 * Stand-in for the listeners of the com.psp.bluetoothlibrary Bluetooth library, which no registry
 * serves: the two callbacks that SppBluetoothManager implements, written from that caller.
 */
public interface BluetoothListener {

    interface onConnectionListener {
        /** state: 101 connecting, 102 connected (with its socket), 103 disconnected. */
        void onConnectionStateChanged(BluetoothSocket socket, int state);

        /** errorCode: 201 connection refused or timed out, 202 RFCOMM socket not made. */
        void onConnectionFailed(int errorCode);
    }

    interface onReceiveListener {
        void onReceived(String data);

        void onReceived(String textData, byte[] byteData);
    }
}
