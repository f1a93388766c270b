/*
 * Robolectric tests tap the map centre on a charted marina and follow the balloon into the
 * quick-info list. From there they reach the object's details, a phone call, distance pins, Google
 * Maps and a new marker. The static helpers are shared with DetailsTest: map centres the host's
 * map, tapCentre taps and then taps the visible balloon, and click and row pick list entries by
 * name. back delivers a finished child's result code and intent to its parent. Flow follows the
 * common path from map to the marina's details and keeps each intent so results can be passed back
 * in order.
 */
package it.brinotor.quickInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.facebook.android.R;
import com.google.android.maps.MapView;

import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.map.Baloon;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A tap on the chart, the quick-info list, object details, a new marker, the Google map. */
@RunWith(RobolectricTestRunner.class)
public class QuickInfoTest {
	static final double LAT = 46.8105, LON = -90.8150; // Bayfield Harbor Marina in stubs/charts

	@AfterClass
	public static void end() {
		Host.end();
	}

	/** The map centred on the marina. */
	static Activity map() throws Exception {
		Activity a = Host.map();
		int[] p = NavManager.latLongToMm(LAT, LON);
		// Centred through NavManager's map coordinates, with Host.idle before returning so taps
		// see the centred view.
		view(a).setCenter(new Point(p[0], p[1]), true);
		Host.idle();
		return a;
	}

	static NMainView view(Activity map) {
		return ((MainActivityInterface) map).getBase().getMainView();
	}

	static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share one down time and are 50 ms apart, a short tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper for 400 ms lets delayed tap handling run before the caller checks
		// its effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A tap on the map centre shows the balloon; a tap on the balloon asks for the activity returned. */
	static Intent tapCentre(Activity map) {
		NMainView v = view(map);
		tap(v, v.getWidth() / 2, v.getHeight() / 2);
		NOverlayView o = v.getOverlayView();
		Rect r = new Rect();
		// Keeps the hit rectangle of the last visible Baloon child. If none is visible, r stays
		// empty and the assert fails.
		for (int k = 0; k < o.getChildCount(); k++)
			if (o.getChildAt(k) instanceof Baloon && o.getChildAt(k).getVisibility() == View.VISIBLE)
				o.getChildAt(k).getHitRect(r);
		assertFalse("balloon shown", r.isEmpty());
		// A tap on the balloon's centre starts the quick-info screen.
		tap(v, r.centerX(), r.centerY());
		return Host.started(1000);
	}

	/** Clicks a list row as the list does. */
	static void click(ListView l, int position) {
		// The position is passed as the row id too.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
		Host.idle();
	}

	static int row(ListView l, String name) {
		// Skips rows that are not GeoItems and returns the first exact name match. With no match
		// it throws, so a bare call also asserts that the row is present.
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i) instanceof GeoItems && ((GeoItems) l.getItemAtPosition(i)).getName().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	/** The host's part when a child finishes: its result goes back to the activity that started it. */
	static void back(Activity parent, Intent request, Activity child) {
		// The child must have finished. Its result is then delivered with the original request
		// intent, which lets the parent match it.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.idle();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static class Flow {
		Activity map;
		Intent qiIntent, detIntent;
		QuickInfoActivity qi;
		QuickInfoDetails det;

		/** Map, tap, quick-info list, the marina's details. */
		Flow() throws Exception {
			map = map();
			qiIntent = tapCentre(map);
			qi = Host.launch(qiIntent);
			click(qi.getListView(), row(qi.getListView(), "Bayfield Harbor Marina"));
			detIntent = Host.started(1000);
			det = Host.launch(detIntent);
		}

		int footer() {
			// The adapter count includes the footers, so this is the first footer's position.
			// Tests click it for distance and the next position for favourites.
			return det.getListView().getAdapter().getCount() - det.getListView().getFooterViewsCount();
		}
	}

