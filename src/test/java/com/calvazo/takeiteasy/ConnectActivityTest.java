/*
 * Drives ConnectActivity under Robolectric with the shadow Bluetooth adapter. It checks the status
 * text and colour for each device state, the enable-Bluetooth request and both of its answers, the
 * retry schedule and countdown, and the help controls. Connect attempts run on background threads
 * and are waited for with Headset.await, while retries are scheduled on the main looper and
 * advanced by idling its clock. The retry tests therefore idle to the moment an attempt fires,
 * then await its log line and status.
 */
package com.calvazo.takeiteasy;

import static com.calvazo.takeiteasy.Headset.await;
import static com.calvazo.takeiteasy.MainActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private ConnectActivity activity;

    /**
     * Creates, starts and resumes the screen, and keeps it in the field the view helpers read.
     */
    private ConnectActivity open() {
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int statusColour() {
        return ((TextView) activity.findViewById(R.id.text_connection_status)).getCurrentTextColor();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Runs every main-looper message that falls due within the given seconds. Background threads
     * are not waited for.
     */
    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void withoutAdapterBluetoothIsUnavailable() {
        // With no adapter reported, the unavailable text shows right after creation, before any
        // looper time passes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        assertEquals(activity.getString(R.string.bluetooth_unabailable), text(R.id.text_connection_status));
    }

    @Test
    public void bluetoothOffAsksToEnableAndHandlesEitherAnswer() {
        open();
        // Here the shadow adapter starts disabled, so opening the screen alone shows the disabled
        // text and starts the enable request.
        assertEquals(activity.getString(R.string.bluetooth_disabled), text(R.id.text_connection_status));
        Intent request = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // After a cancelled request, the Bluetooth and device-address controls are shown while the
        // device hint stays hidden.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, visibility(R.id.ca_bt_enable));
        assertEquals(View.VISIBLE, visibility(R.id.ca_ad_device));
        assertEquals(View.INVISIBLE, visibility(R.id.ca_device_enable));

        activity.findViewById(R.id.ca_bt_enable).performClick();
        request = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The adapter is switched on before the OK answer arrives. On OK the screen hides the
        // Bluetooth control, shows the device hint and starts a countdown that reads 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(View.INVISIBLE, visibility(R.id.ca_bt_enable));
        assertEquals(View.VISIBLE, visibility(R.id.ca_device_enable));
        assertEquals(activity.getString(R.string.st_retrying, 1), text(R.id.text_connection_retry));
    }

    private void awaitFailedAttempts(int count) {
        // Waits for exactly count "Could not connect" lines together with the not-found status.
        // With one bonded device, each attempt logs one line.
        await(() -> ShadowLog.getLogsForTag("TGDevice").stream().filter(l -> l.msg.startsWith("Could not connect")).count() == count
                && text(R.id.text_connection_status).equals(activity.getString(R.string.st_notfound)));
    }

    @Test
    public void notFoundRetriesWithDoublingDelayAndHints() throws IOException {
        // A paired device whose socket always fails to connect, so every attempt ends in state 4.
        BluetoothSocket socket = Headset.pair();
        socket.close();
        shadowOf(socket).setConnectException(new IOException("out of range"));
        open();
        // The first attempt falls due after one second.
        idleFor(1);
        awaitFailedAttempts(1);
        assertEquals(activity.getColor(R.color.ca_status_disconnected), statusColour());
        assertEquals(4, Headset.app().getTgDevice().getState());
        // Retry delays double: 2, 4, then 8 seconds. Each round idles to one second short of the
        // retry and checks that no new attempt ran, then idles the last second. Trace: delay 2
        // gives 1 then 2 attempts, delay 4 gives 2 then 3, delay 8 gives 3 then 4.
        for (int attempt = 1, delay = 2; attempt < 4; attempt++, delay *= 2) {
            // The address hint is hidden only in the first round and shown from the second round
            // on.
            assertEquals("hint after the 3rd scheduled attempt", attempt < 2 ? View.INVISIBLE : View.VISIBLE,
                    visibility(R.id.ca_ad_device));
            idleFor(delay - 1);
            awaitFailedAttempts(attempt);
            idleFor(1);
            awaitFailedAttempts(attempt + 1);
        }
        // Checked once the loop has seen four failed attempts.
        assertEquals("hint after the 5th scheduled attempt", View.VISIBLE, visibility(R.id.ca_device_enable));
    }

    @Test
    public void bluetoothControlRetriesWithCountdown() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        // With Bluetooth already on, the countdown shows 1 at once. After two seconds the attempt
        // finds no bonded device and the countdown text empties.
        assertEquals(activity.getString(R.string.st_retrying, 1), text(R.id.text_connection_retry));
        idleFor(2);
        await(() -> text(R.id.text_connection_status).equals(activity.getString(R.string.st_notpaired)));
        assertEquals("", text(R.id.text_connection_retry));
        Headset.pair();
        // Pressing the control after a failure restarts with a countdown of 2 that drops each
        // second. The attempt then reaches the device paired just before.
        activity.findViewById(R.id.ca_bt_enable).performClick();
        assertEquals(activity.getString(R.string.st_retrying, 2), text(R.id.text_connection_retry));
        idleFor(1);
        assertEquals(activity.getString(R.string.st_retrying, 1), text(R.id.text_connection_retry));
        idleFor(1);
        assertEquals("", text(R.id.text_connection_retry));
        await(() -> text(R.id.text_connection_status).equals(activity.getString(R.string.connected)));
    }

    @Test
    public void pausedScreenMakesNoAttemptUntilResumed() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<ConnectActivity> screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = screen.get();
        // Paused before any time passes, so the scheduled attempt must not create a TGDevice until
        // resume.
        screen.pause();
        idleFor(2);
        assertNull("no attempt while paused", Headset.app().getTgDevice());
        screen.resume();
        idleFor(2);
        assertNotNull(Headset.app().getTgDevice());
    }

    @Test
    public void statusTextAndColourForConnectingAndDisconnected() {
        open();
        // Posts state messages straight onto the app handler with no device, as what 1 with the
        // state in arg1, to check the text and colour for states 1 and 3.
        Headset.app().handler.obtainMessage(1, 1, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.st_connecting), text(R.id.text_connection_status));
        assertEquals(activity.getColor(R.color.ca_status_connecting), statusColour());
        Headset.app().handler.obtainMessage(1, 3, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.st_disconnected), text(R.id.text_connection_status));
        assertEquals(activity.getColor(R.color.ca_status_disconnected), statusColour());
    }

    @Test
    public void adControlOpensDeviceAddressAndDemoModeCloses() {
        open();
        // Drops the enable request started on opening, so the next started intent is the one from
        // the address control.
        nextStarted();
        activity.findViewById(R.id.ca_ad_device).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.neurodevice_url)), view.getData());
        // The demo-mode button finishes the screen.
        activity.findViewById(R.id.buttonDemoMode).performClick();
        assertTrue(activity.isFinishing());
    }
}
