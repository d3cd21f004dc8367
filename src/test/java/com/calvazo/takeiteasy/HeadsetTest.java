/*
 * Runs the TGDevice driver against Robolectric's shadow Bluetooth socket. Headset.pair registers
 * one bonded device, Headset.send writes framed packets into the socket's input feeder, and the
 * results are read from what MainApplication collects through its handler or from a test handler.
 * Connecting and reading happen on the driver's own threads, and results come back as main-looper
 * messages. Every check therefore goes through Headset.await.
 */
package com.calvazo.takeiteasy;

import static com.calvazo.takeiteasy.Headset.app;
import static com.calvazo.takeiteasy.Headset.await;
import static com.calvazo.takeiteasy.Headset.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.calvazo.takeiteasy.managers.PreferencesManager;
import com.obrozo.thinkgear.TGDevice;
import com.obrozo.thinkgear.TGRawMulti;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The headset driver, com.obrozo.thinkgear, as the connection screen and MainApplication use it. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {

    private static String status(ConnectActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_connection_status)).getText().toString();
    }

    @Test
    public void withoutBondedDeviceTheHeadsetIsNotPaired() {
        // Bluetooth is on but nothing is bonded, so the attempt ends in state 5 with the
        // disconnected colour.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectActivity activity = Headset.open(ConnectActivity.class, null);
        await(() -> status(activity).equals(activity.getString(R.string.st_notpaired)));
        assertEquals(5, app().getTgDevice().getState());
        assertEquals(activity.getColor(R.color.ca_status_disconnected),
                ((TextView) activity.findViewById(R.id.text_connection_status)).getCurrentTextColor());
    }

    @Test
    public void connectedHeadsetStreamsReadingsIntoTheApp() throws IOException {
        // Turning raw data on makes the raw samples show up in the log, which is checked after the
        // blink.
        PreferencesManager.set(app(), PreferencesManager.RAW_DATA, true);
        BluetoothSocket socket = Headset.pair();
        ConnectActivity activity = Headset.open(ConnectActivity.class, null);
        await(() -> status(activity).equals(activity.getString(R.string.connected)));
        assertEquals(activity.getColor(R.color.ca_status_connected),
                ((TextView) activity.findViewById(R.id.text_connection_status)).getCurrentTextColor());
        assertEquals(2, app().getTgDevice().getState());
        // A second after connecting, the connection screen finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());

        // poor signal: meditation 50 and attention 60 are dropped; good signal: 40 and 70 are kept
        send(socket, 0x02, 200, 0x05, 50, 0x04, 60);
        send(socket, 0x02, 0, 0x05, 40, 0x04, 70);
        await(() -> app().getMeditation().size() == 1);
        assertTrue(app().getMeditation().containsValue(40));
        assertEquals(1, app().getAttention().size());
        assertTrue(app().getAttention().containsValue(70));

        // Code 0x83 with 24 data bytes, eight values of three bytes each. Only the first value is
        // non-zero, and its bytes 01 00 02 make theta 0x010002.
        int[] eeg = new int[26];
        eeg[0] = 0x83;
        eeg[1] = 24;
        eeg[2] = 0x01;
        eeg[4] = 0x02;
        send(socket, eeg);
        await(() -> app().getEegPower().size() == 1);
        assertEquals(0x010002, app().getEegPower().values().iterator().next().theta);

        // a blink: a swing up and straight down again in the raw signal
        for (int i = 0; i < 582; i++) {
            // 512 zero samples, 20 at 400, 20 at -400, then 30 zeros make 582 in all. Each one
            // goes as code 0x80 with two bytes, high then low. The byte casts keep the two's
            // complement form, so -400 is sent as FE 70.
            int sample = i < 512 ? 0 : i < 532 ? 400 : i < 552 ? -400 : 0;
            send(socket, 0x80, 2, sample >> 8, sample);
        }
        await(() -> app().getBlinks().size() == 1);
        // The expected blink value is the 800 swing from 400 to -400 shifted right four bits,
        // which is 50.
        assertTrue(app().getBlinks().containsValue(800 >> 4));
        // raw_data on: the raw samples are logged
        assertTrue(ShadowLog.getLogsForTag("TGDevice").stream().anyMatch(l -> l.msg.endsWith("Raw: -400")));

        // battery level 5, an unknown code 0x86 with two data bytes, then attention 71
        send(socket, 0x01, 5, 0x86, 2, 0x00, 0x05, 0x04, 71);
        // The unknown code 0x86 is passed over using its length byte of 2, so attention 71 after
        // it is still read.
        await(() -> "Low battery!".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> app().getAttention().containsValue(71));
    }

    @Test
    public void badChecksumIsDroppedAndTrimIsSentOnce() throws IOException {
        BluetoothSocket socket = Headset.pair();
        // Headset.connect only connects. Bytes are read only after start().
        TGDevice device = Headset.connect();
        device.start();
        byte[] bad = Headset.packet(0x02, 0, 0x05, 99);
        // Raising the last byte breaks the checksum, so meditation 99 must never reach the app.
        bad[bad.length - 1]++;
        shadowOf(socket).getInputStreamFeeder().write(bad);
        // Two packets of code 0x08 with different values. The sink holds a single command, ending
        // in 0x21 from the first packet, so the second does not cause another write.
        send(socket, 0x08, 0x21);
        send(socket, 0x08, 0x22);
        send(socket, 0x02, 0, 0x05, 40);
        await(() -> app().getMeditation().size() == 1);
        assertTrue(app().getMeditation().containsValue(40));

        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xAA, 4, 3, 0x40, (byte) 0xF9, 0, 0x21}, sent);
    }

    @Test
    public void multiChannelValuesKeepTheirLowByte() throws IOException {
        BluetoothSocket socket = Headset.pair();
        List<TGRawMulti> samples = new ArrayList<>();
        // Collects only TGRawMulti messages and ignores everything else, including state messages.
        TGDevice device = new TGDevice(BluetoothAdapter.getDefaultAdapter(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof TGRawMulti) {
                    samples.add((TGRawMulti) msg.obj);
                }
            }
        });
        device.connect(false);
        await(() -> device.getState() == 2);
        device.start();
        // The data bytes 01 80 00 02 FF 00 must give ch1 0x0180 and ch2 0x02FF.
        send(socket, 0x90, 6, 0x01, 0x80, 0, 0x02, 0xFF, 0);
        // Code 0xB1 with 17 data bytes. Data bytes 1–2 (03 C8) give ch1, and data bytes 15–16 (FF
        // 90) give ch8. Read as a signed short, 0xFF90 is -0x70.
        int[] eight = new int[19];
        eight[0] = 0xB1;
        eight[1] = 17;
        eight[3] = 0x03;
        eight[4] = 0xC8;
        eight[17] = 0xFF;
        eight[18] = 0x90;
        send(socket, eight);
        await(() -> samples.size() == 2);
        assertEquals(0x0180, samples.get(0).ch1);
        assertEquals(0x02FF, samples.get(0).ch2);
        assertEquals(0x03C8, samples.get(1).ch1);
        assertEquals(-0x70, samples.get(1).ch8);
    }

    @Test
    public void endOfStreamIsDisconnectedAndTheNextLinkIsRead() throws IOException {
        BluetoothSocket socket = Headset.pair();
        TGDevice device = Headset.connect();
        device.start();
        // This second start() is ignored because the first reader thread is still alive.
        device.start();
        // Marking the app connected is what makes the disconnect reopen the connection screen.
        app().setDeviceConnected(true);
        // Closing the feeder ends the stream while the reading flag is still set, so the driver
        // posts state 3.
        shadowOf(socket).getInputStreamFeeder().close();
        await(() -> device.getState() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectActivity.class.getName(), MainActivityTest.nextStarted().getComponent().getClassName());

        // the headset answers again on a new link, as the connection screen reconnects
        ShadowBluetoothDevice.reset();
        device.connect(false);
        await(() -> device.getState() == 2);
        device.start();
        send(Headset.pair(), 0x02, 0, 0x05, 68);
        await(() -> app().getMeditation().containsValue(68));
    }
}
