/*
 * Stand-in for the Flurry analytics service (com.flurry.android.FlurryAgent). The served
 * analytics artifact lacks onStartSession(Context, String) and setUseHttps(boolean), which the app
 * calls, so this class keeps just the members the app uses and writes each event, with its
 * parameters, to the Android log. Nothing is sent over the network.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i(TAG, "event: " + event + " " + parameters);
    }
}
