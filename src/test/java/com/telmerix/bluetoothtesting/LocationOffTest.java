/*
 * Checks that with location services off the app shows a dialog telling the user to enable them,
 * and finishes when the dialog's neutral button is pressed.
 */
package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationOffTest {
    @Test
    public void locationOffShowsTheDialogAndOkCloses() {
        App app = new App(new MeasuringUnit(210));
        // Location mode is set off before launch so that the activity's startup check sees it.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        app.launch();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ONLY THE USER CAN ENABLE LOCATION SERVICES", App.status());
        assertFalse(app.activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The short idle lets the click's handling run on the main looper before finishing is
        // checked.
        App.idle(100);
        assertTrue(app.activity.isFinishing());
    }
}
