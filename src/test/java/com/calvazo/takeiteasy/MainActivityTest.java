package com.calvazo.takeiteasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void swipe(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void launcherOpensHomeThenConnectionScreenAfterOneSecond() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ConnectActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void rightToLeftSwipeStartsSessionAndShortMoveDoesNot() {
        Headset.app().setDeviceConnected(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View container = activity.findViewById(R.id.main_container);
        swipe(container, 500, 420);
        swipe(container, 100, 500);
        assertNull(nextStarted());
        swipe(container, 500, 100);
        assertEquals(SessionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
