package com.calvazo.takeiteasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.obrozo.thinkgear.TGDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Plays the headset in tests: a paired Bluetooth device whose socket carries packets. */
final class Headset {

    static BluetoothSocket pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("EEG headset");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** A device of the app's own, connected to the paired headset as ConnectActivity makes it. */
    static TGDevice connect() {
        MainApplication app = app();
        TGDevice device = new TGDevice(BluetoothAdapter.getDefaultAdapter(), app.handler);
        app.setTgDevice(device);
        device.connect(false);
        await(() -> device.getState() == 2);
        return device;
    }

    /** Opens a screen and lets its first second pass, in which it acts on its delayed start. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Writes one packet, SYNC SYNC length payload checksum, into the socket. */
    static void send(BluetoothSocket socket, int... payload) throws IOException {
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write(packet(payload));
        out.flush();
    }

    /** A reading with good signal: meditation and attention at the level. */
    static void reading(BluetoothSocket socket, int level) throws IOException {
        int before = app().getAttention().size();
        send(socket, 0x02, 0, 0x05, level, 0x04, level);
        await(() -> app().getAttention().size() > before);
    }

    static byte[] packet(int... payload) {
        byte[] bytes = new byte[payload.length + 4];
        bytes[0] = (byte) 0xAA;
        bytes[1] = (byte) 0xAA;
        bytes[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            bytes[i + 3] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        bytes[bytes.length - 1] = (byte) ~sum;
        return bytes;
    }

    /** Runs the main looper until the background threads have brought the condition about. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("condition reached in time", true, condition.getAsBoolean());
    }
}
