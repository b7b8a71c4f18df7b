/*
 * Checks that discovery lists only bonded devices, and that dismissing the list leaves a hint
 * after which a touch on the graph area shows it again.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindTest {
    @Test
    public void listsOnlyPairedDevicesAndTheGraphAreaReopensTheList() {
        App app = new App(new MeasuringUnit(210)).launch();
        BluetoothDevice stranger = app.adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(stranger).setName("NOT PAIRED");

        app.found(stranger);
        // A found device that is not bonded opens no popup at all.
        assertNull(app.popup());

        app.found(app.device);
        assertTrue(app.popup().isShowing());
        assertEquals(1, app.deviceList().getCount());
        assertEquals(App.UNIT, app.deviceList().getItemAtPosition(0));

        app.popup().dismiss();
        // Dismissing the list is what sets the reopen hint.
        App.waitStatus("SELECTION CLOSED, TOUCH GRAPH AREA TO REOPEN");
        app.touch(BluetoothTesting.graphArea);
        assertTrue(app.popup().isShowing());
        assertEquals(App.UNIT, app.deviceList().getItemAtPosition(0));
        // Reopening the list puts the status back to the selection prompt.
        assertEquals("SELECT A DEVICE", App.status());
    }
}
