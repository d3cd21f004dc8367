/*
 * Robolectric tests for PreferencesManager on the application context: plain string and boolean
 * values, and a JSON object held under one key whose entries are stored by their "id". Each test
 * writes through the manager's setters and reads the result back through its getters, so the
 * stored format only has to agree with itself.
 */
package com.calvazo.takeiteasy.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {

    /**
     * Robolectric supplies the application, so writes go to preferences in the test environment.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesStringsAndBooleans() {
        // Before anything is written, a missing string reads as "" and a missing boolean reads as
        // false.
        assertEquals("", PreferencesManager.getString(context, "name"));
        assertFalse(PreferencesManager.getBoolean(context, PreferencesManager.RAW_DATA));
        PreferencesManager.set(context, "name", "calm");
        PreferencesManager.set(context, PreferencesManager.RAW_DATA, true);
        assertEquals("calm", PreferencesManager.getString(context, "name"));
        assertTrue(PreferencesManager.getBoolean(context, PreferencesManager.RAW_DATA));
    }

    @Test
    public void jsonEntriesStayUnderTheirIds() throws JSONException {
        // The key first holds text that is not JSON; the later count of 2 shows that adding
        // entries still works on top of it.
        PreferencesManager.set(context, "sessions", "not json");
        PreferencesManager.addJson(context, "sessions", new JSONObject().put("id", "a").put("score", 1));
        JSONObject unnamed = new JSONObject().put("score", 2);
        PreferencesManager.addJson(context, "sessions", unnamed);
        // Replaces the entry with id "a", so the count stays at 2 and "a" now has score 3.
        PreferencesManager.setJsonElement(context, "sessions", new JSONObject().put("id", "a").put("score", 3));
        JSONObject stored = PreferencesManager.getJson(context, "sessions");
        assertEquals(2, stored.length());
        assertEquals(3, stored.getJSONObject("a").getInt("score"));
        assertEquals(2, stored.getJSONObject(unnamed.getString("id")).getInt("score"));

        // Removing "a" leaves only the entry that got its id from addJson.
        PreferencesManager.removeJsonElement(context, "sessions", "a");
        stored = PreferencesManager.getJson(context, "sessions");
        assertEquals(1, stored.length());
        assertFalse(stored.has("a"));
    }
}
