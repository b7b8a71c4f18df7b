/*
 * Checks that after the unit sends 21 the app shows a checksum error and sends the settings again,
 * and that a unit built with 201 ends ready with a low-battery warning.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
    @Test
    public void aChecksumErrorSendsTheSettingsAgainAndALowBatteryWarns() {
        App app = new App(new MeasuringUnit(201)).launch();
        app.pickUnit();
        app.unit.send(21);

        assertTrue(App.waitFor(() -> App.status().startsWith("CHECKSUM ERROR"), 5000));
        App.waitStatus("'" + App.UNIT + "' READY TO GO, BUT VERY LOW BATTERY POWER!");
        // 23 leads each settings frame, so two or more of them show the resend.
        assertTrue(Collections.frequency(app.unit.received, 23) >= 2);
    }
}
