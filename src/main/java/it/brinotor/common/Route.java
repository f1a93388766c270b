/*
 * Keeps an ordered list of waypoints as a route item, with a list of waypoint views built only
 * when first asked for and then kept in step by `addPoint` and `removeLastPoint`. The inherited
 * `geoPoint` follows the last point, and `serialize` turns the route into a flag followed by
 * pipe-separated x and y pairs.
 */
package it.brinotor.common;

import android.content.Context;

import com.facebook.android.R;

import it.brinotor.geoViews.WayPointView;

import java.util.Vector;

public class Route extends GeoItems {

	public static final CharSequence NEWROUTE = "New Route";
	public static final CharSequence EDITROUTE = "Edit Current Route";
	public static final CharSequence SAVEROUTE = "Save Current Route";
	public static final CharSequence DELETEROUTE = "Delete Current Route";
	
	private String name;
	public boolean editing = true;
	private Vector<WayPointView> wpV;
	private float totDistance = 0;
	private float lastSegmentDistance = 0;
	private Vector<WayPoint> points = new Vector<WayPoint>();
	public boolean temp = true;
	
	public Route(int dbId) {
		super(-1, -1, dbId);
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		// Falls back to the database id when no name was set, so dbId 7 gives "Route 7".
		return name != null? name:"Route " + dbId;
	}

	@Override
	protected int getType() {
		return Types.ROUTE;
	}

	public Vector<WayPoint> getPoints() {
		return points;
	}

	public Vector<WayPointView> getPointViews(Context con) {

		// The views are built once from the current points and cached, so later calls return the
		// same vector and ignore the Context passed.
		if (wpV == null) {
			wpV = new Vector<WayPointView>();
			for (int i = 0; i < points.size(); i++) {
				wpV.add(new WayPointView(con, points.elementAt(i)));
			}
		}
		return wpV;
	}

	@Override
	protected String serialize() {

		// The leading "1" or "0" stores the temp flag, then each point adds "|x|y", so a temp
		// route with points (3,4) and (5,6) gives "1|3|4|5|6".
		String serData = "";

		if (temp) serData += "1";
		else serData += "0";

		for (int i = 0; i < points.size(); i++)
			serData += "|" + points.elementAt(i).getX() + "|"
					+ points.elementAt(i).getY();

		return serData;

	}

	public void addPoint(WayPoint p, Context con) {
		
		points.add(p);
		
		// Views are only kept up to date once they have been created
		if (wpV != null) {
			WayPointView view = new WayPointView(con, p);		
			// The new view is laid out at its suggested minimum size so that it has bounds before
			// it is added to the cached list.
			view.layout(0, 0,
					view.getSuggestedMinimumWidth(),
					view.getSuggestedMinimumHeight());
			wpV.add(view);
		}
		
		geoPoint = p.geoPoint;

	}

	@Override
	public int getIconId() {
		return R.drawable.route_icon;
	}

	public void removeLastPoint() {
		// Points and views are removed together, so the two lists stay the same length and
		// index-aligned.
		if (points.size() > 0) {
			points.remove(points.size() - 1);
			if (wpV != null) wpV.remove(wpV.size()-1);
		}
		totDistance -= lastSegmentDistance;
		
		// When the route becomes empty, `geoPoint` keeps its old value.
		if (points.size() > 0) 
			geoPoint = points.get(points.size()-1).geoPoint;
	}

	public float getTotDistance() {
		return totDistance;
	}

	private float getLastSegmentDistance() {
		return lastSegmentDistance;
	}

}
