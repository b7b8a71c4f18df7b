/*
 * STAND-IN for the measuring unit at the far end of the RFCOMM link: the device itself can't be
 * had here. It is plain: it answers what the app writes as the app's code expects, and no more.
 */
package com.telmerix.bluetoothtesting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class MeasuringUnit {
    /** The battery level it reports. */
    public volatile int battery;
    /** A 2017 unit sends 12 before its first battery level. */
    public volatile boolean hardware2017;
    /** The time from one sample to the next: 60 samples a second. */
    public volatile long sampleNanos = 1_000_000_000L / 60;
    /** The raw values of the pressure curve, one a sample. */
    public volatile int[] curve = new int[300];
    /** A silent unit sends nothing and ignores what the app writes. */
    public volatile boolean silent;
    /** Every byte that the app wrote, in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());

    private record Packet(long due, int... bytes) { }

    private final ConcurrentLinkedDeque<Packet> queue = new ConcurrentLinkedDeque<>();
    private volatile int link;
    private boolean batterySent;

    public MeasuringUnit(int battery) {
        this.battery = battery;
    }

    /** Sends these bytes to the app now, after what is already queued. */
    public void send(int... bytes) {
        for (int b : bytes) {
            queue.add(new Packet(System.nanoTime(), b));
        }
    }

    /** The app opened a socket to the unit: only the newest link is served. */
    void connect(OutputStream toApp, InputStream fromApp) {
        int me = ++link;
        queue.clear();
        Thread thread = new Thread(() -> serve(me, toApp, fromApp), "measuring unit");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(int me, OutputStream toApp, InputStream fromApp) {
        int settingsLeft = 0;
        try {
            while (me == link) {
                if (silent) {
                    queue.clear();
                }
                Packet next = queue.peek();
                if (fromApp.available() > 0) {
                    int b = fromApp.read();
                    received.add(b);
                    if (silent) {
                        continue;
                    }
                    if (settingsLeft > 0) {
                        if (--settingsLeft == 0) {
                            if (hardware2017 && !batterySent) {
                                send(12);
                            }
                            batterySent = true;
                            send(battery);
                        }
                    } else if (b == 23) {
                        settingsLeft = 14;
                    } else if (b == 22) {
                        measure();
                    } else if (b == 24) {
                        queue.clear();
                        send(8, 7);
                    }
                } else if (next != null && next.due <= System.nanoTime()) {
                    queue.poll();
                    for (int b : next.bytes) {
                        toApp.write(b);
                    }
                    toApp.flush();
                } else {
                    Thread.sleep(1);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    /** Status 1, 3, 4, the curve, one sample each sampleNanos, then 5, 11, battery, 7. */
    private void measure() {
        long start = System.nanoTime();
        send(1, 3, 4);
        for (int i = 0; i < curve.length; i++) {
            int number = i + 1, value = curve[i];
            queue.add(new Packet(start + number * sampleNanos, 0x23, number >> 8, number & 255, value >> 8, value & 255));
        }
        long end = start + (curve.length + 1) * sampleNanos;
        queue.add(new Packet(end, 5, 11, battery, 7));
    }
}
