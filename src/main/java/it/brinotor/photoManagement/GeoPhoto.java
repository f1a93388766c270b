/*
 * A photo map icon: it keeps a file path and a description beside the base icon data, and it
 * reports the PHOTOMARKER type.
 */
package it.brinotor.photoManagement;

import it.brinotor.common.GeoIcon;

public class GeoPhoto extends GeoIcon {

	public GeoPhoto(int inX, int inY, int dbId, int iconId, String name,
			String dateString, String photoPath, String descr) {
		super(inX, inY, dbId, iconId, name, dateString);
		setPhotoPath(photoPath);
		setDescr(descr);
	}

	
	@Override
	protected int getType() {
		return Types.PHOTOMARKER;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;

	}

	public String getPhotoPath() {
		return photoPath;
	}


	private String photoPath;
	private String descr;


	/**
	 * The output is the base string followed by "|path|descr"; a null field is written as the text
	 * null.
	 */
	@Override
	protected String serialize() {
		return super.serialize()+"|"+photoPath+"|"+descr;
	}


	public void setDescr(String descr) {
		this.descr=descr;		
	}
	
	public String getDescr() {
		return descr;
	}
}
