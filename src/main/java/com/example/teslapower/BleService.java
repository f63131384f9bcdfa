package com.example.teslapower;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * The Bluetooth LE link to the purifier, bound by every model screen. It connects over GATT,
 * talks through the first characteristic that can both notify and be written, and reports the
 * link's state and the purifier's data as the broadcasts that the screens' receivers match.
 */
public class BleService extends Service {
    // The standard Client Characteristic Configuration descriptor, which turns notifications on.
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Signature-level (see the manifest): only this app holds it, so the screens' receivers take
    // the link's broadcasts from this app alone.
    public static final String LINK_PERMISSION = "com.example.teslapower.permission.BLE_LINK";
    // Indexed by BluetoothProfile.STATE_DISCONNECTED, _CONNECTING, _CONNECTED and _DISCONNECTING.
    private static final String[] STATE_ACTIONS = {"ACTION_STATE_DISCONNECTED", "ACTION_STATE_CONNECTING",
            "ACTION_STATE_CONNECTED", "ACTION_STATE_DISCONNECTING"};

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic characteristic;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** False when the phone has no Bluetooth adapter. */
    public boolean startThisService() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) return false;
        disconnect();
        characteristic = null;
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        sendBroadcast(new Intent(STATE_ACTIONS[BluetoothGatt.STATE_CONNECTING]));
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt == null) return;
        BluetoothGatt ended = bluetoothGatt;
        bluetoothGatt = null;
        ended.disconnect();
        ended.close();
    }

    public void write(String msg) {
        characteristic.setValue(msg.getBytes());
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A link that the app ended or replaced itself reports nothing more.
            if (gatt != bluetoothGatt) return;
            sendBroadcast(new Intent("ACTION_CONNECTION_STATE_CHANGE"));
            sendBroadcast(new Intent(STATE_ACTIONS[newState]));
            if (newState == BluetoothGatt.STATE_CONNECTED) gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic found : service.getCharacteristics()) {
                    int properties = found.getProperties();
                    boolean writable = (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
                    if (characteristic == null && writable
                            && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        characteristic = found;
                        gatt.setCharacteristicNotification(found, true);
                        BluetoothGattDescriptor config = found.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (config != null) {
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(config);
                        }
                    }
                }
            }
            sendBroadcast(new Intent("ACTION_SERVICE_DISCOVER"));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic changed) {
            sendBroadcast(new Intent("ACTION_DATA_AVAILABLE").putExtra("BYTE_DATA", changed.getValue()));
        }
    };
}
