/*
 * Runs ModelActivity with "W104" saved and no device name, taps one model, then taps done twice to
 * reach both screens that done can open.
 */
package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: a tap highlights and saves a model; done opens the device screen or the model's screen. */
@RunWith(RobolectricTestRunner.class)
public class ModelActivityTest {
    @Test
    public void aTapSavesTheModelAndDoneOpensTheNextScreen() {
        SharedPreferences preferences = new Purifier("W104", null).app
                .getSharedPreferences(SplashActivity.SHARED_PREF_NAME, 0);
        ModelActivity picker = Robolectric.setupActivity(ModelActivity.class);
        TextView two = picker.findViewById(R.id.model_two), four = picker.findViewById(R.id.model_four);
        // Before any tap, the saved "W104" is the highlighted model.
        assertEquals(R.drawable.green_accent_round_corner, Purifier.shown(four));

        // Tapping W102 saves it and moves the highlight: it gets the green background and black
        // text, while W104 goes back to the unselected background and white text.
        two.performClick();
        assertEquals("W102", preferences.getString(ModelActivity.MODEL_NUMBER, ""));
        assertEquals(R.drawable.green_accent_round_corner, Purifier.shown(two));
        assertEquals(picker.getColor(R.color.black), two.getCurrentTextColor());
        assertEquals(R.drawable.bg_unselected_model, Purifier.shown(four));
        assertEquals(picker.getColor(R.color.white), four.getCurrentTextColor());

        // No device name is saved yet, so done opens the device screen.
        picker.findViewById(R.id.done_btn).performClick();
        assertEquals(BleDeviceActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        // commit writes synchronously, so the next done already sees the name and opens the W102
        // screen.
        preferences.edit().putString("W103_BLE", Purifier.NAME).commit();
        picker.findViewById(R.id.done_btn).performClick();
        assertEquals(TeslaPower2Activity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }
}
