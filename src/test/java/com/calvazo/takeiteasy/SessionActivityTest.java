/*
 * Robolectric tests that drive SessionActivity through the Headset helpers: a paired and connected
 * socket feeds attention readings, and each test checks what the screen shows, when a sound plays,
 * or how the session ends. Readings go in through the socket returned by connect, and the main
 * looper's clock is advanced by hand to pass time-based limits.
 */
package com.calvazo.takeiteasy;

import static com.calvazo.takeiteasy.Headset.await;
import static com.calvazo.takeiteasy.Headset.reading;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calvazo.takeiteasy.common.BrainMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    /**
     * Pairs, then connects, and returns the paired socket so a test can push readings through it.
     */
    private static BluetoothSocket connect() throws IOException {
        BluetoothSocket socket = Headset.pair();
        Headset.connect();
        return socket;
    }

    @Test
    public void withoutDeviceTheSessionOpensAndSendsToTheConnectionScreen() {
        // Nothing is connected here, so opening the session must send the user to ConnectActivity,
        // which shows up as the next started intent.
        Headset.open(SessionActivity.class, null);
        assertEquals(ConnectActivity.class.getName(), MainActivityTest.nextStarted().getComponent().getClassName());
    }

    @Test
    public void showsTheMeanLevelTintedAndBadConnection() throws IOException {
        BluetoothSocket socket = connect();
        SessionActivity activity = Headset.open(SessionActivity.class, null);
        TextView level = activity.findViewById(R.id.attention_now);
        reading(socket, 40);
        reading(socket, 80);
        // The mean of 40 and 80 is 60, and the background must carry the tint BrainMath gives for
        // 60.
        assertEquals("60 %", level.getText().toString());
        assertEquals(BrainMath.getVColorFor(60),
                ((ColorDrawable) activity.findViewById(R.id.sa_bck_session).getBackground()).getColor());
        // A raw packet, sent instead of a reading, after which the label must switch to the
        // bad-connection text; await polls for that rather than checking once.
        Headset.send(socket, 0x02, 200, 0x04, 50);
        await(() -> level.getText().toString().equals(activity.getString(R.string.sa_bad_connection)));
    }

    @Test
    public void lowLevelPlaysSoundAfterQuietTimeUntilTouched() throws IOException {
        // Every player reports a 250 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        List<MediaPlayer> sounds = new ArrayList<>();
        BluetoothSocket socket = connect();
        SessionActivity activity = Headset.open(SessionActivity.class, null);
        // The listener is set only after the activity opens, so only players created by later
        // readings are counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        reading(socket, 60);
        reading(socket, 0);
        assertEquals("quiet for 5 s after resume", 0, sounds.size());
        // Advancing the looper 5 s moves past the quiet period, so the next low reading may create
        // a player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        reading(socket, 0);
        assertEquals(1, sounds.size());
        assertTrue(sounds.get(0).isPlaying());
        reading(socket, 0);
        assertEquals("at most every 18 s", 1, sounds.size());
        // A touch at (10, 10) is expected to silence the alarm even after the 18 s gap has passed.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        reading(socket, 0);
        reading(socket, 100);
        assertEquals("silenced by the touch", 1, sounds.size());
        // Two readings of 100 bring the level up, and the next low reading must create a second
        // player.
        reading(socket, 100);
        reading(socket, 0);
        assertEquals("level back at 35 or more, then low", 2, sounds.size());
    }

    @Test
    public void leftToRightSwipeEndsTheSession() throws IOException {
        connect();
        SessionActivity activity = Headset.open(SessionActivity.class, null);
        MainActivityTest.swipe(activity.findViewById(R.id.sa_bck_session), 100, 500);
        assertTrue(activity.isFinishing());
        // After the swipe, the app's session status is expected to read 1.
        assertEquals(1, Headset.app().getSessionStatus());
    }
}
