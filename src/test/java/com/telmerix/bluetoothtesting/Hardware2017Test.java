/*
 * Checks that a unit flagged hardware2017 connects even when built with 50, and that its samples
 * are scaled at 48.7 per segment.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Hardware2017Test {
    @Test
    public void a2017UnitTakesAnyBatteryLevelAndScalesBy48Point7() {
        MeasuringUnit unit = new MeasuringUnit(50);
        unit.hardware2017 = true;
        Arrays.fill(unit.curve, 146);
        App app = new App(unit).launch().connect();

        app.start();
        App.waitStatus("READY");
        OtoView view = app.activity.findViewById(R.id.otoView);
        // Every sample is 146, so the last plotted point should sit 146 / 48.7, about 3.0 segments
        // high.
        assertEquals(146 / 48.7f, view.pressureVal[300] / view.yAxisSegmentSize, 0.05f);
    }
}
