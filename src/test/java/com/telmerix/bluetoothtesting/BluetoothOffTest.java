/*
 * Checks that with Bluetooth switched off the activity asks the system to enable it, waits, and
 * finishes once that request comes back refused.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {
    @Test
    public void asksToEnableBluetoothAndClosesWhenRefused() {
        App app = new App(new MeasuringUnit(210));
        // The adapter is switched off after App has enabled it and before launch, so the
        // activity's startup finds it off.
        shadowOf(app.adapter).setEnabled(false);
        app.launch();

        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals("WAITING FOR BLUETOOTH...", App.status());
        assertFalse(app.activity.isFinishing());

        // Handing back RESULT_CANCELED for that same intent is the refusal that makes the activity
        // finish.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(app.activity.isFinishing());
    }
}
