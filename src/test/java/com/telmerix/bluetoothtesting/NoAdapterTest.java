/*
 * Checks that on a device without Bluetooth support the activity shows a toast saying so and
 * finishes.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoAdapterTest {
    @Test
    public void withoutBluetoothItSaysSoAndCloses() {
        // The flag is set before the activity is created, so its startup sees no support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The activity is built directly, without App's setup, which pairs a device through the
        // adapter.
        BluetoothTesting activity = Robolectric.buildActivity(BluetoothTesting.class).setup().get();

        assertEquals("Bluetooth is not available on this system", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
