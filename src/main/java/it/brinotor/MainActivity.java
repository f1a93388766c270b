/*
 * Runs the map screen on a plain Activity and forwards most lifecycle, menu and key callbacks to a
 * CommonBase built with this activity. After each activity result it rereads SettingsData. If
 * Google Maps has been turned on, it starts GoogleMapsMainActivity with the wind forecast flag as
 * the WIND_OVERLAY extra and finishes. NMainView is the view class it supplies.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.android.R;

import it.brinotor.map.NMainView;
import it.brinotor.settings.SettingsData;

public class MainActivity extends Activity implements MainActivityInterface {

	private CommonBase mBase = new CommonBase(this);
	
/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBase.onCreate(savedInstanceState);        
}
	
public void onConfigurationChanged (Configuration newConfig) {
	
	// Overwrites the reported orientation with portrait before passing the configuration on, so
	// the framework handler always sees portrait.
	newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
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
	// Only a switch to Google Maps causes a restart; otherwise the current view is left as it is.
	if( settingsData.googleMaps ) {
		intent = new Intent( getApplicationContext(), GoogleMapsMainActivity.class );
		intent.putExtra("WIND_OVERLAY", settingsData.windForecast );
		startActivity( intent );
		this.finish();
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
 * Lets CommonBase fall back to Activity's default key handling.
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
	return NMainView.class;
}

}
