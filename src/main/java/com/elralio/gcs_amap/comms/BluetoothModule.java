/*
 * Holds one RFCOMM connection at a time. connect first drops any previous link, then opens a
 * socket to the address on the serial-port service. Only after the socket is connected does it
 * publish the socket and its streams together. Reads and writes take a copy of the stream field
 * and then work without the lock, so a blocking read never holds up disconnect. Closing the socket
 * from another thread makes a blocked read fail. isConnected and getRomoteDevice read volatile
 * fields without locking.
 */
package com.elralio.gcs_amap.comms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口 (RFCOMM) 链路
 */
public class BluetoothModule implements ICommunicationModule {

    private static final String TAG = "BluetoothModule";
    /**
     * Serial Port Profile service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private volatile BluetoothSocket socket;
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private volatile BluetoothDevice device;
    private volatile boolean connected = false;
    /**
     * Guards the swap of the fields above; never held while connecting, reading or writing.
     */
    private final Object lock = new Object();

    @Override
    public boolean connect(String mac) {
        // If this attempt fails, nothing stays connected, not even the previous link.
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        BluetoothSocket newSocket = null;
        try {
            // A running discovery slows the connection down.
            adapter.cancelDiscovery();
            BluetoothDevice remote = adapter.getRemoteDevice(mac);
            newSocket = remote.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the remote end accepts or the attempt fails with IOException.
            newSocket.connect();
            InputStream in = newSocket.getInputStream();
            OutputStream out = newSocket.getOutputStream();
            // All five fields change together, so a reader never sees a socket paired with streams
            // or a device from another connection.
            synchronized (lock) {
                inputStream = in;
                outputStream = out;
                device = remote;
                socket = newSocket;
                connected = true;
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "connect " + mac + " failed", e);
            // newSocket may be null here if the failure came before it was created; close ignores
            // null.
            close(newSocket);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        BluetoothSocket old;
        synchronized (lock) {
            connected = false;
            old = socket;
            socket = null;
            inputStream = null;
            outputStream = null;
            device = null;
        }
        // close(null) does nothing when no link was open, so disconnect can be called any number
        // of times.
        close(old);
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        OutputStream out = outputStream;
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write(data);
        out.flush();
    }

    @Override
    public int readByte(byte[] buffer, int offset, int length) {
        BluetoothSocket current;
        InputStream in;
        synchronized (lock) {
            current = socket;
            in = inputStream;
        }
        if (in == null) {
            return 0;
        }
        try {
            int count = in.read(buffer, offset, length);
            // A count of 0 is only possible when length is 0; a blocking read otherwise returns at
            // least one byte or -1.
            if (count >= 0) {
                return count;
            }
            Log.w(TAG, "end of stream");
        } catch (IOException e) {
            Log.w(TAG, "read failed: " + e.getMessage());
        }
        // Only a drop of the socket still in use counts; a failed read on a socket already
        // replaced by a new connect() leaves the new link alone.
        synchronized (lock) {
            if (current == socket) {
                // lock is reentrant, so disconnect can take it again while it is already held
                // here.
                disconnect();
            }
        }
        return 0;
    }

    @Override
    public BluetoothDevice getRomoteDevice() {
        return device;
    }

    private static void close(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // A failure to close is only printed; the fields have already been cleared.
                e.printStackTrace();
            }
        }
    }
}
