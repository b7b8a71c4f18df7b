/*
 * Checks the exact bytes written while connecting, including a CRC-16 over the settings, and that
 * START then writes 22.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /** CRC-16, polynomial 0x1021, start 0xFFFF, inverted at the end; fed bit by bit. */
    private static int crc16(int... bytes) {
        int crc = 0xFFFF;
        for (int b : bytes) {
            for (int bit = 7; bit >= 0; bit--) {
                // Bits go most significant first: the feedback bit is the CRC's top bit XOR the
                // current data bit, and on feedback the shifted CRC, kept to 16 bits, is XORed
                // with the polynomial.
                boolean feedback = (((crc >> 15) ^ (b >> bit)) & 1) == 1;
                crc = ((crc << 1) & 0xFFFF) ^ (feedback ? 0x1021 : 0);
            }
        }
        return crc ^ 0xFFFF;
    }

    @Test
    public void sendsTheSettingsAndTheBatteryReplyMakesItReady() {
        App app = new App(new MeasuringUnit(210)).launch();
        app.pickUnit();
        assertEquals("CONNECTING TO '" + App.UNIT + "', WAIT...", App.status());

        App.waitStatus("'" + App.UNIT + "' READY TO GO");
        int crc = crc16(5, 2, 60, 5, 15, 5, 204, 33, 10);
        // The settings' CRC is 0x49B7, sent as high byte 0x49 (73) and then low byte 0xB7 (183).
        assertEquals(0x49B7, crc);
        assertEquals(Arrays.asList(23, 10, 5, 2, 60, 5, 15, 5, 204, 33, 10, crc >> 8, crc & 255, 31, 0), app.unit.received);

        app.start();
        assertEquals(22, app.lastWritten());
    }
}
