package com.example.teslapower;

import static org.junit.Assert.assertEquals;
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

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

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

    /** Frames and pieces of frames, one after the other, as one notification. */
    static int[] join(int[]... pieces) {
        return Arrays.stream(pieces).flatMapToInt(Arrays::stream).toArray();
    }

    /** A whole frame with the first cut bytes of the next, then the next's rest. */
    void sendWholeThenSplit(int[] whole, int[] next, int cut) {
        send(join(whole, Arrays.copyOfRange(next, 0, cut)));
        send(Arrays.copyOfRange(next, cut, next.length));
    }

    /** A frame's first cut bytes, then its rest with a whole frame: the toast shown last. */
    String sendSplitThenWhole(int[] split, int cut, int[] whole) {
        ShadowToast.reset();
        send(Arrays.copyOfRange(split, 0, cut));
        send(join(Arrays.copyOfRange(split, cut, split.length), whole));
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the app last wrote to the device. */
    String written() {
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    /** Taps a model screen's menu button and lets the drawer's slide finish. */
    static void tapMenu(Activity screen) {
        screen.findViewById(R.id.menu_drawer).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).computeScroll();
        idle();
    }

    /** Opens the screen and closes it: whether the Timer thread that it started still runs. */
    static boolean timerOutlives(Class<? extends Activity> screen) throws InterruptedException {
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        List<Thread> started = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && !running.contains(thread)) started.add(thread);
        assertEquals(1, started.size());
        controller.pause().stop().destroy();
        started.get(0).join(2000);
        return started.get(0).isAlive();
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
