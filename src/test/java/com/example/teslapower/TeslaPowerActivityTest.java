/*
 * Drives TeslaPowerActivity under Robolectric against a simulated W101 purifier that each test
 * builds and connects to the screen. Bytes given to send arrive as notifications, and a frame only
 * counts once its closing 0x10, 0x04 arrives. Results are read back from view texts and icons, and
 * commands the screen writes are read with written. Work the screen posts is let run with idle
 * before it is checked.
 */
package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Job 6: the W101 screen shows a frame that arrives in pieces and sends through its own link. */
@RunWith(RobolectricTestRunner.class)
public class TeslaPowerActivityTest {
    @Test
    public void showsAFrameInTwoPiecesAndSendsTheButtonsAndSettingsCodes() {
        Purifier purifier = new Purifier("W101", Purifier.NAME);
        TeslaPowerActivity screen = purifier.connect(TeslaPowerActivity.class);

        // Temperature 25, pH 7.2, ORP 150, TDS 120, 300 L, display 1, then the settings' starting
        // values: 30 degrees, TDS 60, pH 7.
        purifier.send(0x10, 0x02, 25, 72, 0, 0, 150, 0, 120, 1, 44, 0, 0, 0, 0, 1, 30, 60, 7, 0);
        // The first send stops short of the end marker, so only this piece completes the frame;
        // the bytes 1 and 44 give 1*256+44 = 300 litres.
        purifier.send(0, 0x10, 0x04);
        assertEquals("25", Purifier.text(screen, R.id.temp_value));
        assertEquals("120", Purifier.text(screen, R.id.tds_value));
        assertEquals("PURIFYING", Purifier.text(screen, R.id.status_txt));
        assertEquals("300.0", Purifier.text(screen, R.id.l_value));

        screen.findViewById(R.id.hot_water_btn).performClick();
        assertEquals("#4$", purifier.written());
        ((NavigationView) screen.findViewById(R.id.navigationview)).getMenu().performIdentifierAction(R.id.setting, 0);
        // Idling lets the settings screen finish opening before its button is found; the written
        // code carries the starting TDS 60 from the frame.
        Purifier.idle();
        screen.findViewById(R.id.tds_update_btn).performClick();
        assertEquals("#d,60$", purifier.written());
    }

    @Test
    public void aNotificationWithAFrameAndAPieceShowsEachFrame() {
        Purifier purifier = new Purifier("W101", Purifier.NAME);
        TeslaPowerActivity screen = purifier.connect(TeslaPowerActivity.class);
        // a: 25 degrees, display 1. b: 30 degrees, TDS 200, "TDS Value Updated", display 0.
        int[] a = {0x10, 0x02, 25, 72, 0, 0, 150, 0, 120, 1, 44, 0, 0, 0, 0, 1, 30, 60, 7, 0, 0, 0x10, 0x04};
        int[] b = {0x10, 0x02, 30, 70, 0, 0, 100, 0, 200, 0, 5, 0, 0, 0x20, 0, 0, 30, 60, 7, 0, 0, 0x10, 0x04};

        // b is cut at byte 10 around a whole a; 30 on screen shows that b, the later frame, was
        // joined and shown last.
        purifier.sendWholeThenSplit(a, b, 10);
        assertEquals("30", Purifier.text(screen, R.id.temp_value));
        // b's last piece comes with a whole a: b is joined and shown, then a.
        assertEquals("TDS Value Updated", purifier.sendSplitThenWhole(b, 12, a));
        assertEquals("25", Purifier.text(screen, R.id.temp_value));
    }

    @Test
    public void aDroppedLinkReconnectsOnATapAndTheMenuButtonClosesTheDrawer() {
        Purifier purifier = new Purifier("W101", Purifier.NAME);
        TeslaPowerActivity screen = purifier.connect(TeslaPowerActivity.class);
        // The shadow reports a disconnection for the purifier's address; idling lets the screen
        // switch to the off icon.
        shadowOf(purifier.gatt).notifyDisconnection(Purifier.ADDRESS);
        Purifier.idle();
        assertEquals(R.drawable.ic_bluetooth_off, Purifier.shown(screen.findViewById(R.id.ble_image)));
        screen.findViewById(R.id.ble_image).performClick();
        Purifier.idle();
        assertEquals(R.drawable.ic_bluetooth_connecting, Purifier.shown(screen.findViewById(R.id.ble_image)));

        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // The two taps check that the menu button toggles the left drawer open and then closed.
        Purifier.tapMenu(screen);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        Purifier.tapMenu(screen);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void closingTheScreenEndsItsTimer() throws InterruptedException {
        new Purifier("W101", Purifier.NAME);
        // False is expected, so the screen's timer must not keep running after the screen closes.
        assertFalse(Purifier.timerOutlives(TeslaPowerActivity.class));
    }
}
