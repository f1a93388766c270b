/*
 * Lists the track operations shared by Track and SynchronizedTrack. This lets TrackSegment take
 * either one as its owner, and lets callers use the locking wrapper in place of the native track.
 */
package it.brinotor.track;

public interface TrackInterface
{
	void refreshData();
    
    int getPointCount();

    int getSegmentCount();

    TrackPoint[] getFirstAndLast();

    void insertPoint(TrackPoint p, boolean newSegment);

    Point3D[][][] getPointsInsideRect(Point3D p1, Point3D p2, long pointMinDistance);

    boolean saveTrackAs(String filename);

    boolean saveTrack();

    long getElapsedTime();

    void clear();

    String getFilename();

    TrackSegment getCurrentSegment();
    
    TrackSegment[] retrieveTrack();
}
