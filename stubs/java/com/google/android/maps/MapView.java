package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on (no registry serves it). It shows no tiles: it keeps a
 * centre and a zoom level on a Web Mercator world 256 * 2^zoom pixels wide, answers the spans for
 * its size, draws its overlays and passes taps to them.
 */
public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	// With no tiles, the map kind and the zoom controls change nothing.
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	/** Microdegrees of longitude across the view's width. */
	public int getLongitudeSpan() {
		return (int) (getWidth() * 360e6 / world());
	}

	/** Microdegrees of latitude across the view's height, about the centre. */
	public int getLatitudeSpan() {
		double cy = mercY(center.getLatitudeE6() / 1e6);
		return (int) ((lat(cy - getHeight() / 2.0) - lat(cy + getHeight() / 2.0)) * 1e6);
	}

	/** Screen position of a point in this view. */
	Point toPixels(GeoPoint p) {
		double dx = (p.getLongitudeE6() - center.getLongitudeE6()) / 360e6 * world();
		double dy = mercY(p.getLatitudeE6() / 1e6) - mercY(center.getLatitudeE6() / 1e6);
		return new Point((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
	}

	private GeoPoint fromPixels(float x, float y) {
		double lon = center.getLongitudeE6() / 1e6 + (x - getWidth() / 2.0) * 360 / world();
		double lat = lat(mercY(center.getLatitudeE6() / 1e6) + y - getHeight() / 2.0);
		return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
	}

	private double world() {
		return 256.0 * Math.pow(2, zoom);
	}

	// Mercator pixel row of a latitude, 0 at the north edge of the world.
	private double mercY(double latDeg) {
		double s = Math.sin(Math.toRadians(latDeg));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world();
	}

	private double lat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world()))));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay o : overlays) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels(event.getX(), event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}
}
