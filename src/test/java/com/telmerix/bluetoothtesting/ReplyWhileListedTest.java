/*
 * Checks that a battery reply arriving while the device list is shown again still leaves the unit
 * ready and able to start.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyWhileListedTest {
    @Test
    public void aBatteryReplyWhileTheListIsShownAgainLeavesTheUnitUsable() {
        MeasuringUnit unit = new MeasuringUnit(210);
        unit.silent = true;
        App app = new App(unit);
        BluetoothDevice other = app.pairOther();
        app.launch();
        app.pickUnit();
        // 15 bytes is the whole connect sequence that ConnectTest spells out, so the reply is sent
        // only after it.
        assertTrue(App.waitFor(() -> unit.received.size() == 15, 5000));

        app.found(other);  // a second unit reported after the pick shows the list again
        assertTrue(app.popup().isShowing());
        unit.silent = false;
        unit.send(210);
        App.waitStatus("'" + App.UNIT + "' READY TO GO");
        // START must still work after this path.
        app.start();
    }
}
