package com.calvazo.takeiteasy.common;

public class Constants {

	/**
	 * Extra keys of the app's broadcasts, which all share the MAIN action.
	 */
	public static final String BROADCAST_MSG_STATUS_UPDATED = "BROADCAST_STATUS_UPDATED";
	public static final String BROADCAST_MSG_DATA_UPDATE = "BROADCAST_DATA_UPDATE";
	public static final String BROADCAST_MSG_TEST_RESULTS = "BROADCAST_TEST_RESULTS";
	public static final int AVG_SESSION_TIME = 30;
	
	/**
	 * This will indicate the limit for a Relax or Stress point
	 */
	public static final int RELAX_VALUE = 85;
	/**
	 * Values strictly below STRESS_VALUE count as stress points, and values strictly above
	 * RELAX_VALUE count as relax points.
	 */
	public static final int STRESS_VALUE = 15;
	/**
	 * This will indicate which method of Points we will use to count the points
	 */
	public static final int RELAX = 1004;
	/**
	 * Only selectors for getPoints; they must stay distinct to serve as switch cases.
	 */
	public static final int STRESS = 1003;
	/**
	 * This will be the max to be considered as Stressed
	 */
	public static final int MAX_STRESS = 35;
	
	
	//Flurry stuff
	public final static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Changing the text changes the reported event name.
	 */
	public final static String FLURRY_CONNECT_ACTIVITY = "Connect Activity";
	public final static String FLURRY_ENABLE_DEMO_MODE = "Enable DemoMode";
	public final static String FLURRY_OPEN_AD = "Open Device Ad";
	public final static String FLURRY_DEVICE_CONNECTED = "Device Connected";
	public final static String FLURRY_DEVICE_DISCONNECTED = "Device Disconnected";
	public final static String FLURRY_SESSION_ACTIVITY = "Session Activity";
	public final static String FLURRY_SESSION_STOP = "Session ends";
	public final static String FLURRY_SHARE_SCORE = "Share score";
	
}
