package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {
    @Test
    public void aBatteryBelow200ShutsDownToExitOnly() {
        App app = new App(new MeasuringUnit(199)).launch();
        app.pickUnit();

        App.waitStatus("LOW BATTERY, DEVICE SHUTDOWN AT STARTUP");
        assertEquals(App.ERROR, app.statusPanel());
        // exit only: the 10 s connection timeout does not take over and reopen the list
        App.idle(12000);
        assertEquals("LOW BATTERY, DEVICE SHUTDOWN AT STARTUP", App.status());
    }
}
