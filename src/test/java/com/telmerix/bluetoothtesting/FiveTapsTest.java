/*
 * Checks that EXIT during a measurement with a silent unit needs five taps to close the app, with
 * each tap writing 24 to the unit.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FiveTapsTest {
    @Test
    public void theFifthExitTapOnAUnitThatKeepsMeasuringClosesTheApp() {
        App app = new App(new MeasuringUnit(210)).launch().connect();
        app.start();
        // The unit stays silent after START, so no reply ends the measurement before or during the
        // taps.
        app.unit.silent = true;

        for (int tap = 1; tap < 5; tap++) {
            app.touch(BluetoothTesting.exitButtonArea);
            assertFalse(app.activity.isFinishing());
        }
        app.touch(BluetoothTesting.exitButtonArea);
        assertTrue(app.activity.isFinishing());
        assertEquals(5, Collections.frequency(app.unit.received, 24));
    }
}
