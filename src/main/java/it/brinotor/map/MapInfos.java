/*
 * Holds the visible map extents in the map's own coordinate units, together with the tile size,
 * the square view side and the scale. It converts between screen pixels, measured from
 * originX/originY with y pointing down, and map coordinates with y pointing north. getMaxMpu
 * bounds zooming out by the fixed latitude range.
 */
package it.brinotor.map;

import android.graphics.Point;

import it.brinotor.track.Point3D;

public class MapInfos {
	public static final long maxlat =  (long) 13400000;
	public static final long minlat = -(long) 8500000;
	public static final long minlon = -(long) 20038300;
	public static final long maxlon =  (long) 20038300;
	private static final long totalHeight = maxlat + Math.abs(minlat);
	public static final long ANIMATION_TIME = 500;
	public int north = 0;
	public int east = 0;
	public int south = 0;
	public int west = 0;
	public int mapSize = 256;
	public int maxSide = 1;
	public int originX;
	public int originY;
	public double metersPerPixel = -1;

	public int getMaxMpu() {
		// Integer division. For example, 21900000 / 512 gives 42773.
		return  (int) (totalHeight / mapSize);
	}

	public void xyToMM(Point src, Point out) {

		// Pixels are scaled by metersPerPixel divided by maxSide/mapSize. With 10, 800 and 512, a
		// pixel offset of 100 becomes originX + 640.
		out.x = originX + (int) (src.x * (float) metersPerPixel / ((float) maxSide / mapSize));
		out.y = originY - (int) (src.y * (float) metersPerPixel / ((float) maxSide / (float) mapSize));

	}
	public void fxyToMM(float x,float y, Point out){
		out.x = originX + (int) (x*(float)metersPerPixel/((float)maxSide/mapSize));
		out.y = originY - (int) (y*(float)metersPerPixel/((float)maxSide/mapSize));
	}
	public void MMToXy(Point src, Point out) {
		// This is the inverse of xyToMM, and results are truncated toward zero.
		out.x = (int) ((src.x - originX)/((float)metersPerPixel)*((float)maxSide/mapSize));
		out.y = (int) ((originY - src.y)/((float)metersPerPixel)*((float)maxSide/mapSize));
	}

	public void MMToXy(Point3D src, Point out) {
		out.x = (int) ((float)(src.getX() - originX)/metersPerPixel*((float)maxSide/mapSize));
		out.y = (int) ((float)(originY - src.getY())/metersPerPixel*((float)maxSide/mapSize));
	}

	public boolean contains(Point p) {
		// All four edges are inclusive.
		if (p.x < west || p.x > east)
			return false;
		if (p.y < south || p.y > north)
			return false;
		return true;
	}

}
