/*
 * Checks the on-screen countdown after connecting, and that a unit going quiet during a
 * measurement is declared lost, leaving the error panel and no way to reopen the list.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClocksTest {
    /**
     * Reads an mm:ss clock string as seconds; for example "13:58" gives 13 * 60 + 58 = 838.
     */
    private static int seconds(String clock) {
        return Integer.parseInt(clock.substring(0, 2)) * 60 + Integer.parseInt(clock.substring(3));
    }

    @Test
    public void theTimeoutCountsDownAndASilentUnitIsLostAfter10Seconds() {
        App app = new App(new MeasuringUnit(210)).launch().connect();
        App.idle(1100);  // the connection restarts the clock at 14:00
        int left = seconds(BluetoothTesting.timeString);
        // After 1.1 s the clock must read between 13:51 and 14:00, that is 831 to 840 seconds.
        assertTrue(left <= 14 * 60 && left > 14 * 60 - 10);
        App.idle(2100);
        assertTrue(seconds(BluetoothTesting.timeString) <= left - 2);

        app.start();
        app.unit.silent = true;
        // Eight silent seconds do not yet end the measurement; the loss is only awaited after
        // them.
        App.idle(8000);
        assertEquals("MEASURING", App.status());
        App.waitStatus("CONNECTION WITH '" + App.UNIT + "' LOST!");
        App.idle(1100);
        assertEquals(App.ERROR, app.statusPanel());
        app.touch(BluetoothTesting.graphArea);
        assertFalse(app.popup().isShowing());
    }
}