	@Test
	public void tapListsObjectsAndDetailsAddToFavourites() throws Exception {
		Flow f = new Flow();
		ListView l = f.qi.getListView();
		assertTrue(l.getItemAtPosition(row(l, "Bayfield Harbor Marina")) instanceof NavItem);
		row(l, f.qi.getString(R.string.add_fav));
		row(l, f.qi.getString(R.string.dist_from_gps));
		// The details intent carries the marina's address in the first detInfos entry.
		assertTrue(f.detIntent.getStringArrayExtra("detInfos")[0].contains("1 Front Street, Bayfield WI"));
		// favourites: the footer after the distance row
		click(f.det.getListView(), f.footer() + 1);
		back(f.qi, f.detIntent, f.det);
		Cursor c = f.qi.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, new String[] { "_id" },
				"NAME=?", new String[] { "Bayfield Harbor Marina" }, null);
		assertEquals(1, c.getCount());
		c.close();
		// a name with nothing but quotes opens its details too
		assertFalse(Host.launch(new Intent(f.detIntent).putExtra("name", "''")).isFinishing());
	}

	@Test
	public void detailsCallDialsTheFirstNumber() throws Exception {
		Flow f = new Flow();
		// The phone position comes from the wrapped adapter, and the click adds 1, which the test
		// takes as a header row ahead of it.
		QuickInfoDetailAdapter ad = (QuickInfoDetailAdapter) ((android.widget.HeaderViewListAdapter) f.det.getListView().getAdapter()).getWrappedAdapter();
		click(f.det.getListView(), ad.getPhonePosition() + 1);
		Intent call = Host.started(1000);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+1 715 555 0101", call.getDataString());
	}

	@Test
	public void distancePutsPinsFromTheGpsFixToTheObject() throws Exception {
		Flow f = new Flow();
		LocationManager lm = (LocationManager) f.map.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.80);
		fix.setLongitude(-90.80);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadow location manager, and Host.idle lets the map take it
		// before the distance row is clicked.
		shadowOf(lm).simulateLocation(fix);
		Host.idle();

		click(f.det.getListView(), f.footer());
		back(f.qi, f.detIntent, f.det);
		back(f.map, f.qiIntent, f.qi);
		NOverlayView o = view(f.map).getOverlayView();
		assertEquals(View.VISIBLE, o.pin2.getVisibility());
		// pin2 lands on the object within 2 map units, and pin1 exactly on the converted GPS fix.
		assertEquals(NavManager.latLongToMm(LAT, LON)[0], o.pin2.getGeoItem().getX(), 2);
		assertEquals(NavManager.latLongToMm(fix).x, o.pin1.getGeoItem().getX());
	}

	@Test
	public void showOnGoogleMapsNeedsANetworkThenShowsTheObject() throws Exception {
		Flow f = new Flow();
		// The last adapter row is the Google Maps entry.
		int show = f.det.getListView().getAdapter().getCount() - 1;
		ConnectivityManager cm = (ConnectivityManager) f.det.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (android.net.NetworkInfo n : cm.getAllNetworkInfo())
			shadowOf(n).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
		click(f.det.getListView(), show);
		// With every network disconnected, the click only shows the connection alert and starts
		// nothing.
		assertEquals(f.det.getString(R.string.alert_connection_unavailable), alert());

		for (android.net.NetworkInfo n : cm.getAllNetworkInfo())
			shadowOf(n).setConnectionStatus(android.net.NetworkInfo.State.CONNECTED);
		click(f.det.getListView(), show);
		NaviGoogleActivity g = Host.launch(Host.started(1000));
		MapView mv = (MapView) g.findViewById(R.id.maps);
		NaviGoogleItmized items = (NaviGoogleItmized) mv.getOverlays().get(0);
		assertEquals(1, items.size());
		// The overlay's single item sits at the marina in micro-degrees, within 20.
		assertEquals((int) (LAT * 1E6), items.createItem(0).getPoint().getLatitudeE6(), 20);
		assertEquals((int) (LON * 1E6), items.createItem(0).getPoint().getLongitudeE6(), 20);
	}

	@Test
	public void newMarkerAtTheTapReachesTheMapWhateverItsId() throws Exception {
		String name = "Bayfield Harbor Marina"; // as the object under it
		Activity map = map();
		// earlier markers, since deleted, make the new one's id 42, a result code of its own
		for (int i = 0; i < 41; i++) {
			GeoIcon g = new GeoIcon(new Point(0, 0), -1, R.drawable.icon, "old " + i, "");
			// Each marker is stored and then removed, so the ID sequence advances while no rows
			// remain.
			g.commitOnDb(map);
			g.removeFromDb(map);
		}
		Intent qiIntent = tapCentre(map);
		QuickInfoActivity qi = Host.launch(qiIntent);
		click(qi.getListView(), row(qi.getListView(), qi.getString(R.string.add_fav)));
		Intent addIntent = Host.started(1000);
		AddMarkerActivity add = Host.launch(addIntent);
		((android.widget.EditText) add.findViewById(R.id.EditText01)).setText(name);
		add.findViewById(R.id.AddMarker).performClick();
		back(qi, addIntent, add);
		// The new marker's ID reaches the map through the quick-info result as MarkerId.
		assertEquals(42, shadowOf(qi).getResultIntent().getIntExtra("MarkerId", 0));
		back(map, qiIntent, qi);
		NOverlayView o = view(map).getOverlayView();
		boolean shown = false;
		for (int k = 0; k < o.getChildCount(); k++)
			shown |= o.getChildAt(k) instanceof it.brinotor.geoViews.GeoIconView
					&& ((it.brinotor.geoViews.GeoIconView) o.getChildAt(k)).getGeoItem().getName().equals(name);
		assertTrue(shown);
		// the next tap lists the marker and the marina apart
		ListView l = ((QuickInfoActivity) Host.launch(tapCentre(map))).getListView();
		assertTrue(l.getItemAtPosition(row(l, name)) instanceof GeoIcon);
		boolean marina = false;
		for (int i = 0; i < l.getCount(); i++)
			marina |= l.getItemAtPosition(i) instanceof NavItem && ((NavItem) l.getItemAtPosition(i)).getName().equals(name);
		assertTrue(marina);
	}
}
