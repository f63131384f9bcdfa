/*
 * Steps the main looper through SplashActivity's two-second wait and checks which screen it opens
 * for each pair of saved model and device name. It also checks that closing the splash early opens
 * nothing.
 */
package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 1: after two seconds the splash opens the picker, the device screen or the model's screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private String opensAfterTwoSeconds(String model, String deviceName) {
        // Each Purifier rewrites both keys, and putString with null removes a key, so a null
        // argument leaves it unset instead of carrying over from the previous call.
        new Purifier(model, deviceName);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // At 1900 ms nothing has started; the next 100 ms reaches the two-second mark, when the
        // splash finishes and opens the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensThePickerThenTheDeviceScreenThenTheSavedModelsScreen() {
        // A missing model opens the picker even with a device saved, and a model without a device
        // opens the device screen. Both together open the model's own screen, with W104 going to
        // TeslaPower3Activity.
        assertEquals(ModelActivity.class.getName(), opensAfterTwoSeconds(null, Purifier.NAME));
        assertEquals(BleDeviceActivity.class.getName(), opensAfterTwoSeconds("W102", null));
        assertEquals(TeslaPower2Activity.class.getName(), opensAfterTwoSeconds("W102", Purifier.NAME));
        assertEquals(TeslaPower3Activity.class.getName(), opensAfterTwoSeconds("W104", Purifier.NAME));
    }

    @Test
    public void leavingBeforeTwoSecondsOpensNothing() {
        new Purifier("W101", Purifier.NAME);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Destroyed at 1000 ms and then idled to the two-second mark, the splash must have started
        // nothing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity());
    }
}
