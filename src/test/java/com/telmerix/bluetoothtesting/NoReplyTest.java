/*
 * Checks that a unit that never replies after being picked is dropped with a message, that the
 * list returns with it, and that picking it again once it answers connects.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoReplyTest {
    @Test
    public void noReplyIn10SecondsReopensTheListAndTheUnitCanBePickedAgain() {
        MeasuringUnit unit = new MeasuringUnit(210);
        unit.silent = true;
        App app = new App(unit).launch();
        app.pickUnit();

        App.waitStatus("NO PROPER RESPONSE FROM '" + App.UNIT + "'");
        assertTrue(app.popup().isShowing());
        assertEquals(App.UNIT, app.deviceList().getItemAtPosition(0));

        // The unit answers again before the second pick, and that is what lets this connection
        // succeed.
        unit.silent = false;
        app.pick(0);
        App.waitStatus("'" + App.UNIT + "' READY TO GO");
    }
}
