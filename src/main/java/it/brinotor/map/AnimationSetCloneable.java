package it.brinotor.map;

import android.view.animation.AnimationSet;

/**
 * An AnimationSet whose clone is public, stays an AnimationSetCloneable and has its own copies of
 * the child animations, so one set can start on several views.
 */
public class AnimationSetCloneable extends AnimationSet {

	public AnimationSetCloneable(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	@Override
	public AnimationSetCloneable clone() {
		try {
			return (AnimationSetCloneable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
