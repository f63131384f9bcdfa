/*
 * Checks BleService against Robolectric's GATT shadow. A null address is refused, while a real one
 * broadcasts connecting and then connected. A notification comes back as an ACTION_DATA_AVAILABLE
 * broadcast carrying its bytes, and a write reaches only the characteristic that can both notify
 * and be written.
 */
package com.example.teslapower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Job 4: the link connects, reports its state and the purifier's data, and writes commands. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    @Test
    public void connectsReportsDataAndWritesThroughTheNotifyingWritableCharacteristic() {
        Purifier purifier = new Purifier("W103", Purifier.NAME);
        List<Intent> heard = new ArrayList<>();
        // The filter leaves out ACTION_CONNECTION_STATE_CHANGE and ACTION_SERVICE_DISCOVER, so the
        // three intents heard line up with indices 0, 1 and 2 below.
        IntentFilter filter = new IntentFilter("ACTION_STATE_CONNECTING");
        filter.addAction("ACTION_STATE_CONNECTED");
        filter.addAction("ACTION_DATA_AVAILABLE");
        purifier.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        BleService service = purifier.service;
        assertTrue(service.startThisService());
        // connect returns false before touching GATT when the address is null, so no link is kept.
        assertFalse(service.connect(null));
        assertNull(service.getBluetoothGatt());

        assertTrue(service.connect(Purifier.ADDRESS));
        // A characteristic that only notifies comes first: the link must pass it by.
        BluetoothGattCharacteristic notifyOnly = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // accept puts notifyOnly ahead of the purifier's notify-and-write characteristic;
        // onServicesDiscovered passes notifyOnly by, since it has no write property, and keeps the
        // second.
        purifier.accept(notifyOnly);
        purifier.send(0x10, 0x02, 0x31);
        service.write("#1$");

        assertEquals("ACTION_STATE_CONNECTING", heard.get(0).getAction());
        assertEquals("ACTION_STATE_CONNECTED", heard.get(1).getAction());
        assertEquals("ACTION_DATA_AVAILABLE", heard.get(2).getAction());
        assertArrayEquals(new byte[]{0x10, 0x02, 0x31}, heard.get(2).getByteArrayExtra("BYTE_DATA"));
        assertEquals("#1$", purifier.written());
        // The write's bytes land on the chosen characteristic, while notifyOnly's value is never
        // set and stays null.
        assertArrayEquals("#1$".getBytes(), purifier.characteristic.getValue());
        assertNull(notifyOnly.getValue());
    }
}
