package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on (no registry serves it): moves and zooms its MapView.
 */
public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	/** Levels 1..21; returns the level set. */
	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(21, zoomLevel));
		map.invalidate();
		return map.zoom;
	}
}
