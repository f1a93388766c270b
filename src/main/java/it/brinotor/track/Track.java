/*
 * Exposes a track kept under a file name as a native object, with every operation implemented
 * natively. Both constructors throw RuntimeException when the native create returns false, so a
 * constructed instance has passed a successful create.
 */
package it.brinotor.track;

import it.brinotor.common.NativeObject;

public class Track extends NativeObject implements TrackInterface
{
	public Track(String filename, int flag) throws RuntimeException
	{
		if (!create(filename, flag)) throw new RuntimeException("Impossible to create the native object");
	}
	
	/**
	 * Behaves the same as Track(filename, 1); what flag 1 selects is decided inside the native
	 * create.
	 */
	public Track(String filename) throws RuntimeException
	{
		if (!create(filename, 1)) throw new RuntimeException("Impossible to create the native object");
	}

    public native void clear();

    public native boolean create(String filename, int flag);

    public native void free();

    public native TrackSegment getCurrentSegment();

    public native long getElapsedTime();

    public native String getFilename();

    public native TrackPoint[] getFirstAndLast();

    public native int getPointCount();

    public native Point3D[][][] getPointsInsideRect(Point3D p1, Point3D p2, long pointMinDistance);

    public native int getSegmentCount();

    public native void insertPoint(TrackPoint p, boolean newSegment);

    public native void refreshData();

    public native boolean saveTrack();

    public native boolean saveTrackAs(String filename);
    
    public native TrackSegment[] retrieveTrack();
	
}
