/*
 * Wraps a native segment that belongs to a track. The public constructor creates one for the given
 * owner, while createFromNativeObject wraps an existing peer by setting mPeer and mTakeCare
 * directly, without calling create.
 */
package it.brinotor.track;

import it.brinotor.common.NativeObject;

public class TrackSegment extends NativeObject
{
	public TrackSegment(TrackInterface father)
	{
		create(father);
	}
	
	private TrackSegment(long peer, boolean takeCare)
	{
		this.mPeer = peer;
		this.mTakeCare = takeCare;
	}
	
	public static TrackSegment createFromNativeObject(long peer, boolean takeCare)
	{
		return new TrackSegment(peer, takeCare);
	}
	
    private native void create(TrackInterface father);

    public native void free();

    public native long getElapsedTime();

    public native long getPointCount();

    public native TrackPoint[] getPointsInsideSegment();
}
