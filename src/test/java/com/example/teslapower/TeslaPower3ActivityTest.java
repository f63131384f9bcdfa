/*
 * Exercises TeslaPower3Activity, the W103 and W104 screen, through Purifier. It checks that the
 * screen links only to the saved device name, reads 25-byte frames that may arrive split or
 * joined, sends button and settings commands, and toggles the link from its Bluetooth icon.
 * Further tests cover ending its timer on close, the location request and the dialog shown on
 * denial, and the drawer's settings and model-picker entries.
 */
package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Jobs 5, 8 and 9 on the W103/W104 screen. */
@RunWith(RobolectricTestRunner.class)
public class TeslaPower3ActivityTest {
    @Test
    public void connectsToTheSavedDeviceShowsItsFramesAndSendsCommands() {
        Purifier purifier = new Purifier("W103", Purifier.NAME);
        // Opening the screen does not link by itself; linking waits for a scan result that matches
        // the saved name.
        TeslaPower3Activity screen = Robolectric.setupActivity(TeslaPower3Activity.class);
        Purifier.idle();
        // A device with another name leaves the service without any GATT link.
        purifier.found("OTHER");
        assertNull(purifier.service.getBluetoothGatt());
        purifier.found(Purifier.NAME);
        purifier.accept();
        // After the link is accepted, the Bluetooth icon shows its connected drawable.
        assertEquals(R.drawable.ic_bluetooth_on, Purifier.shown(screen.findViewById(R.id.ble_image)));

        // Temperature 25, pH 7.2, ORP 150, TDS 120, 300 L, key flag "strong", display 0, then the
        // settings' starting values: 30 degrees, TDS 50, pH 7.
        purifier.send(0x10, 0x02, 25, 72, 0, 0, 150, 0, 120, 1, 44, 0, 0, 0, 0x04, 0, 30, 50, 7, 0);
        // The frame arrives as 20 bytes and then 5 more, and its fields are checked only after all
        // 25 are in.
        purifier.send(0, 0, 0, 0x10, 0x04);
        assertEquals("25", Purifier.text(screen, R.id.temp_value));
        assertEquals("120", Purifier.text(screen, R.id.tds_value));
        assertEquals("PH : 7.2", Purifier.text(screen, R.id.status_txt));
        assertEquals("150", Purifier.text(screen, R.id.orp_value));
        // Bytes 1 and 44 at indices 9 and 10 give 1 × 256 + 44 = 300 litres, shown with one
        // decimal, and 72 at index 3 is shown as pH 7.2.
        assertEquals("300.0", Purifier.text(screen, R.id.l_value));
        // The key flag 0x04 at index 14 expects the cooling button animated and the ambient water
        // button still.
        assertNotNull(screen.findViewById(R.id.cooling_btn).getAnimation());
        assertNull(screen.findViewById(R.id.ambient_water_btn).getAnimation());
        // A frame with index 14 cleared and indices 15 and 19 set to 1 expects "LOW FLOW" on the
        // status line in place of the pH.
        purifier.send(0x10, 0x02, 25, 72, 0, 0, 150, 0, 120, 1, 44, 0, 0, 0, 0, 1, 30, 50, 7, 1, 0, 0, 0, 0x10, 0x04);
        assertEquals("LOW FLOW", Purifier.text(screen, R.id.status_txt));

        screen.findViewById(R.id.beauty_water_btn).performClick();
        assertEquals("#5$", purifier.written());
        ((NavigationView) screen.findViewById(R.id.navigationview)).getMenu().performIdentifierAction(R.id.setting, 0);
        Purifier.idle();
        // The settings fragment opened from the drawer writes the frame's starting pH of 7 when
        // its update button is tapped.
        screen.findViewById(R.id.ph_update_btn).performClick();
        assertEquals("#p,7$", purifier.written());

        // A tap on the icon while linked drops the link, so the service's GATT goes null and the
        // icon shows off.
        screen.findViewById(R.id.ble_image).performClick();
        Purifier.idle();
        assertNull(purifier.service.getBluetoothGatt());
        assertEquals(R.drawable.ic_bluetooth_off, Purifier.shown(screen.findViewById(R.id.ble_image)));
        // A second tap links again; BleService.connect broadcasts connecting before the device
        // answers, so the icon shows its connecting drawable.
        screen.findViewById(R.id.ble_image).performClick();
        Purifier.idle();
        assertNotNull(purifier.service.getBluetoothGatt());
        assertEquals(R.drawable.ic_bluetooth_connecting, Purifier.shown(screen.findViewById(R.id.ble_image)));
    }

