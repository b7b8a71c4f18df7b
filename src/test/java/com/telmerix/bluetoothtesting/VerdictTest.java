package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VerdictTest {
    private static final int GREEN = 0xFF00C000, ORANGE = 0xFFFF8C00;

    /** A run whose every sample is this raw value, held at READY. */
    private static void run(App app, int value) {
        app.unit.silent = false;
        Arrays.fill(app.unit.curve, value);
        app.start();
        App.waitStatus("READY");
    }

    @Test
    public void greenFrom4MillibarOrangeBelowTestNumberCountsAndErrorTexts() {
        MeasuringUnit unit = new MeasuringUnit(210);
        unit.silentAfter = 7;
        App app = new App(unit).launch().connect();
        OtoView view = app.activity.findViewById(R.id.otoView);

        run(app, 130);  // 4.2 mB
        assertTrue(app.pixels(GREEN) > 0);
        assertEquals(0, app.pixels(ORANGE));
        assertEquals(1, view.testNum);

        run(app, 118);  // 3.8 mB
        assertTrue(app.pixels(ORANGE) > 0);
        assertEquals(0, app.pixels(GREEN));
        assertEquals(2, view.testNum);

        unit.silent = false;
        unit.send(2);
        App.waitStatus("TARGET PRESSURE (5mB) NOT REACHED");
        unit.send(9);
        App.waitStatus("PRESSURE UNSTABLE OR OBSTRUCTION");
    }
}
