/*
 * Runs measurements with flat curves over one connection and checks the LED colour on either side
 * of 4 mB, the test counter, the battery warnings and the error texts that follow status bytes
 * from the unit.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VerdictTest {
    /** A run whose every sample is this raw value, until the unit's closing status shows. */
    private static void run(App app, int value, String status) {
        Arrays.fill(app.unit.curve, value);
        app.start();
        App.waitStatus(status);
    }

    @Test
    public void greenFrom4MillibarOrangeBelowTestNumberCountsBatteryAtTheEndAndErrorTexts() {
        MeasuringUnit unit = new MeasuringUnit(210);
        App app = new App(unit).launch().connect();
        OtoView view = app.activity.findViewById(R.id.otoView);

        run(app, 130, "READY");  // 4.2 mB
        assertTrue(app.pixels(App.GREEN) > 0);
        assertEquals(0, app.pixels(App.ORANGE));
        assertEquals(1, view.testNum);

        run(app, 118, "READY");  // 3.8 mB
        assertTrue(app.pixels(App.ORANGE) > 0);
        assertEquals(0, app.pixels(App.GREEN));
        assertEquals(2, view.testNum);

        // The unit sends its battery level after the curve, so the warning appears in that run's
        // closing status.
        unit.battery = 202;
        run(app, 130, "READY, BUT VERY LOW BATTERY POWER!");

        unit.send(2);
        App.waitStatus("TARGET PRESSURE (5mB) NOT REACHED");
        unit.send(9);
        App.waitStatus("PRESSURE UNSTABLE OR OBSTRUCTION");

        unit.battery = 150;
        run(app, 130, "LOW ENERGY, DEVICE SHUTDOWN ");
        assertEquals(App.ERROR, app.statusPanel());
    }
}
