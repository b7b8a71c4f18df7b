/*
 * Checks one measurement end to end: START writes 22, the progress bar grows along the status row,
 * 300 samples arrive scaled at 31 per segment, a run with no delay between samples still yields
 * 300, and SAVE then asks for storage.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    private static final int CURVE = 0xFF00FFFF;

    @Test
    public void startPlots300SamplesWithTheirPressureAndMakesSaveUsable() {
        MeasuringUnit unit = new MeasuringUnit(210);
        for (int i = 0; i < 300; i++) {
            // Integer division keeps values whole: sample i = 100 gets 15500 / 299 = 51, and i =
            // 299 gets 155.
            unit.curve[i] = i * 155 / 299;  // up to 5 mB
        }
        unit.curve[149] = 248;  // sample 150: 8 mB
        App app = new App(unit).launch().connect();
        OtoView view = app.activity.findViewById(R.id.otoView);

        app.start();
        assertEquals(22, app.lastWritten());
        assertEquals(1, view.testNum);
        // Curve-coloured pixels on the row just under the buttons measure the bar's length.
        int bar = app.pixels(CURVE, App.statusRow(), App.statusRow() + 1);
        App.idle(1000);
        assertTrue(app.pixels(CURVE, App.statusRow(), App.statusRow() + 1) > bar);

        App.waitStatus("READY");
        assertEquals(300, view.sampleNum);
        float segment = view.yAxisSegmentSize;
        // pressureVal runs one ahead of curve, so index 101 holds curve[100] = 51, expected at 51
        // / 31f, about 1.65 segments.
        assertEquals(100 * 155 / 299 / 31f, view.pressureVal[101] / segment, 0.05f);
        assertEquals(6f, view.pressureVal[150] / segment, 0.05f);
        assertEquals(5f, view.pressureVal[300] / segment, 0.05f);
        assertTrue(app.pixels(CURVE) > 300);

        unit.sampleNanos = 0;  // samples come faster than the app shows them: 7 finds some unshown
        app.start();
        App.waitStatus("READY");
        assertEquals(300, view.sampleNum);

        app.touch(BluetoothTesting.printButtonArea);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
