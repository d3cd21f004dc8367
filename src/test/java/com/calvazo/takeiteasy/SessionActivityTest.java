package com.calvazo.takeiteasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    private static SessionActivity open() {
        SessionActivity activity = Robolectric.buildActivity(SessionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void withoutDeviceTheSessionOpensAndSendsToTheConnectionScreen() {
        open();
        assertEquals(ConnectActivity.class.getName(), MainActivityTest.nextStarted().getComponent().getClassName());
    }

    @Test
    public void leftToRightSwipeEndsTheSession() throws IOException {
        Headset.pair();
        Headset.connect();
        SessionActivity activity = open();
        MainActivityTest.swipe(activity.findViewById(R.id.sa_bck_session), 100, 500);
        assertTrue(activity.isFinishing());
        assertEquals(1, Headset.app().getSessionStatus());
    }
}
