/*
 * STAND-IN link: Robolectric shadows createRfcommSocketToServiceRecord only. This shadow creates
 * the socket of the insecure call that the app makes in the same way, and hands the socket's far
 * end to the stand-in measuring unit. src/test/resources/robolectric.properties registers it.
 */
package com.telmerix.bluetoothtesting;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowUnitDevice extends ShadowBluetoothDevice {
    /** The unit at the far end of every link that the app opens. */
    static MeasuringUnit unit;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket farEnd = Shadow.extract(socket);
        unit.connect(farEnd.getInputStreamFeeder(), farEnd.getOutputStreamSink());
        return socket;
    }
}
