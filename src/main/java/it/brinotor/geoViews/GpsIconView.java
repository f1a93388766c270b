/*
 * Icon view that rotates its drawable by a bearing, in degrees clockwise, about the centre of a
 * square whose side is the larger of the drawable's width and height, and reports that square as
 * its minimum size.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;

import it.brinotor.common.GeoIcon;

public class GpsIconView extends GeoIconView{
	private int width;
	private int height;
	private int size;
	private float bearing;
	private float speed;
	
	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		// Does not invalidate, so the new bearing shows only on the next redraw.
		this.bearing = bearing;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public GpsIconView(Context context, GeoIcon item) {
		super(context, item);
		width = dr.getIntrinsicWidth();
		height = dr.getIntrinsicHeight();
		size = width>height? width : height;
		bearing = 0;
	}

	@Override
	public int getSuggestedMinimumWidth() {
        return size;	
	}

	@Override
	public int getSuggestedMinimumHeight() {
        return size;	
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Save and restore keep the rotation from carrying over into later drawing on the same
		// canvas.
		canvas.save();
        canvas.rotate(bearing, ((float)size)/2, ((float)size)/2);
		super.onDraw(canvas);
		canvas.restore();
    }
	
}
