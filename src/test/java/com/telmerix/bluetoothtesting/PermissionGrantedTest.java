/*
 * Checks that granting fine location while it is being asked for restarts discovery with an empty
 * list, so a device reported before the grant is not listed, and that the unit picked afterwards
 * is the one connected.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionGrantedTest {
    @Test
    public void aGrantDuringDiscoveryRestartsItWithAnEmptyListAndThePickedUnitIsTheOneConnected() {
        App app = new App(new MeasuringUnit(210));
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        host.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice other = app.pairOther();
        app.launch();
        app.found(other);  // while the permission is asked for

        host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by hand with the request's own code and permissions, as the
        // system would deliver it.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(app.adapter.isDiscovering());
        assertEquals("DETECTING DEVICES...", App.status());

        app.found(app.device);
        // Only the unit reported after the grant is listed; the other bonded unit found earlier is
        // gone.
        assertEquals(1, app.deviceList().getCount());
        app.pick(0);
        App.waitStatus("'" + App.UNIT + "' READY TO GO");
        // The log names this unit's address, which shows that position 0 mapped to the unit and
        // not to the other device.
        assertTrue(ShadowLog.getLogsForTag("BLTtesting.java").stream()
                .anyMatch(log -> log.msg.equals("Connecting to: " + App.UNIT + " - " + app.device.getAddress())));
    }
}
