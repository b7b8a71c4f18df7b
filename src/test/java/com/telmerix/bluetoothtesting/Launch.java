package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: Robolectric hosts the app, with the stand-in unit paired and found. The landscape
 * screen and the stand-in's shadow are set in robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws IOException {
        App app = new App(new MeasuringUnit(210)).launch();
        app.found(app.device);
        assertTrue(App.waitFor(() -> app.popup() != null && app.deviceList().getCount() > 0, 5000));
        System.out.println("device list: " + app.deviceList().getItemAtPosition(0));
        System.out.println("status: " + App.status());
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            app.screen().compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
