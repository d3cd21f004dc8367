/*
 * Reduces a map of integer readings keyed by millisecond timestamps to summary figures and display
 * colors. getScore combines getPoints, getMean and getSessionTime, each of which scans the whole
 * map; getLastMean averages only recent keys. The map-based methods return 0 for a null or empty
 * map.
 */
package com.calvazo.takeiteasy.common;

import android.graphics.Color;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class BrainMath {
	
	/**
	 * The division truncates, so readings 10 and 11 give 10.
	 */
	public static int getMean(HashMap<Long, Integer> values) {
		int fin = 0;
		if(values!=null && values.size() != 0) {
			Iterator<Integer> i = values.values().iterator();
			while(i.hasNext()) {
				fin += i.next();
			}
			fin = fin / values.size();
		}
		return fin;
	}
	
	/**
	 * Keeps only keys newer than now minus the given seconds; with none in the window the sum
	 * stays 0, so the result is 0.
	 */
	public static int getLastMean(HashMap<Long, Integer> values, int seconds) {
		int fin = 0;
		if(values!=null && values.size()!=0) {
			Iterator<Long> i = values.keySet().iterator();
			long limit = System.currentTimeMillis();
			limit = limit - (seconds*1000);
			int count = 0;
			while(i.hasNext()) {
				Long all = i.next();
				if(all > limit) {
					fin += values.get(all);
					count++;
				}
			}
			// Just to assure that there's no div/0
			count = Math.max(1,count);
			fin = fin / count;
		}
		return fin;
	}
	
	/**
	 * Maps 0..100 linearly onto hue 0..130 at full saturation and brightness, so 50 gives hue 65.
	 */
	public static int getHueColorFor(int aux) {
		float value = (float) ((aux/100.0)*130);
		float[] hsv = { value, 1, 1 };
		return Color.HSVToColor(hsv);
	}
	
	/**
	 * Brightness stays 1 up to 20, then drops 0.01 per unit: 50 gives 0.7 (kept as is), 60 gives
	 * 0.6, squared to 0.36.
	 */
	public static int getVColorFor(int aux) {
		float value = 1f - Math.max(0f,(float) ((aux-20)/100.0));
		// Values below 0.7 are squared
		if (value < 0.7) {
			value = (float) Math.pow(value, 2);
		}
		float[] hsv = { 204f, 0.65f, value };
		return Color.HSVToColor(hsv);
	}
	
	public static int getScore(HashMap<Long, Integer> values) {
		int fin = 0;
		if(values!=null && values.size() != 0) {
			int relax = getRelax(values);
			int m = getMean(values);
			double time = getSessionTime(values);
			// The time factor is never below 1
			double menosone = Math.log10(time/1000.0);
			if(Double.isNaN(menosone) || menosone < 1) {
				menosone = 1;
			}
			
			// The cast applies before the multiplication: relax 40 and mean 60 over 200 seconds
			// give 40*2.301+60=152.04, cast to 152, times 5 is 760.
			fin = (int) (relax*menosone + m)*5;
		}
		return fin;
	}
	
	/**
	 * Method that returns the session's time
	 */
	public static double getSessionTime(HashMap<Long, Integer> values) {
		double time = 0.0;
		if(values!=null && values.size() != 0) {
			Object[] all = values.keySet().toArray();
			Arrays.sort(all);
			time = ((long)all[all.length-1] - (long)all[0]);
		}
		return time;
	}

	public static int getRelax(HashMap<Long, Integer> values) {
		return getPoints(values, Constants.RELAX);
	}
	
	public static int getStress(HashMap<Long, Integer> values) {
		return getPoints(values, Constants.STRESS);
	}
	
	/**
	 * Method that returns the number of points either for Stress or Relax
	 * depending on the second argument.
	 * @param pointTreatment Constants.RELAX or Constants.STRESS
	 */
	public static int getPoints(HashMap<Long, Integer> values,
			int pointTreatment) {
		int points = 0;
		boolean itsaPoint = false;
		if(values!=null && values.size() != 0) {
			Iterator<Integer> i = values.values().iterator();
			while(i.hasNext()) {
				itsaPoint = false;
				switch(pointTreatment) {
				case Constants.RELAX:
					if(i.next() > Constants.RELAX_VALUE) {
						itsaPoint = true;
					}else {itsaPoint = false;}
					break;
				case Constants.STRESS:
					if(i.next() < Constants.STRESS_VALUE) {
						itsaPoint = true;
					}else {itsaPoint = false;}
					break;
				}
				if(itsaPoint) {
					points++;
				}
			}
			// Truncated percentage of readings past the threshold: with RELAX, readings 90, 86,
			// 85, 10 give two points (85 is not above 85), so 50.
			points = points*100/values.values().size();
		}
		return points;
	}

	public static String codifyScore(int score, int interest, int boredom) {
		String alphabet = "ghijklmnopqrstuvwxyz";
		String fin = "";
		// Letters g to z are never hex digits, so each random letter marks where the next hex
		// field starts.
		fin = fin + Integer.toHexString(score);
		fin = fin + (alphabet.charAt((int)(Math.random()*alphabet.length())) + Integer.toHexString(interest));
		fin = fin + (alphabet.charAt((int)(Math.random()*alphabet.length())) + Integer.toHexString(boredom));
		return fin;
	}
	
	
	
}
