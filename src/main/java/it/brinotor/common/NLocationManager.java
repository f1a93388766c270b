/*
 * Singleton that receives GPS fixes from Android's LocationManager. It fills in missing speed and
 * bearing from the previous fix, passes each fix to every registered NavGpsListener, and can
 * recentre the map view. init must run before getInstance. Later init calls rebind the view,
 * rebuild the alert and reset autoCenter to false. enabled tracks whether updates were requested,
 * and isUpdate marks a fix not yet fetched for the banner.
 */
package it.brinotor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.map.NMainView;

import java.util.Vector;

public class NLocationManager implements LocationListener {
	private static NLocationManager instance;
	private Vector<NavGpsListener> listeners;
	private LocationManager manager;
	public boolean autoCenter;
	private NMainView main;
	private Location lastLocation;
	private AlertDialog alert;
	private boolean enabled;
	private String provider;
	private boolean isUpdate = false;
	
	private NLocationManager(Context context, NMainView main){ 
		listeners = new Vector<NavGpsListener>();
		provider = LocationManager.GPS_PROVIDER;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The starting fix is the last known GPS location. If there is none, it uses the saved
		// preference coordinates, which default to 0,0.
		lastLocation = manager.getLastKnownLocation(provider);
		if (lastLocation == null) {
	        SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_" + context.getString(R.string.real_app_name) , Context.MODE_PRIVATE);
	        double latitude = prefs.getFloat("LAST_LATITUDE", 0.0f);
	        double longitude = prefs.getFloat("LAST_LONGITUDE", 0.0f);
	        lastLocation = new Location(provider);
	        lastLocation.setLatitude(latitude);
	        lastLocation.setLongitude(longitude);
		}
		setValues(context, main);
	}
	
	public static void init(Context context, NMainView main) { 
		if (instance == null) {
			instance = new NLocationManager(context, main);
		}else{
			instance.setValues(context, main);
		}
	}
	
	private void setValues(Context context, NMainView main){
		this.main = main;
		autoCenter = false;
		AlertDialog.Builder adb = new AlertDialog.Builder(main.getContext());
		alert = adb.create();
		alert.setTitle(context.getResources().getString(R.string.alert_gps_not_enabled));
		alert.setMessage(context.getResources().getString(R.string.alert_gps_sett_ll_use));
		alert.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
	
	public static NLocationManager getInstance() throws Exception { 
		if (instance == null) {
			throw new Exception("Call init before getInstance()");
		}
		return instance;
	}
	
	public void addListener(NavGpsListener l) {
		listeners.add(l);
	}
	
	public void removeListener(NavGpsListener l) {
		listeners.remove(l);
	}
	
	public void enableGPS() {
		if (manager.isProviderEnabled(provider)) {
			enabled = true;
			// Asks for updates at most every 1000 ms and 10 m of movement.
			manager.requestLocationUpdates(provider, 1000, 10, this);
		} else {
			enabled = false;
			// When GPS is off, no updates are requested and the dialog is shown instead.
			alert.show();
		}
	}
	
	public void disableGPS() {
		enabled = false;
		manager.removeUpdates(this);
	}
	
	public void toggleGPS() {
		if (enabled) disableGPS();
		else enableGPS();
	}
	
	public void onLocationChanged(Location location) {
		isUpdate = true;
		Point point = NavManager.latLongToMm(location);
		boolean hasSpeed = location.hasSpeed();
		boolean hasBearing = location.hasBearing();
		double distance = 0;
		// Derive missing speed/bearing from the previous fix
		if (!hasSpeed || !hasBearing)
			if (lastLocation != null) {
				Point lastPoint = NavManager.latLongToMm(lastLocation);
				// Distance is in map units from latLongToMm and is computed only when speed or
				// bearing is missing and a previous fix exists. For example, dx=3 and dy=4 give 5.
				double dx = lastPoint.x - point.x;
				double dy = lastPoint.y - point.y;
				distance = Math.sqrt(dx * dx + dy * dy);
			}
		if (!hasSpeed)
			if (lastLocation != null) {
				// Timestamps are in milliseconds, so the difference is divided into seconds. For
				// example, 5 units over 2000 ms gives a speed of 2.5 map units per second.
				double time = (location.getTime() - lastLocation.getTime()) / 1000.0;
				location.setSpeed((float) (distance / time));
			}
			else location.setSpeed(0);
		if (!hasBearing)
			if (lastLocation != null && distance != 0)
				location.setBearing(lastLocation.bearingTo(location));
			else location.setBearing(90);
		// The new fix is stored before listeners run, so any of them calling getLastGpsLocation
		// sees it.
		lastLocation = location;
		for (int i = 0; i < listeners.size(); i++) listeners.elementAt(i).gpsUpdated(location);
		if (main != null && autoCenter && enabled) 
			main.setCenter(point, false);
	}
	
	public Point getLastGpsPoint() {
		return (lastLocation == null) ? new Point(0, 0) : NavManager.latLongToMm(lastLocation);
	}
	
	public Location getLastGpsLocation() {
		return lastLocation;
	}
	public Location getLastGpsLocationForBanner() {
		// Hands out each new fix once; later calls return null until onLocationChanged sets the
		// flag again.
		Location banner = (isUpdate) ? lastLocation : null;
		isUpdate = false;
		return banner;
	}
	
	public void onProviderDisabled(String provider) {
		// Only the provider in use disables tracking. A failure to show the dialog is ignored.
		if (provider.compareTo(this.provider) == 0) {
			enabled = false;
			try {
				alert.show();
			} catch (Exception e) {}
		}
	}
	
	public void onProviderEnabled(String provider) {
		enabled = true;
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public boolean isEnabled() {
		return enabled;
	}
}
