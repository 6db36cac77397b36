package com.elralio.gcs_amap.comms;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

/**
 * 与飞控之间的数据链路
 */
public interface ICommunicationModule {

    /**
     * Opens the link to the device with this address. Blocks until connected or failed.
     */
    boolean connect(String mac);

    boolean isConnected();

    void disconnect();

    /**
     * Returns nothing: a write that cannot be sent surfaces only as an IOException, so callers
     * must catch it.
     */
    void write(byte[] data) throws IOException;

    /**
     * Reads up to length bytes into buffer at offset. Never returns a negative count: when the
     * link drops it returns 0 and isConnected() becomes false.
     */
    int readByte(byte[] buffer, int offset, int length);

    /**
     * The connected device, or null.
     */
    BluetoothDevice getRomoteDevice();
}
