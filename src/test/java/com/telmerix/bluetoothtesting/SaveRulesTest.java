/*
 * Checks the save name rules: an empty name is rejected and a fresh popup asks again, a valid name
 * saves, and saving a second run under the same name is refused because the file exists.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveRulesTest {
    /** Types the name into the open save popup and presses Enter. */
    private static void save(App app, String name) {
        EditText entry = app.popup().getContentView().findViewById(R.id.nameOftheFile);
        entry.setText(name);
        // A key-down Enter is what submits the name in these tests.
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void runAndSave(App app) {
        app.start();
        App.waitStatus("READY");
        app.touch(BluetoothTesting.printButtonArea);
    }

    @Test
    public void anEmptyNameAsksAgainAndANameInUseIsRefused() {
        // Storage is granted before launch so that SAVE goes straight to the name popup without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        App app = new App(new MeasuringUnit(210)).launch().connect();

        runAndSave(app);
        View first = app.popup().getContentView();
        save(app, "");
        assertEquals("ENTER A VALID FILENAME", App.status());
        // The popup is replaced rather than reused, so the test waits for a different content view
        // that is showing.
        assertTrue(App.waitFor(() -> app.popup().getContentView() != first && app.popup().isShowing(), 3000));
        assertEquals("ENTER A FILENAME AGAIN",
                ((TextView) app.popup().getContentView().findViewById(R.id.headText)).getText().toString());
        save(app, "same");
        assertEquals("SAVE DONE", App.status());

        runAndSave(app);
        // same.png from the first save still exists, so this name is refused.
        save(app, "same");
        assertEquals("FILE 'same.png' ALREADY EXISTS", App.status());
    }
}
