package com.app.elralio.copter.bean;

/**
 * A copter's Bluetooth device: the name shown (the user may rename it) and its address. Two items
 * are equal when their addresses are.
 */
public class BluetoothItem {
    public String name;
    /**
     * Equality and hash use mac alone. Changing mac while the item sits in a hash set or map loses
     * it there, while renaming is harmless.
     */
    public String mac;

    public BluetoothItem(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BluetoothItem that = (BluetoothItem) o;
        return mac != null ? mac.equals(that.mac) : that.mac == null;
    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }
}
