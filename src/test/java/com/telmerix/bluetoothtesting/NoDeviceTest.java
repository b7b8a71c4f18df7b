/*
 * Checks that when nothing is found, discovery is still running at 10 s; after that a no-device
 * message appears, and about a second later the panel turns to the error colour.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoDeviceTest {
    @Test
    public void nothingFoundIn13SecondsGivesExitOnly() {
        App app = new App(new MeasuringUnit(210)).launch();
        App.idle(10000);
        assertEquals("DETECTING DEVICES...", App.status());

        App.waitStatus("NO DEVICE FOUND (ADD AND PAIR A DEVICE)");
        App.idle(1100);
        assertEquals(App.ERROR, app.statusPanel());
    }
}
