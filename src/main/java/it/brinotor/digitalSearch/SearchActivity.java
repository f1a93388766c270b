/*
 * Hosts the search screens as four tabs: favourites, text search, category and latitude/longitude.
 * Each tab activity receives the caller's scale and map centre (mCenterX, mCenterY), and the
 * lat/long tab also gets centerX and centerY. The selected tab is restored from SettingsData at
 * start and written back whenever the user switches tabs.
 */
package it.brinotor.digitalSearch;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.facebook.android.R;

import it.brinotor.settings.SettingsData;

public class SearchActivity extends TabActivity implements OnTabChangeListener { 
	private FavouriteSearch favouriteSearch;
	public static TabActivity ty;
	/**
	 * Holds searchLastTab, the tab index kept across launches.
	 */
	private SettingsData settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		settings = new SettingsData(getString(R.string.real_app_name));
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		TabHost tabHost = getTabHost();
		
		// The launching intent must carry extras, or reading "scale" throws.
		Bundle extras = getIntent().getExtras();
		String scale = extras.getString("scale");
		int mCenterX = extras.getInt("mCenterX");
		int mCenterY = extras.getInt("mCenterY");
		
		Intent fsIntent = new Intent(this,FavouriteSearch.class);
		
		String fav = getResources().getString(R.string.favorites);
		TabSpec ts = tabHost.newTabSpec(fav);
		ts.setIndicator(fav.subSequence(0,fav.length()),getResources().getDrawable(R.drawable.tabfavorites));
		Bundle qFBundle = new Bundle();
		qFBundle.putString("scale", scale);
		qFBundle.putInt("mCenterX", mCenterX);
		qFBundle.putInt("mCenterY", mCenterY);
		fsIntent.putExtras(qFBundle);
		ts.setContent(fsIntent);
		tabHost.addTab(ts);

		Intent searchIntent = new Intent(this, DigitalSearchActivity.class);
		TabSpec tsS = tabHost.newTabSpec(getResources().getString(R.string.search));
		tsS.setIndicator(getResources().getString(R.string.search).subSequence(0, getResources().getString(R.string.search).length()), getResources().getDrawable(R.drawable.tababc));
		Bundle qsBundle = new Bundle();
		qsBundle.putString("scale", scale);
		qsBundle.putInt("mCenterX", mCenterX);
		qsBundle.putInt("mCenterY", mCenterY);
		searchIntent.putExtras(qsBundle);
		tsS.setContent(searchIntent);
		tabHost.addTab(tsS);
		
		String categ = getResources().getString(R.string.category);
		TabSpec tsSbC = tabHost.newTabSpec(categ);
		tsSbC.setIndicator(categ.subSequence(0,categ.length()),getResources().getDrawable(R.drawable.tabcategory));
		Intent categoryIntent = new Intent(this, CategoryActivity.class);
		Bundle qBundle = new Bundle();
		qBundle.putString("scale", scale);
		qBundle.putInt("mCenterX", mCenterX);
		qBundle.putInt("mCenterY", mCenterY);
		categoryIntent.putExtras(qBundle);               
		tsSbC.setContent(categoryIntent);
		tabHost.addTab(tsSbC);
		
		Intent latLongIntent = new Intent(this, LatLongActivity.class);
		Bundle qiBundle = new Bundle();
		// Only this tab gets centerX/centerY, which are separate from mCenterX/mCenterY; a missing
		// key reads as 0.
		qiBundle.putInt("centerX",extras.getInt("centerX") );
		qiBundle.putInt("centerY",extras.getInt("centerY") );
		qiBundle.putString("scale", scale);
		qiBundle.putInt("mCenterX", mCenterX);
		qiBundle.putInt("mCenterY", mCenterY);
		latLongIntent.putExtras(qiBundle);
		
		String latlong = getResources().getString(R.string.latlong);
		tabHost.addTab(tabHost.newTabSpec(latlong).
	    		  setIndicator(latlong.subSequence(0,latlong.length()),getResources().getDrawable(R.drawable.tablatlong)).
	    		  setContent(latLongIntent));
		
		// Indices follow the order the tabs were added: 0 favourites, 1 search, 2 category, 3
		// lat/long. The tab is restored before the listener is registered, so this first selection
		// does not trigger a save.
		tabHost.setCurrentTab(settings.searchLastTab);
		tabHost.setOnTabChangedListener(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Stores the new tab index and saves the settings at once, so the next launch opens on the
	 * same tab.
	 */
	public void onTabChanged(String tabId) {
		
		TabHost tabHost = getTabHost();
		settings.searchLastTab = tabHost.getCurrentTab();
		settings.doSave();
		
	} 

	
	
}
