/*
 * Exit during a run writes 24 and leaves only the red LED once READY returns, and the activity
 * stays open until a second press while idle.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopTest {
    @Test
    public void exitStopsAMeasurementWith24WithARedLedAndClosesTheAppWhenIdle() {
        App app = new App(new MeasuringUnit(210)).launch().connect();
        app.start();

        app.touch(BluetoothTesting.exitButtonArea);
        assertEquals(24, app.lastWritten());
        App.waitStatus("READY");
        assertTrue(app.pixels(App.RED) > 0);
        assertEquals(0, app.pixels(App.GREEN) + app.pixels(App.ORANGE));
        assertFalse(app.activity.isFinishing());

        app.touch(BluetoothTesting.exitButtonArea);
        assertTrue(app.activity.isFinishing());
    }
}
