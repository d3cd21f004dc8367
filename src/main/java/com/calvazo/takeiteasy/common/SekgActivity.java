package com.calvazo.takeiteasy.common;

import android.app.Activity;

/**
 * Common base of the app's screens.
 */
public class SekgActivity extends Activity {
}
