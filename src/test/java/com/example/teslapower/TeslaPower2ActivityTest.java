/*
 * Feeds 17-byte W102 frames through Purifier into a linked TeslaPower2Activity. It checks the
 * three seven-segment digits, the text fields, the limit seek bar and the string each button
 * writes. Frames come whole, split over two notifications, or joined with others in one, and the
 * screen must show each whole frame in order. The last test checks that closing the screen ends
 * its timer thread and that a phone without Bluetooth closes the screen at once.
 */
package com.example.teslapower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;


/** Job 7: the W102 screen shows a frame on its seven-segment digits and sends its commands. */
@RunWith(RobolectricTestRunner.class)
public class TeslaPower2ActivityTest {
    // Segments a to g lit (1) for the digits 3, 0 and 5.
    private static final int[][] LIT = {{1, 1, 1, 1, 0, 0, 1}, {1, 1, 1, 1, 1, 1, 0}, {1, 0, 1, 1, 0, 1, 1}};

    @Test
    public void showsAFrameOnTheDigitsAndSendsTheLimitOnOffAndReset() {
        Purifier purifier = new Purifier("W102", Purifier.NAME);
        // connect opens the screen, lets it find NAME and accepts the link, so send and written
        // work from here on.
        TeslaPower2Activity screen = purifier.connect(TeslaPower2Activity.class);

        // TDS 305, 28 degrees, limit 200, purifying, 120 hours.
        purifier.send(0x10, 0x02, 1, 49, 0, 28, 0, 200, 1, 0, 0, 0, 0, 120, 0, 0x10, 0x03);
        // Bytes 1 and 49, high byte first, give 1 × 256 + 49 = 305; the temperature, limit and
        // hours pairs read the same way as 28, 200 and 120.
        assertShows305(screen);
        assertEquals("28", Purifier.text(screen, R.id.temp_value));
        assertEquals("120", Purifier.text(screen, R.id.hrs_value));
        assertEquals(200, ((SeekBar) screen.findViewById(R.id.seekBarTds)).getProgress());

        // The seek bar holds the frame's limit of 200, so the update button writes that value.
        screen.findViewById(R.id.update_tds_btn).performClick();
        assertEquals("*200#", purifier.written());
        // After the purifying frame, the on/off button writes "*F#" on its first press and "*N#"
        // on the next.
        screen.findViewById(R.id.on_off_btn).performClick();
        assertEquals("*F#", purifier.written());
        screen.findViewById(R.id.on_off_btn).performClick();
        assertEquals("*N#", purifier.written());
        screen.findViewById(R.id.reset_btn).performClick();
        assertEquals("*R#", purifier.written());
    }

    @Test
    public void showsAFrameWhosePiecesSplitItsTds() {
        Purifier purifier = new Purifier("W102", Purifier.NAME);
        TeslaPower2Activity screen = purifier.connect(TeslaPower2Activity.class);

        // The first piece ends on TDS's low byte.
        purifier.send(0x10, 0x02, 1, 49);
        // The two pieces, 4 and 13 bytes long, make one 17-byte frame, which must show the same
        // 305 as a whole frame does.
        purifier.send(0, 28, 0, 200, 1, 0, 0, 0, 0, 120, 0, 0x10, 0x03);
        assertShows305(screen);
    }

    @Test
    public void aNotificationWithTwoFramesOrAFrameAndAPieceShowsEachFrame() {
        Purifier purifier = new Purifier("W102", Purifier.NAME);
        TeslaPower2Activity screen = purifier.connect(TeslaPower2Activity.class);
        // a: 28 degrees, limit 256, 120 hours. b: 30 degrees, 7 hours, "TDS value updated".
        int[] a = {0x10, 0x02, 1, 49, 0, 28, 1, 0, 1, 0, 0, 0, 0, 120, 0, 0x10, 0x03};
        // a's limit bytes 1 and 0 give 256, and b's byte at index 14 is 1, the flag paired with
        // the "TDS value updated" toast.
        int[] b = {0x10, 0x02, 0, 123, 0, 30, 0, 50, 0, 0, 0, 0, 0, 7, 1, 0x10, 0x03};

        // Both frames arrive in one 34-byte notification; b comes last, so its 7 hours is what
        // stays shown.
        purifier.send(Purifier.join(a, b));
        assertEquals("7", Purifier.text(screen, R.id.hrs_value));
        // The first notification carries all of a plus b's first 6 bytes, the second b's other 11;
        // b shows only once its rest arrives.
        purifier.sendWholeThenSplit(a, b, 6);
        assertEquals("30", Purifier.text(screen, R.id.temp_value));
        // b's last piece comes with a whole a: b is joined and shown, then a.
        assertEquals("TDS value updated", purifier.sendSplitThenWhole(b, 10, a));
        // sendSplitThenWhole sent b's first 10 bytes, then its last 7 together with all of a: the
        // toast came from b, and a's 120 hours stays shown.
        assertEquals("120", Purifier.text(screen, R.id.hrs_value));
    }

    @Test
    public void closingTheScreenEndsItsTimerAndAPhoneWithoutBluetoothClosesIt() throws InterruptedException {
        new Purifier("W102", Purifier.NAME);
        // timerOutlives waits up to two seconds after destroy for the screen's new timer thread to
        // end.
        assertFalse(Purifier.timerOutlives(TeslaPower2Activity.class));

        // With Bluetooth reported unsupported, create alone must already leave the screen
        // finishing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<TeslaPower2Activity> controller = Robolectric.buildActivity(TeslaPower2Activity.class).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    /**
     * Each digit holds seven segment views in the order a to g. Children 0, 3 and 6 (a, d and g)
     * use the horizontal drawables and the rest the vertical ones, lit or off as LIT says.
     */
    private static void assertShows305(TeslaPower2Activity screen) {
        int[] digits = {R.id.hundredth_digit, R.id.tenth_digit, R.id.ones_digit};
        for (int d = 0; d < 3; d++) {
            ViewGroup digit = screen.findViewById(digits[d]);
            assertEquals(7, digit.getChildCount());
            for (int s = 0; s < 7; s++) {
                boolean horizontal = s == 0 || s == 3 || s == 6;
                int lit = horizontal ? R.drawable.horizontal_green_led : R.drawable.vertical_green_led;
                int off = horizontal ? R.drawable.horizontal_off_led : R.drawable.vertical_off_led;
                assertEquals("digit " + d + " segment " + s, LIT[d][s] == 1 ? lit : off,
                        Purifier.shown(digit.getChildAt(s)));
            }
        }
    }
}
