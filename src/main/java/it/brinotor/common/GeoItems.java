/*
 * Base for map items kept in one content-provider table. Subclasses override getName, getIconId,
 * serialize, getType, getSubType and createView. commitOnDb reads those overrides and writes them
 * as one row of columns. dbId also marks whether the item has been persisted: a non-positive value
 * makes commitOnDb insert and then store the new id, and a positive value makes it update that
 * row. The base overrides return empty or -1 placeholders.
 */
package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.provider.BaseColumns;

import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.hMPSouth.R;

import java.lang.reflect.Field;

public class GeoItems {
	public static final String AUTHORITY = "it.brinotor.hMPSouth.GeoItemsContentProvider";

	public static final class Types {
		public static final int STANDARD = -1;
		public static final int MARKER = 0;
		public static final int PHOTOMARKER = 1;
		public static final int ROUTE = 2;
		public static final int TRACK = 3;
		public static final int NAVITEM = 4;
		public static final int SIGHT = 5;
	}
	public static final class SubTypes {
		public static final int NAVMARINA = 0x0101;
		public static final int NAVTIDES = 0x0102;
		public static final int NAVCURRENTS = 0x0103;
		public static final int NAVLAKES = 0x0107;
		public static final int PSGID = 0x00d6;

	}
	
	private String category;
	private int categoryId;
	public int dbId;
	public Point geoPoint;
	private String name;

	protected String serialize(){
		return "";
	}
	
	public String getName(){
		return "";
	}
	
	public int getIconId() {
		return -1;
	}
	
	/**
	 * A negative dbId counts as nothing to delete and reports success without touching the
	 * provider. Zero still goes through as "_ID=0".
	 */
	public boolean removeFromDb(Context con) {
		if(dbId < 0)
			return true;
		else {
			int res = con.getContentResolver().delete(
					GeoItem.CONTENT_URI, "_ID=" + dbId,
					null);
			return res > 0;
		}			
	}
	
	public boolean commitOnDb(Context con){
		ContentValues values = new ContentValues();
		Uri uri = null;
		values.put(GeoItem.NAME, getName());
		values.put(GeoItem.X, getPoint().x);
		values.put(GeoItem.Y, getPoint().y);
		// The numeric icon id is stored as its R.drawable field name, found by reflection. The
		// base -1 icon id normally yields "".
		String iconName = getResourceNameFromClassByID(R.drawable.class, getIconId());
		values.put(GeoItem.ICON_NAME, iconName);
		values.put(GeoItem.EXTENDED_INFOS, serialize());
		values.put(GeoItem.TYPE, getType());
		values.put(GeoItem.SUB_TYPE, getSubType());	
		boolean res = false;
		// Insert path: the provider returns the new row's URI, and its last segment becomes dbId.
		// For example, ".../42" gives 42, so the next commit updates that row. A SQLException
		// leaves res false.
		if (dbId <= 0){
			try {
				uri = con.getContentResolver().insert(GeoItem.CONTENT_URI , values);			
				dbId = Integer.parseInt(uri.getLastPathSegment());			
				res = true;
			}catch(SQLException e){}			
		} else {
			try {
				// Any non-negative row count counts as success, including an update that matched
				// no row.
				res = con.getContentResolver().update(
						GeoItem.CONTENT_URI, values,
						"_ID=" + dbId,null) >= 0;
			} catch (SQLException e) {}
		}
		return res;
	}
	
	// Looks up the name of the field in the given R class whose value is resourceID
	private String getResourceNameFromClassByID(Class<?> aClass, int resourceID) {
	    Field[] drawableFields = aClass.getFields();
	    for (Field f : drawableFields) {
	        try {
	        	// getInt(null) reads each static field. Non-int fields throw, are logged and
	        	// skipped, and the first field whose value matches wins.
	        	if (resourceID == f.getInt(null) )
	                return f.getName();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	    return "";
	}

	protected int getType(){
		return Types.STANDARD ;
	}

	protected int getSubType(){
		return -1;
	}

	public int getMapId() {
		return dbId;
	}

	public GeoItems(Point p,int dbId){
		// The point is copied, so later changes to the caller's Point do not move this item.
		geoPoint = new Point(p);
		this.dbId = dbId;
	}

	public GeoItems(int xP,int yP,int dbId){
		this.geoPoint = new Point(xP,yP);
		this.dbId = dbId;
	}

	public void setPoint(Point p){
		this.setXY(p.x,p.y);
	}

	/**
	 * Hands back a copy; moving the item has to go through setXY or setPoint.
	 */
	public Point getPoint(){
		return new Point(geoPoint);
	}
	
	public int getX(){
		return geoPoint.x;
	}
	public int getY(){
		return geoPoint.y;
	}
	
	public void setXY(int xP, int yP){
		geoPoint.x = xP;
		geoPoint.y = yP;
	}

	public GeoItemsView createView(Context c){
		return null;
	}

	
	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}
	
	/**
	 * Column names and the provider URI used by commitOnDb and removeFromDb. BaseColumns supplies
	 * the _ID column named in their where clauses.
	 */
	public static final class GeoItem implements BaseColumns {
		private static final String cp = GeoItems.AUTHORITY;
		public final static Uri CONTENT_URI = Uri.parse("content://"
				+ cp);
		public static final String  NAME = "NAME";
		public static final String X = "X";
		public static final String Y = "Y";
		public static final String ICON_NAME = "ICON_NAME";
		public static final String EXTENDED_INFOS ="EXTENDED_INFOS";
		public static final String TYPE = "TYPE";
		public static final String SUB_TYPE = "SUB_TYPE";
	}
}
