/*
 * Lets the user search for, pick and connect to the copter over Bluetooth. The constructor
 * registers a broadcast receiver and turns off the app's auto-connect, and onDetachedFromWindow
 * undoes both, so the two must stay paired. Search results flow from BluetoothReceiver into the
 * shared items list, which BluetoothInfoAdapter renders. Tapping a row connects through the static
 * GhostBaseActivity.copterClient while a progress dialog is shown. A finished, non-empty search is
 * stored in the app cache so the next dialog can show it without searching again.
 */
package com.app.elralio.copter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.BluetoothItem;
import com.app.elralio.copter.dialog.base.BaseDialog;
import com.app.elralio.copter.utils.BluetoothHelper;
import com.app.elralio.copter.utils.ResourceManager;
import com.app.elralio.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.OnBluetoothConnectListener;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDialog extends BaseDialog {

    /**
     * Key under which the last non-empty search result is stored in the app cache and read back on
     * first focus.
     */
    private static final String SEARCHED_BLUETOOTHS = "searchedBluetooth";

    /**
     * Rows shown in the list. The receiver, the first-focus setup and doDiscovery write to it, and
     * the adapter reads it by position.
     */
    private List<BluetoothItem> items = new ArrayList<>();
    private TextView btnSearch;
    private BluetoothAdapter mBtAdapter;
    private BaseAdapter adapter;
    /**
     * Makes onWindowFocusChanged fill the list only on the first focus gain.
     */
    private boolean isInitial = false;
    private BroadcastReceiver bluetoothReceiver;
    private MyProgressDialog searchOrConnectDialog;
    /**
     * MAC reported by the last ACL connect broadcast. It is reset on disconnect or a new row tap,
     * and used to mark the connected row when the client has no remote device.
     */
    private String currentMac = "";
    /**
     * True while a search is waiting for the adapter to finish turning on; the receiver starts
     * discovery when STATE_ON arrives.
     */
    private boolean pendingDiscovery = false;

    public BluetoothDialog(Context context) {
        super(context, R.style.myDialog);
        initView();
        initBluetooth();
        App.getInstance().enableAutoConnectBluetooth(false);
        // The client is static and shared, so it is only created here when no other screen has
        // made one. The cast means this dialog must be built with an Activity context.
        if (GhostBaseActivity.copterClient == null) {
            GhostBaseActivity.copterClient = new CopterClient((Activity) context);
        }
        GhostBaseActivity.copterClient.shutDownConnectExecutor();

    }

    private void initView() {
        setContentView(R.layout.activity_bluetooth);
        btnSearch = (TextView) findViewById(R.id.btnSearch);
        findViewById(R.id.ibClose).setOnClickListener(this);
        ListView lvBluetooth = (ListView) findViewById(R.id.lvBluetooth);
        lvBluetooth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the old MAC so the connected mark comes only from the new link's
                // broadcast or the client's remote device.
                currentMac = "";
                showSearchOrConnectDialog(R.string.connect_bluetooth_text);
                GhostBaseActivity.copterClient.connect(items.get(position).mac, new OnBluetoothConnectListener() {
                    @Override
                    public void onSuccess() {
                        // Dismissing the progress dialog also stops any discovery through its
                        // dismiss listener.
                        if (searchOrConnectDialog != null) {
                            searchOrConnectDialog.dismiss();
                        }
                        ToastUtil.showShortToast(context, context.getString(R.string.connect_bluetooth_success_text));
                        // Closing this dialog on success leads to onDetachedFromWindow, which
                        // turns auto-connect back on and unregisters the receiver.
                        dismiss();
                    }

                    @Override
                    public void onFailure() {
                        if (searchOrConnectDialog != null) {
                            searchOrConnectDialog.dismiss();
                        }
                        // On failure only the progress dialog closes, so the list stays open for
                        // another try.
                        ToastUtil.showShortToast(App.context, context.getString(R.string.connect_bluetooth_failure_text));
                    }
                });
            }
        });

        adapter = new BluetoothInfoAdapter();

        lvBluetooth.setAdapter(adapter);
        btnSearch.setOnClickListener(this);

    }

    class BluetoothInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row's holder instead of looking its views up again.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ResourceManager.getContext()).inflate(R.layout.item_bluetooth, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                viewHolder.btnEdit = (TextView) convertView.findViewById(R.id.btnEdit);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BluetoothItem bluetoothItem = items.get(position);
            String showName = bluetoothItem.name;
            if (GhostBaseActivity.copterClient != null) {
                // Prefers the client's remote device address and falls back to currentMac. A row
                // whose MAC matches gets the connected suffix appended.
                String macString = currentMac;
                if (GhostBaseActivity.copterClient.getRomoteDevice() != null) {
                    macString = GhostBaseActivity.copterClient.getRomoteDevice().getAddress();
                }
                if (bluetoothItem.mac.equals(macString)) {
                    showName += context.getString(R.string.bluetooth_connention_success_text);
                }
            }

            viewHolder.tvName.setText(showName);
            // The listener is set on every bind because a recycled row can now stand for a
            // different position.
            viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editBluetoothName(position);
                }
            });
            return convertView;
        }
    }

    static class ViewHolder {
        public TextView tvName;
        public TextView btnEdit;
    }

    private void initBluetooth() {
        // Register for device discovery, discovery end, adapter state and ACL connection changes
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        bluetoothReceiver = new BluetoothReceiver();
        context.registerReceiver(bluetoothReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnSearch:
                doDiscovery();
                break;
            case R.id.ibClose:
                dismiss();
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isInitial) {
            isInitial = true;
            // Unchecked cast: the cache holds the list this class stores under SEARCHED_BLUETOOTHS
            // when a search finishes.
            List<BluetoothItem> bluetoothItems = (List<BluetoothItem>) App.getInstance().getCache().get(SEARCHED_BLUETOOTHS);
            if (bluetoothItems == null || bluetoothItems.isEmpty()) {
                // With no cached list, a live connection shows just that one device; otherwise a
                // fresh search starts.
                if (BaseActivity.copterClient.isConnected()) {
                    BluetoothDevice romoteDevice = BaseActivity.copterClient.getRomoteDevice();
                    if (romoteDevice != null) {
                        String name = romoteDevice.getName();
                        // An unnamed device is shown by its address alone.
                        if (name == null) {
                            name = romoteDevice.getAddress();
                        } else {
                            String address = romoteDevice.getAddress();
                            if (address != null) {
                                // Adds the last two characters of the MAC to the name, e.g. "ELRALIO
                                // UAV" with address ending "3F" shows as "ELRALIO UAV 3F".
                                name += " " + address.substring(address.length() - 2, address.length());
                            }
                        }


                        List<BluetoothItem> bl = new ArrayList<>();
                        // The item keeps the full address as its MAC, so getView's connected check
                        // can match it.
                        bl.add(new BluetoothItem(name, romoteDevice.getAddress()));
                        items.clear();
                        items.addAll(bl);
                    }
                } else {
                    doDiscovery();
                }

            } else {
                items.clear();
                items.addAll(bluetoothItems);
            }
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {

        // Turns the adapter on if it is off. Enabling is asynchronous, which is why
        // pendingDiscovery exists below.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        BluetoothHelper.saveNextAutoConnectBt("");
        // Drops any current link before searching.
        if (GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isConnected()) {
            GhostBaseActivity.copterClient.disconnect();
        }
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Empties the list so results from this search replace the old ones.
        items.clear();
        adapter.notifyDataSetChanged();
        // Request discover from BluetoothAdapter; if the adapter is still turning on, discovery
        // starts once it reports STATE_ON
        pendingDiscovery = !mBtAdapter.startDiscovery() && !mBtAdapter.isEnabled();
        showSearchOrConnectDialog(R.string.searching_text);
    }

    /**
     * The first call creates the progress dialog; later calls change its message. Each call shows
     * it. Dismissing it always stops discovery.
     */
    private void showSearchOrConnectDialog(int resId) {
        if (searchOrConnectDialog == null) {
            searchOrConnectDialog = new MyProgressDialog(context, ResourceManager.getContext().getString(resId));
            searchOrConnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopDiscovery();
                }
            });
        } else {
            searchOrConnectDialog.setMessage(ResourceManager.getContext().getString(resId));
        }
        searchOrConnectDialog.show();
        // Touching outside cancels the dialog, which counts as a dismiss and so ends the search
        // too.
        searchOrConnectDialog.setCanceledOnTouchOutside(true);
    }

    private void stopDiscovery() {
        // Make sure we're not doing discovery anymore
        pendingDiscovery = false;
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    String name = device.getName();
                    LogUtils.d("搜索到 ： " + name);
                    // Unnamed devices are kept, with the address used as both the name and the
                    // MAC.
                    if (name == null) {
                        BluetoothItem item = new BluetoothItem(device.getAddress(), device.getAddress());
                        // items.contains uses BluetoothItem.equals to skip a device already
                        // listed.
                        if (!items.contains(item)) {
                            items.add(item);
                        }
                    } else if (device.getName().startsWith("ELRALIO UAV")) {
                        BluetoothItem item = new BluetoothItem(BluetoothHelper.getBluetoothName(device.getAddress(), device.getName()), device.getAddress());
                        if (!items.contains(item)) {
                            items.add(item);
                        }
                    } else {
                        // Drop devices that are not copters from the list
                        for (BluetoothItem bluetoothItem : items) {
                            // A device added earlier while unnamed is taken out once its name
                            // shows it is not a copter.
                            if (bluetoothItem.mac.equals(device.getAddress())) {
                                items.remove(bluetoothItem);
                                // Breaking right after the remove keeps the for-each from using
                                // its iterator again, which would throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }

                    }
                    adapter.notifyDataSetChanged();

                }
                // When discovery is finished, close the search dialog
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // Closing the progress dialog here also clears pendingDiscovery via its dismiss
                // listener.
                if (searchOrConnectDialog != null) {
                    searchOrConnectDialog.dismiss();
                }
                if (items.isEmpty()) {
                    ToastUtil.showLongToast(context, context.getString(R.string.search_bluetooth_none_text));
                } else {
                    // Stores the list for the next dialog's first focus, so that dialog can skip
                    // searching. An empty result is never stored.
                    App.getInstance().getCache().put(SEARCHED_BLUETOOTHS, items);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to ERROR when the extra is missing, which matches neither branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (pendingDiscovery && state == BluetoothAdapter.STATE_ON) {
                    pendingDiscovery = false;
                    mBtAdapter.startDiscovery();
                } else if (pendingDiscovery && state == BluetoothAdapter.STATE_OFF) {
                    pendingDiscovery = false;
                    if (searchOrConnectDialog != null) {
                        searchOrConnectDialog.dismiss();
                    }
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // Remembers the newly linked device so getView can mark its row even before
                    // the client reports a remote device.
                    currentMac = device.getAddress();
                }
                adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Any ACL disconnect clears the mark, whichever device dropped.
                currentMac = "";
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void editBluetoothName(final int position) {
        final Dialog dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.dialog_edit_bluetooth_name);
        dialog.show();
        Window window = dialog.getWindow();
        final EditText etName = (EditText) window.findViewById(R.id.etName);
        etName.setText(items.get(position).name);
        TextView btnConfirm = (TextView) window.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The new name is written into the item in place and then passed to
                // BluetoothHelper to be saved.
                items.get(position).name = etName.getText().toString();
                BluetoothHelper.saveBluetoothItem(items.get(position));
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Reverses the constructor: auto-connect is re-enabled and the receiver registered in
        // initBluetooth is removed.
        App.getInstance().enableAutoConnectBluetooth(true);
        context.unregisterReceiver(bluetoothReceiver);
        LogUtils.d("onDetachedFromWindow");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        LogUtils.d("onDismiss");
    }


}
