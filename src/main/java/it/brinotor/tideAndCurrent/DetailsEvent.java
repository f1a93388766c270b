package it.brinotor.tideAndCurrent;

/**
 * One row of the 7-day tide and current table. eventType is 0 moonrise, 1 moonset, 2 sunrise,
 * 3 sunset, 4 high water, 5 low water, 6 flood, 7 ebb, 8 slack. value is the height in metres or
 * the speed in knots, time is in epoch milliseconds, direction in degrees, and phase is the moon
 * phase of a moonrise (NavStation.MOON_*), -1 otherwise. Rows sort by time.
 */
public class DetailsEvent implements Comparable<DetailsEvent> {
	public int eventType;
	public float value;
	public long time;
	public float direction;
	public int phase = -1;

	public int compareTo(DetailsEvent other) {
		return time < other.time ? -1 : time > other.time ? 1 : 0;
	}
}
