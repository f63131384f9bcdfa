package com.example.teslapower;

import static org.junit.Assert.assertEquals;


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
        purifier.send(0, 0x10, 0x04);
        assertEquals("25", Purifier.text(screen, R.id.temp_value));
        assertEquals("120", Purifier.text(screen, R.id.tds_value));
        assertEquals("PURIFYING", Purifier.text(screen, R.id.status_txt));
        assertEquals("300.0", Purifier.text(screen, R.id.l_value));

        screen.findViewById(R.id.hot_water_btn).performClick();
        assertEquals("#4$", purifier.written());
        ((NavigationView) screen.findViewById(R.id.navigationview)).getMenu().performIdentifierAction(R.id.setting, 0);
        Purifier.idle();
        screen.findViewById(R.id.tds_update_btn).performClick();
        assertEquals("#d,60$", purifier.written());
    }
}