    @Test
    public void aNotificationWithTwoFramesOrAFrameAndAPieceShowsEachFrame() {
        Purifier purifier = new Purifier("W103", Purifier.NAME);
        TeslaPower3Activity screen = purifier.connect(TeslaPower3Activity.class);
        // a: 25 degrees, display 0. b: 30 degrees, TDS 200, "TDS Value Updated", display 1.
        int[] a = {0x10, 0x02, 25, 72, 0, 0, 150, 0, 120, 1, 44, 0, 0, 0, 0, 0, 30, 50, 7, 0, 0, 0, 0, 0x10, 0x04};
        // b's byte at index 13 is 0x20, the flag paired with the "TDS Value Updated" toast, and
        // its display byte at index 15 is 1.
        int[] b = {0x10, 0x02, 30, 70, 0, 0, 100, 0, 200, 0, 5, 0, 0, 0x20, 0, 1, 30, 50, 7, 0, 0, 0, 0, 0x10, 0x04};

        // Both frames come in one 50-byte notification, so b's 30 degrees is what stays shown.
        purifier.send(Purifier.join(a, b));
        assertEquals("30", Purifier.text(screen, R.id.temp_value));
        // All of b plus a's first 10 bytes, then a's other 15: a's 25 degrees shows once its rest
        // arrives.
        purifier.sendWholeThenSplit(b, a, 10);
        assertEquals("25", Purifier.text(screen, R.id.temp_value));
        // b's last piece comes with a whole a: b is joined and shown, then a.
        assertEquals("TDS Value Updated", purifier.sendSplitThenWhole(b, 12, a));
        // b's first 12 bytes, then its last 13 with all of a: the toast came from b, and a, shown
        // after it, leaves 25 degrees.
        assertEquals("25", Purifier.text(screen, R.id.temp_value));
    }

    @Test
    public void closingTheScreenEndsItsTimer() throws InterruptedException {
        new Purifier("W103", Purifier.NAME);
        // The screen's timer thread must end within two seconds of destroy.
        assertFalse(Purifier.timerOutlives(TeslaPower3Activity.class));
    }

    @Test
    public void aFirstStartAsksForLocationAndADenialOffersToDecline() {
        Purifier purifier = new Purifier("W103", Purifier.NAME);
        // With location denied before the start, the screen asks for it on its first start.
        shadowOf(purifier.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TeslaPower3Activity screen = Robolectric.setupActivity(TeslaPower3Activity.class);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is fed in directly, with request code 121 and a denied result.
        screen.onRequestPermissionsResult(121, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Permissions Required For This App To Run", shadowOf(dialog).getMessage().toString());
        // Declining in the dialog must close the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Purifier.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDrawerOpensSettingsThatBackLeavesAndTheModelPicker() {
        new Purifier("W103", Purifier.NAME);
        TeslaPower3Activity screen = Robolectric.setupActivity(TeslaPower3Activity.class);
        // tapMenu also runs the drawer's slide to its end, so isDrawerOpen sees the opened state.
        Purifier.tapMenu(screen);
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));

        NavigationView navigation = screen.findViewById(R.id.navigationview);
        // The settings entry puts the settings fragment in the container, and back then restores
        // the main fragment without leaving the screen.
        navigation.getMenu().performIdentifierAction(R.id.setting, 0);
        Purifier.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_linear_layout)
                instanceof TeslaPower3SettingFragment);
        screen.onBackPressed();
        Purifier.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_linear_layout)
                instanceof TeslaPower3MainFragment);
        // The model entry opens the picker.
        navigation.getMenu().performIdentifierAction(R.id.menu_model, 0);
        assertEquals(ModelActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
