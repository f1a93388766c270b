package it.brinotor.common;

/**
 * Base for Java wrappers of objects in the navnative library. finalize calls free() when mTakeCare
 * is set.
 */
public abstract class NativeObject {
	protected long mPeer;
	protected boolean mTakeCare = true;
	
	static {
        System.loadLibrary("navnative");
    }

	public final void finalize() {
		if (mTakeCare) { free(); }
	}

	public abstract void free();
	
	public final boolean getTakeCare() { return mTakeCare; }
}
