/*
 * Checks the whole save path: SAVE asks for storage, the grant opens a name popup that rejects
 * characters such as ?, and Enter writes a colour PNG and a _bw copy into the public LeakageTest
 * folder.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private static boolean isPng(File file) {
        try {
            // copyOf pads a file shorter than four bytes with zeros, so such a file fails the
            // check; a missing file throws and gives false.
            byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
            return Arrays.equals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void saveAsksForStorageThenWritesTheColourAndPrintCopies() {
        App app = new App(new MeasuringUnit(210)).launch().connect();
        app.start();
        App.waitStatus("READY");

        app.touch(BluetoothTesting.printButtonArea);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request is answered by hand with its own code, so the app goes on as it would after
        // a real grant.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("PERMISSION FOR - EXTERNAL STORAGE - GRANTED", App.status());

        EditText name = app.popup().getContentView().findViewById(R.id.nameOftheFile);
        name.append("leak");
        // The ? is refused and not added, so the text goes from leak to leak1.
        name.append("?");
        assertEquals("CHARACTER (?) NOT ALLOWED IN A FILENAME", App.status());
        name.append("1");
        assertEquals("leak1", name.getText().toString());
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("SAVE DONE", App.status());

        File folder = Environment.getExternalStoragePublicDirectory("LeakageTest");
        File colour = new File(folder, "leak1.png"), print = new File(folder, "leak1_bw.png");
        // The files are polled for up to 5 s after SAVE DONE, and each must start with the PNG
        // signature.
        assertTrue(App.waitFor(() -> isPng(colour) && isPng(print), 5000));
    }
}
