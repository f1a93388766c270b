/*
 * Runs the map screen on Google's MapActivity and forwards most lifecycle, menu and key callbacks
 * to a CommonBase built with this activity. After each activity result it rereads SettingsData. If
 * Google Maps has been turned off, it starts MainActivity with the wind forecast flag as the
 * WIND_OVERLAY extra and finishes. Otherwise it applies the Google overlay setting to the current
 * view and redraws it.
 */
package it.brinotor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.android.R;
import com.google.android.maps.MapActivity;

import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.settings.SettingsData;

public class GoogleMapsMainActivity extends MapActivity implements MainActivityInterface {
	
	/**
	 * Built during field initialization, so its constructor runs before onCreate; the real setup
	 * waits for mBase.onCreate.
	 */
	private CommonBase mBase = new CommonBase(this);
	
/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBase.onCreate(savedInstanceState);        
}
	
public void onConfigurationChanged (Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
}

@Override
protected void onResume() {
	super.onResume();
	
	mBase.onResume();
}


@Override
public boolean onCreateOptionsMenu( Menu menu ) {
	return mBase.onCreateOptionsMenu(menu);
}

@Override
public boolean onPrepareOptionsMenu( Menu menu ) {
	return mBase.onPrepareOptionsMenu(menu);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	mBase.onActivityResult(requestCode,resultCode,intent);
	SettingsData settingsData = new SettingsData( getString(R.string.real_app_name) );
	if( !settingsData.googleMaps ) {
		intent = new Intent( getApplicationContext(), MainActivity.class );
		intent.putExtra("WIND_OVERLAY", settingsData.windForecast );
		startActivity( intent );
		this.finish();
	}
	else {
		// Throws ClassCastException if CommonBase's main view is not a GoogleMapsMainView.
		GoogleMapsMainView view = (GoogleMapsMainView)mBase.getMainView();
		view.setGoogleOverlay( settingsData.googleMapsOverlay );
		view.invalidate();
	}
}

@Override
public boolean onOptionsItemSelected (MenuItem item) {
	return mBase.onOptionsItemSelected(item);
}

/**
 * invoked on the activity when it should store it's state for later use, 
 * normally when a different activity comes to the foreground
 * or before the onDestroy event.
 */
@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState( outState );
	
	mBase.onSaveInstanceState( outState );
}


/** Called when the activity is finishing */
@Override
protected void onDestroy() {
	super.onDestroy();
	
	mBase.onDestroy();
}

@Override
protected void onPause() {
	super.onPause();
	
	mBase.onPause(); 
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	return mBase.onKeyDown(keyCode,event);
}

/**
 * MapActivity requires this method; it returns false because no route is shown.
 */
protected boolean isRouteDisplayed() {
	return false;
}

/**
 * Lets CommonBase fall back to the framework's own key handling, which it cannot reach through
 * super itself.
 */
public boolean superOnKeyDown(int keyCode, KeyEvent event) {
	return super.onKeyDown(keyCode, event);
}

public CommonBase getBase() {
	return mBase;
}

/**
 * Tells CommonBase which view class to use for this activity.
 */
public Class getMainViewCls() {
	return GoogleMapsMainView.class;
}

}
