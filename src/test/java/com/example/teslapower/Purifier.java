package com.example.teslapower;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Test helper: the purifier's stand-in (Robolectric's Bluetooth shadows), reached through the
 * app's own BleService as the host hands it to the screens that bind it.
 */
class Purifier {
    static final String NAME = "PURIFIER-1";
    static final String ADDRESS = "00:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    final BleService service = Robolectric.setupService(BleService.class);
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGatt gatt;

    /** Saves the model and, unless null, the device name; Bluetooth is on and location granted. */
    Purifier(String model, String deviceName) {
        app.getSharedPreferences(SplashActivity.SHARED_PREF_NAME, 0).edit()
                .putString(ModelActivity.MODEL_NUMBER, model).putString("W103_BLE", deviceName).commit();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scan finds a device of that name. */
    void found(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** The device takes the link that the app asked for and offers its serial characteristic last. */
    void accept(BluetoothGattCharacteristic... before) {
        gatt = service.getBluetoothGatt();
        BluetoothGattService gattService = new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic other : before) gattService.addCharacteristic(other);
        gattService.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    /** The screen as the app opens it, found and linked to this device. */
    <T extends Activity> T connect(Class<T> screen) {
        T activity = Robolectric.setupActivity(screen);
        idle();
        found(NAME);
        accept();
        return activity;
    }

    /** The device notifies these bytes. */
    void send(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /** What the app last wrote to the device. */
    String written() {
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an image shows, or a view's background. */
    static int shown(View view) {
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }
}
