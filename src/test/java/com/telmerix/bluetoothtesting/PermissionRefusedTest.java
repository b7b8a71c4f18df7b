/*
 * Checks that without fine location the app asks for it at launch, and that a refusal changes the
 * status at once and turns the panel to the error colour between 3 and 7.5 seconds later.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRefusedTest {
    @Test
    public void asksForFineLocationAndARefusalGivesExitOnlyAfterFiveSeconds() {
        App app = new App(new MeasuringUnit(210));
        // Denying before launch makes the startup check find the permission missing and request
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.launch();

        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals("GRANT APP PERMISSION FOR - FINE-LOCATION - FIRST!", App.status());

        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION FOR - FINE LOCATION - NOT GRANTED", App.status());
        // The panel still shows the default colour at 3 s and the error colour by 7.5 s,
        // bracketing the five-second delay.
        App.idle(3000);
        assertEquals(App.PANEL, app.statusPanel());
        App.idle(4500);
        assertEquals(App.ERROR, app.statusPanel());
    }
}
