/*
 * Robolectric tests drive the map's options menu to show and hide distance pins and to build,
 * undo, save, edit and delete a route. Expected text is computed with the same conversions the app
 * uses. The at helper turns screen pixels into map coordinates, length sums leg distances into the
 * app's distance text, and stored reads the saved route row from the content provider. Each test
 * starts its own map through MapTest.start, and Host.end runs once after the whole class.
 */
package it.brinotor.map;

import static it.brinotor.map.MapTest.choose;
import static it.brinotor.map.MapTest.items;
import static it.brinotor.map.MapTest.main;
import static it.brinotor.map.MapTest.menu;
import static it.brinotor.map.MapTest.mm;
import static it.brinotor.map.MapTest.tap;
import static it.brinotor.map.MapTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.view.View;

import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.NavManager;
import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;

import java.text.NumberFormat;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Distance pins and routes from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	@AfterClass
	public static void end() {
		// Runs once after every test in the class, so the shared host is torn down a single time
		// rather than per test.
		Host.end();
	}

	static Point at(Activity a, int x, int y) {
		Point p = new Point();
		// The pixel is converted through the main view's current extents, so the result depends on
		// where the map is centred at the moment of the call.
		main(a).extents.fxyToMM(x, y, p);
		return p;
	}

	static String length(Activity a, Point... p) {
		// Adds the straight distance of each consecutive pair of points. With fewer than two
		// points the loop does not run and d stays 0.
		float d = 0;
		for (int i = 1; i < p.length; i++)
			d += NavManager.getDistance(p[i - 1].x, p[i - 1].y, p[i].x, p[i].y);
		// Formats through the same Utils.getDistanceText the route label must match, with settings
		// built from the app name.
		return Utils.getDistanceText(d, new SettingsData(a.getString(R.string.real_app_name)));
	}

	static String stored(Activity a) {
		// Only rows with TYPE=2 are read, which the test treats as the route row.
		Cursor c = a.getContentResolver().query(it.brinotor.common.GeoItems.GeoItem.CONTENT_URI, null, "TYPE=2", null, null);
		// Returns null when no such row exists, which is what the delete step expects.
		return c.moveToFirst() ? c.getString(c.getColumnIndex("EXTENDED_INFOS")) : null;
	}

	@Test
	public void distancePinsShowDistanceAndBearing() throws Exception {
		Activity a = MapTest.start();
		// A GPS fix is fed first so pin1 has a position to sit on.
		GpsTrackTest.fix(a, 47, -90, 0);
		// Menu item 30 toggles the pins: this call shows them, and the second call at the end
		// hides them again.
		menu(a, 30);
		NOverlayView o = main(a).getOverlayView();
		Point p1 = o.pin1.item.getPoint(), p2 = o.pin2.item.getPoint();
		assertEquals(mm(47, -90), p1); // pin1 sits on the GPS fix, pin2 at the centre
		assertEquals(at(a, 160, 235), p2);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		// Expected text is the pin distance scaled by the factor used for km, formatted with at
		// most one decimal in the default locale, then " km".
		assertEquals(nf.format(NavManager.getDistance(p1.x, p1.y, p2.x, p2.y) * 1.8522700032) + " km", text(a, R.id.distance));
		String bearing = text(a, R.id.bearing);
		assertTrue(bearing, bearing.endsWith("°"));
		// The bearing text is parsed back with the same one-decimal format, and the 0.05 tolerance
		// covers that rounding.
		assertEquals(NavManager.getBearing(p1.x, p1.y, p2.x, p2.y), nf.parse(bearing).doubleValue(), 0.05);
		menu(a, 30);
		assertEquals(View.INVISIBLE, o.pin1.getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.distance).getVisibility());
	}

	@Test
	public void routeNewUndoSaveEditDelete() throws Exception {
		Activity a = MapTest.start();
		// Menu item 50 lists route actions that depend on whether a route exists or is being
		// drawn.
		menu(a, 50);
		assertEquals(Arrays.asList("New route", "Cancel"), items());
		choose(a, R.string.new_route);
		// Waypoints are converted before the taps, while the extents match what the taps see.
		Point w1 = at(a, 60, 100), w2 = at(a, 200, 150), w3 = at(a, 120, 300);
		tap(a, 60, 100);
		tap(a, 200, 150);
		assertEquals(length(a, w1, w2), text(a, R.id.routeText));
		tap(a, 120, 300);
		assertEquals(length(a, w1, w2, w3), text(a, R.id.routeText));
		// Undo drops the last waypoint, w3. Host.frames runs 100 frames so the label is redrawn
		// before it is read.
		a.findViewById(R.id.undobutton).performClick();
		Host.frames(a, 100);
		assertEquals(length(a, w1, w2), text(a, R.id.routeText));

		menu(a, 50);
		assertEquals(Arrays.asList("Save route", "Delete route", "Cancel"), items());
		choose(a, R.string.save_route);
		// The saved string is a leading 0 and then x|y for each waypoint in order. w3 is absent
		// because it was undone.
		assertEquals("0|" + w1.x + "|" + w1.y + "|" + w2.x + "|" + w2.y, stored(a));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.undobutton).getVisibility());
		tap(a, 250, 400); // a balloon, not a waypoint
		MapTest.tap(a, 20, 440);

		menu(a, 50);
		assertEquals(Arrays.asList("New route", "Edit route", "Cancel"), items());
		choose(a, R.string.edit_route);
		// Editing appends: the tapped centre point goes after w2, so the stored string ends with
		// w2 and then w.
		Point w = at(a, 160, 235);
		tap(a, 160, 235);
		menu(a, 50);
		choose(a, R.string.save_route);
		assertTrue(stored(a), stored(a).endsWith("|" + w2.x + "|" + w2.y + "|" + w.x + "|" + w.y));

		menu(a, 50);
		choose(a, R.string.edit_route);
		menu(a, 50);
		// Deleting from edit mode removes the row, so stored returns null and the menu offers only
		// New route again.
		choose(a, R.string.del_route);
		assertEquals(null, stored(a));
		menu(a, 50);
		assertEquals(Arrays.asList("New route", "Cancel"), items());
	}
}
