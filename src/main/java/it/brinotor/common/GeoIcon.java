/*
 * A map marker with an icon resource id, a name and a creation date. It is saved through the
 * shared GeoItems row logic and shown with a GeoIconView.
 */
package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;

import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;

public class GeoIcon extends GeoItems {

	private int iconId;
	private String name;
	private String creationDate;
	
	
	public GeoIcon(int xP,int yP,int dbId, int iconId, String name, String date ){
		super(xP,yP,dbId);
		this.iconId = iconId;
		this.name = name;
		this.creationDate = date;
	}
	
	public void setIconId(int id){
		this.iconId = id;
	}
	
	public GeoIcon(Point p, int dbId, int iconId, String name, String date) {
		super(p,dbId);
		this.iconId = iconId;
		this.name = name;
		this.creationDate = date;
	}

	/**
	 * Rows committed for a GeoIcon get type MARKER (0) in the TYPE column.
	 */
	protected int getType(){
		return Types.MARKER ;
	}
	
	public String getDate(){
		return creationDate;
	}

	public void setName(String n){
		name = n;
	}

	@Override
	public GeoItemsView createView(Context c){
		return new GeoIconView(c,this);
	}

	/**
	 * Only the creation date goes into the EXTENDED_INFOS column, so name and icon travel in their
	 * own columns.
	 */
	@Override
	protected String serialize() {
		return creationDate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIconId() {
		return iconId;
	}
	
}
