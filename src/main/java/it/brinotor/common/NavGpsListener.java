package it.brinotor.common;

import android.location.Location;

/**
 * Callback that NLocationManager calls with each GPS fix after it fills in missing speed and
 * bearing.
 */
public interface NavGpsListener {
	public void gpsUpdated(Location l);
}
