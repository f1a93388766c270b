/*
 * Leaves the downloader for the main map screen. It fills the charts path from mDataPath and loads
 * the Lakes_US_S settings. It then starts GoogleMapsMainActivity when googleMaps is on and
 * googleMapsOverlay is not 2, otherwise MainActivity, and finishes the caller.
 */
package com.talbenor.utils;

import android.app.Activity;
import android.content.Intent;

import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.settings.SettingsData;

import java.io.File;

public class DownloaderHelper {
	public static void startMainActivity(Activity downloader) {
		Intent intent;
		DownloaderMainActivity.fillChartsPath(new File(DownloaderCommonCostants.mDataPath));
		SettingsData settings = new SettingsData("Lakes_US_S");

		intent = new Intent(downloader.getApplicationContext(),
				MainActivity.class);
		if (settings.googleMaps && settings.googleMapsOverlay != 2)
			intent = new Intent(downloader.getApplicationContext(),
					GoogleMapsMainActivity.class);

		downloader.startActivity(intent);
		downloader.finish();

	}
}
