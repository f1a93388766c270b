/*
 * Robolectric tests follow a tap on the map centre through the quick-info list into the details
 * screens for a marker, a route, a track and a photo. They check what each screen shows, then
 * rename, share as KMZ and delete. Fixtures are written the way the app stores them: settings
 * through SettingsData.doSave, rows through commitOnDb, a track file under the app's folder, and
 * JPEGs under the photos path. fromSearch answers the map's search request so the stored item is
 * shown. The QuickInfoTest helpers then carry each started intent, and each finished child's
 * result, back to its parent by hand.
 */
package it.brinotor.quickInfo;

import static it.brinotor.quickInfo.QuickInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.map.NOverlayView;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.photoManagement.PhotoDetailsActivity;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens a tap on an item on the map opens. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	/**
	 * Track points are stamped at T0, T0 plus 20 minutes and T0 plus 60 minutes, which gives the
	 * one-hour duration and the start and end texts asserted below.
	 */
	static final long T0 = 1780308000000L; // 2026-06-01 10:00 GMT

	@AfterClass
	public static void end() {
		Host.end();
	}

	/** The settings as their screen stores them: these distance units, cruising speed 6.0, fuel use 10.0 L/h. */
	static void settings(Activity a, int units) {
		// Integer and decimal parts are separate fields: 6 with 0 reads back as 6.0, and 10 with 0
		// as 10.0.
		SettingsData s = new SettingsData(a.getString(R.string.real_app_name));
		s.distanceUnits = units;
		s.fuelUnits = SettingsData.FUunitLiters;
		s.cruisingSpeed = 6;
		s.cruisingSpeedDecimal = 0;
		s.fuelConsumption = 10;
		s.fuelConsumptionDecimal = 0;
		// Saved before any details screen opens, so those screens read these values.
		s.doSave();
	}

	/** The search screen returns to the map (a route or track picked in its lists: result 5 or 7 with its ID). */
	static void fromSearch(Activity map, int code, int id) {
		// Menu item 20 makes the map start the search screen for a result. The recorded request is
		// then answered with the given code and an ID extra.
		map.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 20, 0);
		Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
		shadowOf(map).receiveResult(search, code, new Intent().putExtra("ID", id));
		// Re-centred on the marina afterwards, so the next centre tap lands where the items are.
		view(map).setCenter(mm(LAT, LON), true);
		Host.idle();
	}

	static Point mm(double lat, double lon) {
		int[] p = NavManager.latLongToMm(lat, lon);
		return new Point(p[0], p[1]);
	}

	/** The item's row in the quick-info list of a tap on the map centre, clicked: the details screen asked for. */
	static Intent open(QuickInfoActivity qi, String name) {
		click(qi.getListView(), row(qi.getListView(), name));
		// The list click starts the details screen. Its intent is returned for the caller to
		// launch and later to pass to back.
		return Host.started(1000);
	}

	static void ok() {
		// Confirms the latest alert with its positive button, as the delete prompts need.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first walk that adds each TextView's text in child order, so a leg row yields its
	 * labels in layout order.
	 */
	static void texts(View v, List<String> out) {
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * True when any GeoIconView child of the overlay carries an item with this exact name.
	 */
	static boolean onMap(Activity map, String name) {
		NOverlayView o = view(map).getOverlayView();
		for (int k = 0; k < o.getChildCount(); k++)
			if (o.getChildAt(k) instanceof GeoIconView && ((GeoIconView) o.getChildAt(k)).getGeoItem().getName().equals(name))
				return true;
		return false;
	}

	/**
	 * Counts stored rows of any type with this exact name, so a renamed or deleted item gives 0.
	 */
	public static int rows(Activity a, String name) {
		android.database.Cursor c = a.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, null, "NAME=?",
				new String[] { name }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void markerRenamedUnlessTheNameIsTakenThenDeleted() throws Exception {
		Activity map = map();
		// Rock only takes the name, so that a later rename to it is refused.
		new GeoIcon(new Point(0, 0), -1, R.drawable.icon, "Rock", "").commitOnDb(map);
		Intent qiIntent = tapCentre(map);
		QuickInfoActivity qi = Host.launch(qiIntent);
		Intent addIntent = open(qi, qi.getString(R.string.add_fav));
		AddMarkerActivity add = Host.launch(addIntent);
		((EditText) add.findViewById(R.id.EditText01)).setText("Reef");
		add.findViewById(R.id.AddMarker).performClick();
		back(qi, addIntent, add);
		back(map, qiIntent, qi);

		qi = Host.launch(qiIntent = tapCentre(map));
		add = Host.launch(addIntent = open(qi, "Reef"));
		((EditText) add.findViewById(R.id.EditText01)).setText("Rock");
		add.findViewById(R.id.AddMarker).performClick();
		// Renaming to Rock clashes with the stored marker: an alert appears and the screen stays
		// open. The retry as Shoal then succeeds and replaces Reef instead of adding a row.
		assertEquals(add.getString(R.string.alert_marker_already_exist), alert());
		((EditText) add.findViewById(R.id.EditText01)).setText("Shoal");
		add.findViewById(R.id.AddMarker).performClick();
		back(qi, addIntent, add);
		assertEquals(0, rows(map, "Reef"));

		add = Host.launch(addIntent = open(qi, "Shoal"));
		add.findViewById(R.id.Delete).performClick();
		ok();
		back(qi, addIntent, add);
		back(map, qiIntent, qi);
		assertEquals(0, rows(map, "Shoal"));
		assertFalse(onMap(map, "Shoal"));
	}

	@Test
	public void routeLegsAndTotalsAtTheCruisingSpeedThenRenamedAndDeleted() throws Exception {
		Activity map = map();
		settings(map, SettingsData.DiUunitNM);
		Route r = new Route(-1);
		// west to east through the marina, then 5.99' of latitude north: 59.9 minutes at 6 kn
		double[][] wp = { { LAT, LON - 0.05 }, { LAT, LON + 0.05 }, { LAT + 5.99 / 60, LON + 0.05 } };
		for (int i = 0; i < wp.length; i++)
			r.addPoint(new WayPoint(mm(wp[i][0], wp[i][1]).x, mm(wp[i][0], wp[i][1]).y, -1, i + 1), map);
		r.temp = false;
		r.setName("Route A");
		// r.dbId is read after this call, so it is filled when the route is stored.
		r.commitOnDb(map);
		// Result code 5 with the route's ID makes the map display that route, so the centre tap
		// lists it.
		fromSearch(map, 5, r.dbId);

		Intent qiIntent = tapCentre(map);
		QuickInfoActivity qi = Host.launch(qiIntent);
		Intent rdIntent = open(qi, "Route A");
		RouteDetailsActivity rd = Host.launch(rdIntent);
		ViewGroup legs = (ViewGroup) rd.findViewById(R.id.routeDetailsLinear);
		List<String> leg2 = new ArrayList<>();
		texts(legs.getChildAt(legs.getChildCount() - 1), leg2);
		// On the last leg, 59.9 minutes shows as 01H 00', and 9.98 L at 10 L/h rounds to 10 L. Its
		// bearing is 0 because it runs due north.
		assertEquals(List.of("WP 02 to WP 03", "5.99 NM", "0\u00b0", "01H 00'", "10 L"), leg2);
		List<String> leg1 = new ArrayList<>();
		texts(legs.getChildAt(legs.getChildCount() - 2), leg1);
		// Leg 1 runs east. The regex strips a point or comma and the digits after it, so 90 is
		// compared whatever the decimal separator.
		assertEquals("90\u00b0", leg1.get(2).replaceAll("[.,]\\d+", ""));
		assertEquals("6.0 kts", text(rd, R.id.routeCruisingSpeedValue));
		assertEquals("10.0 L/h", text(rd, R.id.routeFuelConsumptionValue));
		assertEquals("01H 41'", text(rd, R.id.routeTimeValue));
		// The total fuel is the total time in hours times 10 L/h: about 101 minutes gives 16.83 L.
		assertEquals("16.83 L", text(rd, R.id.routeTotalConsumptionValue));

		((EditText) rd.findViewById(R.id.routeNameET)).setText("Route B");
		rd.findViewById(R.id.routesave).performClick();
		back(qi, rdIntent, rd);
		rd = Host.launch(rdIntent = open(qi, "Route B"));
		rd.findViewById(R.id.routedelete).performClick();
		ok();
		back(qi, rdIntent, rd);
		back(map, qiIntent, qi);
		assertNull(Utils.getRouteFromDBID(r.dbId, map));
		// The ID is wrapped in bars on both sides, so it only matches a whole field of the new
		// tap's OverInfo, not part of a longer ID.
		assertFalse(("|" + tapCentre(map).getStringExtra("OverInfo")).contains("|" + r.dbId + "|")); // gone from the map
	}

	/**
	 * Fixed in map coordinates when the class loads. A and B lie on the marina's latitude either
	 * side of it, and C is 0.1 degree north of B.
	 */
	static final Point A = mm(LAT, LON - 0.05), B = mm(LAT, LON + 0.05), C = mm(LAT + 0.1, LON + 0.05);

	/** A stored track A, B (20 minutes), C (40 minutes) through the marina on the map; its details screen. */
	static class TrackFlow {
		QuickInfoActivity qi;
		Intent tdIntent;
		TrackDetailsActivity td;

		TrackFlow(Activity map) throws Exception {
			File file = new File("/sdcard/Brinotor/" + map.getString(R.string.real_app_name) + "/navtrack-t.dat");
			// The file is written as an S line and then a P line per point, carrying x, y, 0 and a
			// time in milliseconds.
			Files.writeString(file.toPath(), "S\nP " + A.x + " " + A.y + " 0 " + T0 + "\nP " + B.x + " " + B.y + " 0 "
					+ (T0 + 1200000) + "\nP " + C.x + " " + C.y + " 0 " + (T0 + 3600000) + "\n");
			TrackItem t = new TrackItem(file.getPath(), -1);
			t.temp = false;
			t.setName("Track A & B");
			t.commitOnDb(map);
			// Result code 7 with the track's ID makes the map show that track.
			fromSearch(map, 7, t.dbId);
			qi = Host.launch(tapCentre(map));
			td = Host.launch(tdIntent = open(qi, "Track A & B"));
		}
	}

	@Test
	public void trackStatisticsInTheSettingsUnitsThenRenamedAndDeleted() throws Exception {
		Activity map = map();
		settings(map, SettingsData.DiUunitKM);
		TrackFlow f = new TrackFlow(map);
		TrackDetailsActivity td = f.td;
		// Each leg is scaled by the same factor the screen uses for km.
		double leg1 = NavManager.getDistance(A.x, A.y, B.x, B.y) * 1.8522700032; // km
		double leg2 = NavManager.getDistance(B.x, B.y, C.x, C.y) * 1.8522700032;
		assertEquals("01/06/26 10.00", text(td, R.id.trackStartValue));
		assertEquals("01/06/26 11.00", text(td, R.id.trackEndValue));
		assertEquals("1H0''", text(td, R.id.trackTimeValue));
		assertEquals(String.format("%.2f km", leg1 + leg2), text(td, R.id.trackDistValue));
		// The track lasts exactly one hour, so its average speed in km/h equals its total distance
		// in km.
		assertEquals(String.format("%.2f km/h", leg1 + leg2), text(td, R.id.trackAvgSpeesValue));
		// Leg 1 takes 20 minutes, so its speed is leg1 × 3 km/h. Leg 2 takes 40 minutes, giving
		// leg2 × 1.5. The maximum is the faster of the two.
		assertEquals(String.format("%.2f km/h", Math.max(leg1 * 3, leg2 * 1.5)), text(td, R.id.trackMaxSpeedValue));

		((EditText) td.findViewById(R.id.trackNameET)).setText("Track B");
		td.findViewById(R.id.tracksave).performClick();
		back(f.qi, f.tdIntent, td);
		td = Host.launch(f.tdIntent = open(f.qi, "Track B"));
		td.findViewById(R.id.trackdelete).performClick();
		ok();
		back(f.qi, f.tdIntent, td);
		// After the deletion the quick-info screen passes on result code 1000 to the map.
		assertEquals(1000, shadowOf(f.qi).getResultCode());
		assertEquals(0, rows(map, "Track B"));
	}

	@Test
	public void trackGoesAsAKmzWithItsStartAndEndPlacemarks() throws Exception {
		Activity map = map();
		TrackDetailsActivity td = new TrackFlow(map).td;
		td.findViewById(R.id.trackshare).performClick();
		Intent share = Host.started(1000);
		// ActivityId 1 marks a track share, while the photo share below carries 3.
		assertEquals(1, share.getIntExtra("ActivityId", -1));
		String kml = kmz(Host.launch(share), new ArrayList<>());
		assertTrue(kml, kml.contains("<styleUrl>#StartStyle</styleUrl>") && kml.contains("<styleUrl>#EndStyle</styleUrl>"));
		assertTrue(kml, kml.contains("<Style id=\"StartStyle\">") && kml.contains("End Time :01/06/26 11.00"));
		// The ampersand in the track name appears escaped as &amp; in the KML.
		assertTrue(kml, kml.contains("<name>Track A &amp; B</name>"));
	}

	/** A photo "Bay" at the marina as the camera flow stores it (files and row), shown on the map. */
	static GeoPhoto photo(Activity map) throws Exception {
		String base = it.brinotor.ApplicationCommonPaths.photosPath + "/1";
		new File(base).getParentFile().mkdirs();
		Bitmap pic = Bitmap.createBitmap(840, 630, Bitmap.Config.ARGB_8888);
		// Both files get the same 840×630 JPEG, so the photo screen's image is 840 pixels wide
		// whichever file it loads.
		pic.eraseColor(Color.BLUE);
		for (String f : new String[] { base + ".jpg", base + "_small.jpg" })
			try (OutputStream o = new java.io.FileOutputStream(f)) {
				pic.compress(Bitmap.CompressFormat.JPEG, 90, o);
			}
		GeoPhoto ph = new GeoPhoto(mm(LAT, LON).x, mm(LAT, LON).y, -1, R.drawable.camera_black_, "Bay", "2026-06-01", base,
				map.getString(R.string.add_descr_here));
		ph.commitOnDb(map);
		fromSearch(map, Activity.RESULT_CANCELED, 0); // the map shows stored markers again when a screen returns
		return ph;
	}

	/** The KMZ the share screen sends by e-mail: its entries and doc.kml. */
	static String kmz(ShareActivity s, List<String> names) throws Exception {
		((CheckBox) s.findViewById(R.id.CheckBoxEmailEnabled)).setChecked(true);
		// Enabling e-mail and pressing share starts an intent that wraps the mail intent in
		// EXTRA_INTENT.
		s.findViewById(R.id.ButtonShare).performClick();
		Intent mail = Host.started(1000).getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail's EXTRA_STREAM URI path is the KMZ on disk.
		try (ZipFile z = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			for (java.util.zip.ZipEntry e : java.util.Collections.list(z.entries()))
				names.add(e.getName());
			// Every entry name is added to names, and doc.kml is returned decoded as UTF-8.
			return new String(z.getInputStream(z.getEntry("doc.kml")).readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void photoGoesAsAKmzWithItsImageAtItsPlaceUnderTheNameTyped() throws Exception {
		Activity map = map();
		GeoPhoto ph = photo(map);
		Point tap = new Point(); // the tap a few pixels off the photo
		((MainActivityInterface) map).getBase().getMapInfos().xyToMM(new Point(view(map).getWidth() / 2 + 6, view(map).getHeight() / 2 + 4), tap);
		view(map).setCenter(tap, true);
		Host.idle();
		QuickInfoActivity qi = Host.launch(tapCentre(map));
		PhotoActivity pa = Host.launch(open(qi, "Bay"));
		pa.findViewById(R.id.photoDetails).performClick();
		PhotoDetailsActivity pd = Host.launch(Host.started(1000));
		((EditText) pd.findViewById(R.id.phEditText01)).setText("Cornucopia & Sand harbor");
		pd.findViewById(R.id.share).performClick();
		Intent share = Host.started(1000);
		assertEquals(3, share.getIntExtra("ActivityId", -1));
		// The share carries the photo's own coordinates, not those of the offset tap.
		assertEquals(new Point(ph.getX(), ph.getY()), new Point(share.getIntExtra("XCoord", 0), share.getIntExtra("YCoord", 0)));
		List<String> names = new ArrayList<>();
		String kml = kmz(Host.launch(share), names);
		assertTrue(names.toString(), names.contains("1_small.jpg"));
		// The typed name replaces Bay in escaped form, and the KML refers to the thumbnail packed
		// in the archive.
		assertTrue(kml, kml.contains("<name>Cornucopia &amp; Sand harbor</name>") && !kml.contains("Bay") && kml.contains("1_small.jpg"));
	}

	@Test
	public void photoShownWithItsDescriptionEditedAndKeptThenDeleted() throws Exception {
		Activity map = map();
		GeoPhoto ph = photo(map);
		Intent qiIntent = tapCentre(map);
		QuickInfoActivity qi = Host.launch(qiIntent);
		String name = "Bay";
		int id = ph.dbId;
		Intent paIntent = open(qi, name);
		PhotoActivity pa = Host.launch(paIntent);
		// The full image is shown: 840 pixels wide, as photo wrote it.
		assertEquals(840, ((BitmapDrawable) ((ImageView) pa.findViewById(R.id.Photo)).getDrawable()).getBitmap().getWidth());
		pa.findViewById(R.id.photoDetails).performClick();
		Intent pdIntent = Host.started(1000);
		PhotoDetailsActivity pd = Host.launch(pdIntent);
		assertEquals(name, ((EditText) pd.findViewById(R.id.phEditText01)).getText().toString());
		((EditText) pd.findViewById(R.id.phDescr)).setText("Calm water");
		pd.findViewById(R.id.save).performClick();
		back(pa, pdIntent, pd);
		back(qi, paIntent, pa);
		// Reloaded from the database by ID, which shows the description was saved.
		assertEquals("Calm water", ((GeoPhoto) Utils.buildGeoIconFromId(map, id)).getDescr());

		pa = Host.launch(paIntent = open(qi, name));
		pa.findViewById(R.id.photoDetails).performClick();
		pd = Host.launch(pdIntent = Host.started(1000));
		assertEquals("Calm water", ((EditText) pd.findViewById(R.id.phDescr)).getText().toString());
		// with its thumbnail gone the photo screen still opens and stops
		new File(it.brinotor.ApplicationCommonPaths.photosPath + "/1_small.jpg").delete();
		org.robolectric.Robolectric.buildActivity(PhotoActivity.class, paIntent).setup().stop();
		pd.findViewById(R.id.delete).performClick();
		ok();
		back(pa, pdIntent, pd);
		back(qi, paIntent, pa);
		back(map, qiIntent, qi);
		assertEquals(0, rows(map, name));
		// The row is gone, and once the results reach the map its icon is gone too.
		assertFalse(onMap(map, name));
	}
}
