/*
 * A tide station whose setup (create) and predictions are native methods; the URL is passed to
 * NavStation's constructor.
 */
package it.brinotor.tideAndCurrent;

import it.brinotor.common.NavStation;

import java.util.Calendar;

public class Tide extends NavStation {
	/**
	 * Index into the outer array returned by getDailyEvents.
	 */
	static final int LOW_LEVEL_EVENTS = 0;
	static final int HIGH_LEVEL_EVENTS = 1;
	
	static public class TideSample {
		public float value;
		public long  time;
		public TideSample(float v, long t) {
			value = v;
			time  = t;
		}
	}

	@Override
	protected native boolean create(String hash);

	public Tide(String url) throws RuntimeException {
		super(url);
	}
	
	public native float[] getWeekTidePrediction(Calendar when_start);
	public native TideSample[] getDailyPrediction(Calendar when_start);
	public native TideSample[][] getDailyEvents(Calendar when_date);
}
