/*
 * Drives BleDeviceActivity under Robolectric through Purifier's shadowed adapter and scan
 * broadcasts. One test checks which found names the list keeps and what a tap saves and opens. The
 * other checks the order of asks on a phone whose Bluetooth starts off and whose location is not
 * yet granted.
 */
package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 3: found devices are listed by name, once; a tap saves the name and opens the model's screen. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceActivityTest {
    @Test
    public void listsNamedDevicesOnceAndATapSavesTheNameAndOpensTheModelsScreen() {
        // A null device name leaves "W103_BLE" unset, and with Bluetooth on and location granted,
        // onResume starts discovery at once.
        Purifier purifier = new Purifier("W103", null);
        BleDeviceActivity screen = Robolectric.setupActivity(BleDeviceActivity.class);
        // Of these four finds only the first adds a row, trimmed to NAME; null and a lone space
        // both trim to empty and are skipped, and the last is a duplicate that getPosition already
        // finds.
        purifier.found(" " + Purifier.NAME + " ");
        purifier.found(null);
        purifier.found(" ");
        purifier.found(Purifier.NAME);

        ListView list = screen.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        // With model "W103" the tap falls to the else branch, so TeslaPower3Activity is the one
        // opened.
        shadowOf(list).performItemClick(0);
        assertEquals(Purifier.NAME, purifier.app.getSharedPreferences(SplashActivity.SHARED_PREF_NAME, 0)
                .getString("W103_BLE", ""));
        assertEquals(TeslaPower3Activity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onFirstUseAsksForBluetoothThenLocationThenScans() {
        // No Purifier is built yet, so the adapter starts disabled and location ungranted, and
        // onCreate asks to enable Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ActivityController<BleDeviceActivity> controller = Robolectric.buildActivity(BleDeviceActivity.class).setup();
        BleDeviceActivity screen = controller.get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        // Once Bluetooth is on, the next resume reaches the location request, because the
        // permission is still missing.
        controller.pause().resume();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location granted, this resume takes the first branch and starts discovery.
        controller.pause().resume();
        assertTrue(adapter.isDiscovering());
        // The constructor only re-saves preferences and re-enables what is already on; its scan
        // broadcast reaches the screen's registered receiver.
        new Purifier("W103", null).found(Purifier.NAME);
        assertEquals(1, ((ListView) screen.findViewById(R.id.device_list)).getAdapter().getCount());
    }
}
