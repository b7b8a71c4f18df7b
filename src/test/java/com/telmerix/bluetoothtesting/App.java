package com.telmerix.bluetoothtesting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by the start and the tests: Bluetooth on, location on, fine location
 * granted, the stand-in unit paired. The app keeps its state in statics: one launch per JVM.
 */
final class App {
    static final String UNIT = "LEAK UNIT 7";
    /** The status panel's colours: default and error (exit only). */
    static final int PANEL = 0xFFD6AE25, ERROR = 0xFFFF0000;
    /** The LED's colours after a run. */
    static final int GREEN = 0xFF00C000, ORANGE = 0xFFFF8C00, RED = 0xFFE00000;

    final MeasuringUnit unit;
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    BluetoothTesting activity;

    App(MeasuringUnit unit) {
        this.unit = unit;
        ShadowUnitDevice.unit = unit;
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(device).setName(UNIT);
        shadowOf(adapter).setBondedDevices(Set.of(device));
    }

    App launch() {
        activity = Robolectric.buildActivity(BluetoothTesting.class).setup().get();
        idle(100);
        return this;
    }

    /** Pairs a second unit beside the stand-in's. */
    BluetoothDevice pairOther() {
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("OTHER UNIT");
        shadowOf(adapter).setBondedDevices(Set.of(device, other));
        return other;
    }

    /** Discovery reports the device. */
    void found(BluetoothDevice found) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle(100);
    }

    /** Reports the unit and picks it from the list. */
    void pickUnit() {
        found(device);
        pick(0);
    }

    /** Reports the unit, picks it from the list and waits for its battery reply. */
    App connect() {
        pickUnit();
        waitStatus("'" + UNIT + "' READY TO GO");
        return this;
    }

    /** The last byte that the app wrote to the unit. */
    int lastWritten() {
        List<Integer> received = unit.received;
        return received.get(received.size() - 1);
    }

    PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    ListView deviceList() {
        return popup().getContentView().findViewById(R.id.BTdeviceList);
    }

    void pick(int position) {
        deviceList().performItemClick(null, position, position);
    }

    /** A finger down and up in the middle of the area, as the activity receives it. */
    void touch(RectF area) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.onTouchEvent(MotionEvent.obtain(now, now, action, area.centerX(), area.centerY(), 0));
        }
        idle(100);
    }

    /** START, usable from the tick after the unit is ready; waits until the unit measures. */
    void start() {
        idle(1500);
        touch(BluetoothTesting.startButtonArea);
        waitStatus("MEASURING");
    }

    static String status() {
        return BluetoothTesting.statusField;
    }

    /** Keeps the main looper running while the app's threads work, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(20);
        }
        return true;
    }

    static void waitStatus(String expected) {
        boolean shown = waitFor(() -> status().equals(expected), 20000);
        assertTrue("status '" + status() + "', expected '" + expected + "'", shown);
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** What the screen shows now: the view draws its new curve and status into its bitmaps first. */
    Bitmap screen() {
        OtoView view = activity.findViewById(R.id.otoView);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels of the screen, in the rows from top to bottom, have this colour. */
    int pixels(int colour, int top, int bottom) {
        Bitmap screen = screen();
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                count += screen.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return count;
    }

    int pixels(int colour) {
        return pixels(colour, 0, activity.findViewById(R.id.otoView).getHeight());
    }

    /** The status row lies under the buttons; its left end is plain status panel colour. */
    int statusPanel() {
        return screen().getPixel((int) BluetoothTesting.exitButtonArea.left + 3, statusRow());
    }

    static int statusRow() {
        return (int) BluetoothTesting.exitButtonArea.bottom + 3;
    }
}
