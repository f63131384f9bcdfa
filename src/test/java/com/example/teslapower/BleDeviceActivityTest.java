package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: found devices are listed by name, once; a tap saves the name and opens the model's screen. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceActivityTest {
    @Test
    public void listsNamedDevicesOnceAndATapSavesTheNameAndOpensTheModelsScreen() {
        Purifier purifier = new Purifier("W103", null);
        BleDeviceActivity screen = Robolectric.setupActivity(BleDeviceActivity.class);
        purifier.found(" " + Purifier.NAME + " ");
        purifier.found(null);
        purifier.found(Purifier.NAME);

        ListView list = screen.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(Purifier.NAME, purifier.app.getSharedPreferences(SplashActivity.SHARED_PREF_NAME, 0)
                .getString("W103_BLE", ""));
        assertEquals(TeslaPower3Activity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
