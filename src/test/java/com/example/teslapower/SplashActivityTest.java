package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: after two seconds the splash opens the picker, the device screen or the model's screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private String opensAfterTwoSeconds(String model, String deviceName) {
        new Purifier(model, deviceName);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensThePickerThenTheDeviceScreenThenTheSavedModelsScreen() {
        assertEquals(ModelActivity.class.getName(), opensAfterTwoSeconds(null, Purifier.NAME));
        assertEquals(BleDeviceActivity.class.getName(), opensAfterTwoSeconds("W102", null));
        assertEquals(TeslaPower2Activity.class.getName(), opensAfterTwoSeconds("W102", Purifier.NAME));
        assertEquals(TeslaPower3Activity.class.getName(), opensAfterTwoSeconds("W104", Purifier.NAME));
    }
}
