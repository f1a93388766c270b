/*
 * Abstract base view that wraps one GeoItems and forwards its position getters and setters to that
 * item; setting a position changes only the item, not the View's own layout.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import it.brinotor.common.GeoItems;

public abstract class GeoItemsView extends View {
	public GeoItems item;
	public GeoItemsView(Context context, GeoItems item) {
		super(context);
		this.item = item;
	}

	public void setPoint(Point p){
		item.setPoint(p);
	}

	public void setXY(int x,int y){
		item.setXY(x, y);
	}


	public Point getPoint(){
		return item.getPoint();
	}

	public int getItemX(){
		return item.getX();
	}

	public int getItemY(){
		return item.getY();
	}


	public GeoItems getGeoItem(){
		return item;
	}

	/**
	 * These defer to View, and subclasses override them to size themselves to their content.
	 */
	@Override
	public int getSuggestedMinimumWidth() {
		return super.getSuggestedMinimumWidth();	
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return super.getSuggestedMinimumHeight();	
	}

}
