/*
 * Checks that touching the logo after connecting opens the info popup, showing the software line
 * and the connected unit's name.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    @Test
    public void theLogoOpensTheInfoPopupWithVersionAndDevice() {
        App app = new App(new MeasuringUnit(210)).launch().connect();

        app.touch(BluetoothTesting.logoArea);
        assertTrue(app.popup().isShowing());
        View info = app.popup().getContentView();
        // Both lines are compared as whole strings, tab included, so any change in label or
        // spacing fails the test.
        assertEquals("Software\t 3.50 Bluetooth", ((TextView) info.findViewById(R.id.infoLine02)).getText().toString());
        assertEquals("Connected to\t " + App.UNIT, ((TextView) info.findViewById(R.id.infoLine03)).getText().toString());
    }
}
