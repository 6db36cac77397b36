/*
 * Keeps the history of Bluetooth devices as a Gson JSON list in preferences under
 * Constant.SAVE_MAC_KEY and stores the address to reconnect to next. It names a device from that
 * history, or from a prefix plus the tail of its address.
 */
package com.app.elralio.copter.utils;

import com.app.elralio.copter.bean.BluetoothItem;
import com.app.elralio.copter.constant.Constant;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙相关辅助类
 *
 */
public class BluetoothHelper {

    public static final String BLUETOOTH_PREFIX = "ELRALIO UAV";

    private List<BluetoothItem> connectedItems = new ArrayList<>();

    public static List<BluetoothItem> getSavedItems() {
        // Blank or unparsable stored text yields a fresh empty list; parse errors are only
        // printed.
        String histoty = PreferenceUtil.getString(Constant.SAVE_MAC_KEY);
        if (!StringUtil.isTrimEmpty(histoty)) {
            try {
                return new Gson().fromJson(histoty, new TypeToken<List<BluetoothItem>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    public static void saveBluetoothItem(BluetoothItem item) {
        List<BluetoothItem> list = getSavedItems();
        // Relies on BluetoothItem.equals; removing and then appending moves a saved device to the
        // end, so the list runs from oldest to newest save.
        if (list.contains(item)) {
            list.remove(item);
        }
        list.add(item);
        PreferenceUtil.putString(Constant.SAVE_MAC_KEY, new Gson().toJson(list));
    }

    /**
     * 保存下一个需要自动连接的蓝牙地址
     */
    public static void saveNextAutoConnectBt(String mac) {
        PreferenceUtil.putString("reconnection_bluetooth_mac", mac);
    }

    public static String getNextAutoConnect() {
        return PreferenceUtil.getString("reconnection_bluetooth_mac");
    }

    /**
     * 获取设备名，没有保存的设备返回默认名称
     *
     * @param address 蓝牙地址
     * @param prefix  不传默认使用 ELRALIO UAV
     */
    public static String getBluetoothName(String address, String prefix) {
        String btName = null;
        List<BluetoothItem> items = getSavedItems();
        if (items != null) {
            for (BluetoothItem bi :
                    items) {
                // The first saved entry whose mac equals the address wins.
                if (bi.mac.equals(address)) {
                    btName = bi.name;
                    break;
                }
            }
        }
        if (prefix == null) {
            prefix = BLUETOOTH_PREFIX;
        }
        if (btName == null) {
            // Falls back to the prefix, a space and the last two address chars, e.g.
            // "AA:BB:CC:DD:EE:5F" gives "ELRALIO UAV 5F"; the address must have at least two
            // chars.
            btName = prefix + " " + address.substring(address.length() - 2);
        }
        return btName;
    }

}
