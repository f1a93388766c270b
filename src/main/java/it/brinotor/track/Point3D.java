/*
 * Wraps a native point of three integers. The public constructors build a new native object
 * through create. The two static factories wrap an existing peer value without calling create, and
 * they differ only in the flag they store in mTakeCare.
 */
package it.brinotor.track;

import it.brinotor.common.NativeObject;

public class Point3D extends NativeObject
{
	public Point3D()
	{
		create(0, 0, 0);
	}
	
	public Point3D(final int x, final int y, final int z)
	{
		create(x, y, z);
	}
	
	public static Point3D fromNativeTakingCare(long peer) {
	    return new Point3D(peer, true);
	}

    public static Point3D fromNativeNotTakingCare(long peer) {
        return new Point3D(peer, false);
    }
    
    private Point3D(long peer, boolean takeCare) {
        mPeer = peer;
        mTakeCare = takeCare;
    }

    private native void create(final int x, final int y, final int z);
	public native final int getX();
	public native final int getY();
	public native final int getZ();
	@Override
	public native void free();
}
