package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on (no registry serves it): the "my location" layer. It
 * follows no location and draws nothing.
 */
public class MyLocationOverlay extends Overlay {

	/** Returns false: the stand-in listens to no location provider. */
	public boolean enableMyLocation() {
		return false;
	}

	public void disableMyLocation() {
	}
}
