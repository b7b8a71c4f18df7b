/*
 * Checks the state at launch: sensor landscape, full screen, a version toast, discovery running,
 * and a drawn screen 800 pixels wide with EXIT usable, START not yet usable and the default status
 * panel.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensFullScreenLandscapeDrawsItsScreenAndStartsDiscovery() {
        App app = new App(new MeasuringUnit(210)).launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("s/w version: 3.50 (API 35)", ShadowToast.getTextOfLatestToast());
        // Discovery starts at launch because App has Bluetooth on, location granted and a unit
        // bonded.
        assertTrue(app.adapter.isDiscovering());
        assertEquals("DETECTING DEVICES...", App.status());

        // EXIT, SAVE, START in a row above the status line, the graph below, the logo beside it
        RectF exit = BluetoothTesting.exitButtonArea, save = BluetoothTesting.printButtonArea,
                start = BluetoothTesting.startButtonArea, graph = BluetoothTesting.graphArea;
        // The +1 lets neighbouring buttons overlap by up to one pixel.
        assertTrue(exit.right <= save.left + 1 && save.right <= start.left + 1);
        // EXIT sits above the graph, and the graph ends left of the logo.
        assertTrue(exit.bottom < graph.top && graph.right < BluetoothTesting.logoArea.left);
        Bitmap screen = app.screen();
        assertEquals(800, screen.getWidth());
        // Each button is sampled 10 pixels in from its left edge, on its middle row.
        assertEquals(0xFFFFF4B7, screen.getPixel((int) exit.left + 10, (int) exit.centerY()));  // usable
        assertEquals(0xFFFFE4C4, screen.getPixel((int) start.left + 10, (int) start.centerY()));  // not yet
        assertEquals(App.PANEL, app.statusPanel());
    }
}
