/*
 * Serializes access to a Track by declaring every forwarding method synchronized on the wrapper.
 * Through this wrapper, TrackService's timer task and its location callback never run track
 * operations at the same time.
 */
package it.brinotor.track;

public class SynchronizedTrack implements TrackInterface
{
	/**
	 * Assigned only in the constructor; a null argument makes every later call throw
	 * NullPointerException.
	 */
	private Track track = null;
	
	public SynchronizedTrack(Track t)
	{
		track = t;
	}

	public synchronized void clear()
	{
		track.clear();
	}

	public synchronized TrackSegment getCurrentSegment()
	{
		return track.getCurrentSegment();
	}

	public synchronized long getElapsedTime()
	{
		return track.getElapsedTime();
	}

	public synchronized String getFilename()
	{
		return track.getFilename();
	}

	/**
	 * The lock covers only the call itself, so callers that use the returned array or segments
	 * afterwards do so outside it.
	 */
	public synchronized TrackPoint[] getFirstAndLast()
	{
		return track.getFirstAndLast();
	}

	public synchronized int getPointCount()
	{
		return track.getPointCount();
	}

	public synchronized Point3D[][][] getPointsInsideRect(Point3D p1,Point3D p2, long pointMinDistance)
	{
		return track.getPointsInsideRect(p1, p2, pointMinDistance);
	}

	public synchronized int getSegmentCount()
	{
		return track.getSegmentCount();
	}

	public synchronized void insertPoint(TrackPoint p, boolean newSegment)
	{
		track.insertPoint(p, newSegment);
	}

	public synchronized void refreshData()
	{
		track.refreshData();
	}

	public synchronized boolean saveTrack()
	{
		return track.saveTrack();
	}

	public synchronized boolean saveTrackAs(String name)
	{
		return track.saveTrackAs(name);
	}

	public synchronized TrackSegment[] retrieveTrack()
	{
		return track.retrieveTrack();
	}
}
