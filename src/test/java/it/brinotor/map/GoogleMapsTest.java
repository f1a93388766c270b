/*
 * Checks the switch from the chart screen to the Google Maps screen. It starts the map through
 * MapTest.start, keeps its scale text and opens settings with menu item 60. It saves the Google
 * Maps choice itself through SettingsData, as the settings screen would, then hands the map the
 * result, which makes it finish and start GoogleMapsMainActivity. On the new screen the Google
 * MapView must be child 0 under the chart at child 1. It must be centred on the chart's centre
 * within 1e-3 degrees and show the same scale text, and the see-through chart must keep non-empty
 * bounds.
 */
package it.brinotor.map;

import static it.brinotor.map.MapTest.centreX;
import static it.brinotor.map.MapTest.centreY;
import static it.brinotor.map.MapTest.main;
import static it.brinotor.map.MapTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;

import com.facebook.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.Host;
import it.brinotor.NavManager;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The map screen in Google Maps mode. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapsTest {
	@AfterClass
	public static void end() {
		Host.end();
	}

	@Test
	public void googleMapsSettingSwitchesToTheGoogleMapUnderTheChart() throws Exception {
		Activity a = MapTest.start();
		String scale = main(a).scaleS;
		menu(a, 60);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// the settings screen saves the Google Maps choice and returns
		SettingsData s = new SettingsData(a.getString(R.string.real_app_name));
		// Saved before the result is delivered, so the activity started from that result reads the
		// new choice.
		s.googleMaps = true;
		s.googleMapsOverlay = 1;
		s.doSave();
		// Result code 9, with the settings intent passed back as its data; the map answers it by
		// finishing, as asserted next.
		shadowOf(a).receiveResult(settings, 9, settings);
		assertTrue(a.isFinishing());

		Activity g = Host.launch(shadowOf(a).getNextStartedActivity());
		assertTrue(g instanceof GoogleMapsMainActivity);
		Host.frames(g, 100);
		GoogleMapsMainView v = (GoogleMapsMainView) main(g);
		assertTrue(v.getChildAt(0) instanceof MapView);
		assertTrue(v.getChildAt(1) instanceof NMapView);
		// the Google map is centred where the chart is, and the scale is measured at the centre
		Location c = NavManager.mMtoLatLong(new Point(centreX(v.extents), centreY(v.extents)));
		// The MapView's private centre, read by reflection since the test has no other handle on
		// it.
		GeoPoint gc = ReflectionHelpers.getField(v.getChildAt(0), "center");
		// GeoPoint holds microdegrees, so dividing by 1e6 gives degrees: 45123456 becomes
		// 45.123456, compared within a thousandth of a degree.
		assertEquals(c.getLatitude(), gc.getLatitudeE6() / 1e6, 1e-3);
		assertEquals(c.getLongitude(), gc.getLongitudeE6() / 1e6, 1e-3);
		assertEquals(scale, v.scaleS);
		// the chart drawn again see-through keeps its place over the Google map
		v.setMapTransparent(true);
		// Empty bounds would mean the chart's drawable has no place over the Google map after the
		// switch.
		assertFalse(((android.graphics.drawable.Drawable) ReflectionHelpers.getField(v.getChildAt(1), "bitmapDrawable")).getBounds().isEmpty());
	}
}
