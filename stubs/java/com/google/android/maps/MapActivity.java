package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps v1 add-on (no registry serves it): the Activity that hosts a
 * MapView. Nothing more than a plain Activity.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
