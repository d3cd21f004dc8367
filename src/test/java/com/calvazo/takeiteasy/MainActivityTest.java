/*
 * Drives the home screen MainActivity: launch timing, the score summary after a session, the share
 * text, device teardown and swipe navigation. Readings reach the app either through a connected
 * Headset socket or by setting MainApplication's meditation map directly. The home screen is
 * paused and resumed through its controller so that it rereads the app's session results.
 */
package com.calvazo.takeiteasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Takes the next started intent off the shadow application's queue, or null when none is left.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Down and up at the same y of 300, 50 ms apart, so the move is purely horizontal by toX -
     * fromX pixels.
     */
    static void swipe(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void launcherOpensHomeThenConnectionScreenAfterOneSecond() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Nothing starts before the looper runs. The connection screen follows only after one
        // second has passed.
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ConnectActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static View control(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the control by its shown string rather than by id, and takes the first match.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SessionActivity startSession(MainActivity home) {
        control(home, R.string.swipe_start).performClick();
        return Headset.open(SessionActivity.class, nextStarted());
    }

    @Test
    public void stoppedSessionShowsScoreOnHomeOnce() throws IOException {
        BluetoothSocket socket = Headset.pair();
        Headset.connect();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, home.get().findViewById(R.id.ma_score_container).getVisibility());

        // Home is paused while the session runs. Its three readings are 90, 90 and 10.
        SessionActivity session = startSession(home.pause().get());
        Headset.reading(socket, 90);
        Headset.reading(socket, 90);
        Headset.reading(socket, 10);
        control(session, R.string.swipe_stop).performClick();
        assertTrue(session.isFinishing());
        home.resume();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.ma_score_container).getVisibility());
        // relax 66 % (above 85), stress 33 % (below 15), mean 63: (66 + 63) * 5
        assertEquals("645", text(home.get(), R.id.ma_score_value));
        // Two of the three readings are above 85 and one is below 15.
        assertEquals("66%", text(home.get(), R.id.ma_interest_value));
        assertEquals("33%", text(home.get(), R.id.ma_boredom_value));
        // A reading after the session has ended leaves the shown score unchanged on the next
        // resume.
        Headset.reading(socket, 10);
        home.pause().resume();
        assertEquals("645", text(home.get(), R.id.ma_score_value));

        // A single reading of 10 gives relax 0 %, stress 100 % and mean 10, so the score is (0 +
        // 10) * 5 = 50.
        session = startSession(home.pause().get());
        Headset.reading(socket, 10);
        session.onBackPressed();
        assertTrue(session.isFinishing());
        home.resume();
        assertEquals("50", text(home.get(), R.id.ma_score_value));
        assertEquals("100%", text(home.get(), R.id.ma_boredom_value));
    }

    private static Intent share(ActivityController<MainActivity> home, int... levels) {
        HashMap<Long, Integer> readings = new HashMap<>();
        for (int level : levels) {
            // Adding the map size to the current time keeps every key distinct within one call.
            readings.put(System.currentTimeMillis() + readings.size(), level);
        }
        Headset.app().setMeditation(readings);
        Headset.app().setSessionStatus(1);
        home.pause().resume();
        control(home.get(), R.string.share_score).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTextFollowsRelaxAndStressWithCodifiedScore() {
        Headset.app().setDeviceConnected(true);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = home.get();

        Intent sent = share(home, 90, 90, 10);
        assertEquals(activity.getString(R.string.share_sub_interest), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        String prefix = activity.getString(R.string.share_txt_interest, 66, 645) + " " + activity.getString(R.string.share_url, "");
        assertTrue(text, text.startsWith(prefix));
        // After the text and URL prefix come three numbers separated by letters from g to z.
        assertArrayEquals(new String[] {"285", "42", "21"}, text.substring(prefix.length()).split("[g-z]"));
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.contains("Share score")));

        // Readings 10, 10, 90 give stress 66 % and relax 33 %. The mean of 110/3 is truncated to
        // 36, so the score is (33 + 36) * 5 = 345.
        sent = share(home, 10, 10, 90);
        assertEquals(activity.getString(R.string.share_sub_boredom), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_txt_boredom, 66, 345)));

        // A single 50 is neither above 85 nor below 15, so both shares are 0 % and the score is (0
        // + 50) * 5 = 250.
        sent = share(home, 50);
        assertEquals(activity.getString(R.string.share_sub_boredom_0), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_txt_boredom_0, 0, 250)));
    }

    @Test
    public void leavingTheAppStopsAndClosesTheDevice() throws IOException {
        BluetoothSocket socket = Headset.pair();
        // The device is connected and reading when home is destroyed. Afterwards the app holds no
        // device and the socket is closed.
        Headset.connect().start();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNull(Headset.app().getTgDevice());
        assertFalse(socket.isConnected());
    }

    @Test
    public void rightToLeftSwipeStartsSessionAndShortMoveDoesNot() {
        Headset.app().setDeviceConnected(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View container = activity.findViewById(R.id.main_container);
        // An 80-pixel move is too short to count. A 400-pixel left-to-right move starts nothing,
        // and only the 400-pixel right-to-left move opens SessionActivity.
        swipe(container, 500, 420);
        swipe(container, 100, 500);
        assertNull(nextStarted());
        swipe(container, 500, 100);
        assertEquals(SessionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
