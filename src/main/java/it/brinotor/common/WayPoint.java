/*
 * A GeoItems point that also carries a number given at construction; createView returns null, so
 * it provides no view of its own.
 */
package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;

import it.brinotor.geoViews.GeoItemsView;

public class WayPoint extends GeoItems {
	private int no;
	
	public WayPoint(int px, int py,int id,int nro){
		super(px, py,id);
		no=nro;
	}
	public WayPoint(Point pt,int id,int nro){
		super(pt,id);
		no=nro;
	}
	public int getNo(){
		return no;
	}

	@Override
	public GeoItemsView createView(Context context) {
		return null;
	}

}
