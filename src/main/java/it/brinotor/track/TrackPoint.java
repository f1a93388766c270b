/*
 * Extends the native point with a timestamp. The public constructors create the native object with
 * the given time or the current time, while the factories wrap an existing peer with the chosen
 * flag.
 */
package it.brinotor.track;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class TrackPoint extends Point3D
{
	public TrackPoint()
	{
		mTakeCare = true;
		create(0, 0, 0, Calendar.getInstance());
	}
	
	public TrackPoint(final int x, final int y, final int z, Calendar time)
	{
		mTakeCare = true;
		create(x, y, z, time);
	}
	
	public static TrackPoint fromNativeTakingCare(long srcPeer)
	{
		return new TrackPoint(srcPeer, true);
	}
	
	public static TrackPoint fromNativeNotTakingCare(long srcPeer)
	{
		return new TrackPoint(srcPeer, false);
	}
	
	/**
	 * The implicit super() still runs Point3D's no-argument constructor, and its native create,
	 * before this body replaces mPeer.
	 */
	private TrackPoint(long srcPeer, boolean takeCare)
	{
		mTakeCare = takeCare;
		mPeer = srcPeer;
	}
	
	private native void create(int x, int y, int z, Calendar time);

    public native void free();

    public native GregorianCalendar getDateTime();
}
