/*
 * Reads and writes values in one private SharedPreferences file, including JSON objects stored as
 * strings. addJson and setJsonElement load the object under a key through getJson, insert the
 * given object under its own "id" field, generating one with getRandomId when missing, and write
 * the whole object back; removeJsonElement does the same with a deletion. Every write uses commit,
 * so it completes before the method returns.
 */
package com.calvazo.takeiteasy.managers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {
	private static final String PREFS_NAME = "takeiteasy";
    public static final String RAW_DATA = "raw_data";

    public static String set(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();

        prefsEditor.putString(key,value);
        prefsEditor.commit();
        
        // The returned value is always an empty string.
        return "";
    }
    
    public static String set(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();

        prefsEditor.putBoolean(key,value);
        prefsEditor.commit();
        
        return "";
    }
    
    public static boolean getBoolean(Context context, String key) {
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// A key that was never stored reads as false.
    	return settings.getBoolean(key, false);
    }
    
    public static String getString(Context context, String key) {
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never stored reads as an empty string.
        return settings.getString(key, "");
    }

    public static JSONObject addJson(Context context, String key, JSONObject data) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject jsonData = getJson(context, key);
        if(jsonData==null) {
        	jsonData = new JSONObject();
        }
        
        try {
			// Changes the caller's object: one without "id" gets a random one, and any stored
			// entry with the same id is replaced.
			if(!data.has("id")) {
				data.put("id",getRandomId());
			}
            jsonData.putOpt(data.getString("id"),data);
        } catch (JSONException e1) {
            // The error is only logged; the object is still written back, possibly without the new
            // entry.
            e1.printStackTrace();
        }
        
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(key,jsonData.toString());
        prefsEditor.commit();
        
        return jsonData;
    }
    
    /**
     * Hex form of the raw bits of a random double in [0, 1), giving at most 16 hex digits with
     * leading zeros dropped.
     */
    public static String getRandomId() {
    	double rand = Math.random();
    	long bits = Double.doubleToRawLongBits(rand);
    	String aux = Long.toHexString(bits);
    	return aux;
    }
    
    /**
     * Returns null when the key is absent, holds an empty string, or holds text that fails to
     * parse, so the callers start a fresh object in those cases.
     */
    public static JSONObject getJson(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject jsonData = null;
        try {
            if(settings.contains(key)) {
            	String aux = settings.getString(key, "");

                if(aux!=null && !aux.isEmpty()) {
                    jsonData = new JSONObject(aux);
                }
            }
        } catch (JSONException e) {
        }
        return jsonData;
    }
    
    /**
     * Works the same way as addJson: adds or replaces the entry keyed by the object's id and
     * stores the result.
     */
    public static JSONObject setJsonElement(Context context, String key, JSONObject data) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		JSONObject jsonData = getJson(context, key);
		if(jsonData==null) {
			jsonData = new JSONObject();
		}

		try {
			if(!data.has("id")) {
				data.put("id",getRandomId());
			}
			jsonData.putOpt(data.getString("id"),data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(key,jsonData.toString());
		prefsEditor.commit();

		return jsonData;
	}
    
	public static JSONObject removeJsonElement(Context context, String key, String id) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		JSONObject jsonData = getJson(context, key);
		if(jsonData==null) {
			jsonData = new JSONObject();
		}
		// Removing an id that is not present changes nothing, but the object is still written
		// back, which stores "{}" when the key was absent or unreadable.
		jsonData.remove(id);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(key,jsonData.toString());
		prefsEditor.commit();

		return jsonData;
	}


}
