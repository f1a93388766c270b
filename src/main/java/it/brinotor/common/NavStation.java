package it.brinotor.common;

import java.util.Calendar;

/**
 * Wraps a native station object that the constructor builds from a path. It reports the station
 * name, sun and moon rise and set times, and a moon phase code matching the MOON_ constants for a
 * given date. The native handle is released through free().
 */
public class NavStation extends NativeObject {
	public static final int MOON_ERROR = -1;
	public static final int MOON_NEW = 0;
	public static final int MOON_WAXING_CRESCENT = 1;
	public static final int MOON_FIRST_QUARTER = 2;
	public static final int MOON_WAXING_GIBBOUS = 3;
	public static final int MOON_FULL = 4;
	public static final int MOON_WANING_GIBBOUS = 5;
	public static final int MOON_LAST_QUARTER = 6;
	public static final int MOON_WANING_CRESCENT = 7;
	
	public static final class RiseAndSet {
		public Calendar riseTime, setTime;
		
		public RiseAndSet(Calendar riseTime, Calendar setTime) {
			this.riseTime = riseTime;
			this.setTime = setTime;
		}
	}

	protected native boolean create(String stationXmlData);
	public native void free();
	public native String getStationName();
	public native RiseAndSet getMoonsetAndMoonrise(Calendar date);
	public native RiseAndSet getSunsetAndSunrise(Calendar date);
	public native int getMoonPhase(Calendar date);
	/**
	 * A false result from native create throws right away, so no instance exists without a created
	 * native station.
	 */
	public NavStation(String filePath) throws RuntimeException {
		if (!create(filePath))
			throw new RuntimeException("Can't initialize NavStation");
	}
}
