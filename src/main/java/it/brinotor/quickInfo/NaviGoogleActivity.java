/*
 * Opens a Google Maps MapView centred on one item, zoomed to level 10, and draws that item with
 * the drawable whose resource id comes in "iconId". The launching intent supplies the item and GPS
 * positions in degrees and as screen coordinates. onCreate converts the degrees to microdegree
 * GeoPoints and computes the midpoint between the GPS and item positions. onPause and onResume
 * turn location updates off and on only while myLocationOverlay is set.
 */
package it.brinotor.quickInfo;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.facebook.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.brinotor.common.NLocationManager;

import java.util.List;

public class NaviGoogleActivity extends MapActivity {
	private NLocationManager locationManager;
	MapController mapController;
	private int x, y;
	private static final int rangeZero = 20;
	private int gpsX;
	private int gpsY;

	private MyLocationOverlay myLocationOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);

		MapView mapView = (MapView) findViewById(R.id.maps);
		mapView.setBuiltInZoomControls(true);

		Bundle b = getIntent().getExtras();

		// The screen coordinates and GPS coordinates are stored in fields; all of them must be
		// present in the extras, as a missing Bundle would throw.
		x = b.getInt("x");
		y = b.getInt("y");

		gpsX = b.getInt("gpsX");
		gpsY = b.getInt("gpsY");
		int iconId = b.getInt("iconId");

		Point gpsPoint = new Point(gpsX, gpsY);

		Location gpsLoc = new Location(LocationManager.GPS_PROVIDER);
		gpsLoc.setLatitude(b.getDouble("gpsLat"));
		gpsLoc.setLongitude(b.getDouble("gpsLon"));
		// GeoPoint works in microdegrees, so degrees are multiplied by 1E6 and the cast to int
		// truncates: 45.4642035 becomes 45464203.
		GeoPoint gpsGeoPoint = new GeoPoint((int) (gpsLoc.getLatitude() * 1E6),
				(int) (gpsLoc.getLongitude() * 1E6));

		Location itemLoc = new Location(LocationManager.GPS_PROVIDER);
		itemLoc.setLatitude(b.getDouble("itemLat"));
		itemLoc.setLongitude(b.getDouble("itemLon"));
		GeoPoint itemGeoPoint = new GeoPoint(
				(int) (itemLoc.getLatitude() * 1E6),
				(int) (itemLoc.getLongitude() * 1E6));

		GeoPoint centerGeoPoint;
		// Each branch adds half the gap to the smaller of the two coordinates, so the subtraction
		// is never negative; latitudes 45,000,000 and 44,000,000 give 44,000,000 + 500,000 =
		// 44,500,000.
		if (gpsGeoPoint.getLatitudeE6() > itemGeoPoint.getLatitudeE6()) {
			if (gpsGeoPoint.getLongitudeE6() > itemGeoPoint.getLongitudeE6()) {
				int midLatE6 = (gpsGeoPoint.getLatitudeE6() - itemGeoPoint
						.getLatitudeE6())
						/ 2 + itemGeoPoint.getLatitudeE6();
				int midLonE6 = (gpsGeoPoint.getLongitudeE6() - itemGeoPoint
						.getLongitudeE6())
						/ 2 + itemGeoPoint.getLongitudeE6();
				centerGeoPoint = new GeoPoint(midLatE6, midLonE6);
			} else {
				int midLatE6 = (gpsGeoPoint.getLatitudeE6() - itemGeoPoint
						.getLatitudeE6())
						/ 2 + itemGeoPoint.getLatitudeE6();
				int midLonE6 = (itemGeoPoint.getLongitudeE6() - gpsGeoPoint
						.getLongitudeE6())
						/ 2 + gpsGeoPoint.getLongitudeE6();
				centerGeoPoint = new GeoPoint(midLatE6, midLonE6);
			}
		} else {
			if (gpsGeoPoint.getLongitudeE6() > itemGeoPoint.getLongitudeE6()) {
				int midLatE6 = (itemGeoPoint.getLatitudeE6() - gpsGeoPoint
						.getLatitudeE6())
						/ 2 + gpsGeoPoint.getLatitudeE6();
				int midLonE6 = (gpsGeoPoint.getLongitudeE6() - itemGeoPoint
						.getLongitudeE6())
						/ 2 + itemGeoPoint.getLongitudeE6();
				centerGeoPoint = new GeoPoint(midLatE6, midLonE6);
			} else {
				int midLatE6 = (itemGeoPoint.getLatitudeE6() - gpsGeoPoint
						.getLatitudeE6())
						/ 2 + gpsGeoPoint.getLatitudeE6();
				int midLonE6 = (itemGeoPoint.getLongitudeE6() - gpsGeoPoint
						.getLongitudeE6())
						/ 2 + gpsGeoPoint.getLongitudeE6();
				centerGeoPoint = new GeoPoint(midLatE6, midLonE6);
			}
		}

		try {
			// Any exception from getting the location manager is printed and onCreate carries on.
			NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Point pointToMoveTo = new Point(0, 0);
		mapView.getController().setZoom(10);
		// The map is centred on the item, not on the midpoint computed above.
		mapView.getController().setCenter(itemGeoPoint);

		List<Overlay> overlays = mapView.getOverlays();
		// "iconId" must be a drawable resource id, or getDrawable throws.
		Drawable d = getResources().getDrawable(iconId);
		// The item is wrapped in NaviGoogleItmized, and that overlay is added to the map's overlay
		// list so it is drawn.
		NaviGoogleItmized gio = new NaviGoogleItmized(d, this);
		OverlayItem overlayitem = new OverlayItem(itemGeoPoint, "Item",
				" description");
		gio.addOverlay(overlayitem);
		overlays.add(gio);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // The null check lets pause and resume run before any location overlay exists.
	    if (myLocationOverlay != null) {
	        myLocationOverlay.disableMyLocation();
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if (myLocationOverlay != null) {
	        myLocationOverlay.enableMyLocation();
	    }
	}
	/**
	 * Rounds half up to the given number of decimals: getRound(3.14159, 2) rounds 314.159 to 314,
	 * then divides by 100 to give 3.14.
	 */
	public static double getRound(double x, int digits) {
		double powerOfTen = Math.pow(10, digits);
		return ((double) (Math.round(x * powerOfTen))) / powerOfTen;
	}

	/**
	 * MapActivity requires this override; false means no route is shown on the map.
	 */
	protected boolean isRouteDisplayed() {
	    return false;
	}
}
