/*
 * Describes a current station whose data comes from native methods: one day of current samples, a
 * week of samples, and one day's events split into arrays indexed by FLOOD_EVENTS, EBB_EVENTS and
 * SLACK_EVENTS.
 */
package it.brinotor.tideAndCurrent;

import it.brinotor.common.NavStation;

import java.util.Calendar;

public class Current extends NavStation
{
	/**
	 * Row indexes into the two-level array returned by getDailyEvents.
	 */
	static final int FLOOD_EVENTS = 0;
	static final int EBB_EVENTS = 1;
	static final int SLACK_EVENTS = 2;
	
	public static final class CurrentSample 
	{
		public double speed;
		public double direction;
		public long time;  /* Time of sample in MINUTES since midnight */
		
		public CurrentSample(double speed, double direction, long time)
		{
			this.speed = speed;
			this.direction = direction;
			this.time = time;
		}
	};
	
	public Current(String prediction_url) throws RuntimeException
	{
		super(prediction_url);
	}

	@Override
	protected native boolean create(String prediction_url);
	public native CurrentSample[] getDailyPrediction(Calendar date);
	public native CurrentSample[] getWeekCurrentPrediction(Calendar date);
	public native CurrentSample[][] getDailyEvents(Calendar date);
}
