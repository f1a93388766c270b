package it.brinotor.quickInfo.ugc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.stubserver.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** User objects (UGC): the tile refresh, add, edit, delete, undelete and move, each synced with the UGC server. */
@RunWith(RobolectricTestRunner.class)
public class UgcTest {
	private Activity map;

	@AfterClass
	public static void end() {
		Host.end();
	}

	static Instrumentation instrumentation(Activity a) {
		return ReflectionHelpers.getField(a, "mInstrumentation");
	}

	/** Leaves the map as a user does, which stops its refresh timer. */
	@After
	public void leave() {
		if (map != null)
			instrumentation(map).callActivityOnPause(map);
		Host.waitFor(() -> false, 2000); // a tile still on its way lands while this map's engine is set
	}

	/** The map of a phone with a device id, in a fresh process state, zoomed in to where UGC tiles refresh. */
	Activity map() throws Exception {
		ReflectionHelpers.setStaticField(NLocationManager.class, "instance", null);
		ReflectionHelpers.setStaticField(NavManager.class, "instance", null);
		ReflectionHelpers.setStaticField(NavManager.class, "n_width", 0);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("356938035643809");
		map = Host.map();
		while (shadowOf(map).getNextStartedActivityForResult() != null)
			;
		while (extents().metersPerPixel > 13) {
			map.findViewById(R.id.zoomup).performClick();
			Host.frames(map, 600);
		}
		return map;
	}

	MapInfos extents() {
		return ((MainActivityInterface) map).getBase().getMapInfos();
	}

	NMainView view() {
		return ((MainActivityInterface) map).getBase().getMainView();
	}

	/** A point of the map in map units, from screen pixels. */
	Point at(int x, int y) {
		Point p = new Point();
		extents().xyToMM(new Point(x, y), p);
		return p;
	}

	void touch(int action, int x, int y) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		long t = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		Host.frames(map, 600);
	}

	/** A tap on the map at mm, then on its balloon: the quick info it starts, launched. */
	QuickInfoActivity tap(Point mm) throws Exception {
		Point p = new Point();
		extents().MMToXy(mm, p);
		View balloon = ReflectionHelpers.getField(view().getOverlayView(), "baloon");
		if (balloon.getVisibility() == View.VISIBLE)
			tap(p.x, p.y); // hides the balloon of an earlier tap
		tap(p.x, p.y);
		tap((balloon.getLeft() + balloon.getRight()) / 2, (balloon.getTop() + balloon.getBottom()) / 2);
		return open(map);
	}

	/** The screen an activity started for a result, launched over it (which pauses it); the request is kept for back(). */
	static <T extends Activity> T open(Activity parent) throws Exception {
		IntentForResult r = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull("nothing started by " + parent, r);
		instrumentation(parent).callActivityOnPause(parent);
		T child = Host.launch(r.intent);
		requests.add(new Object[] {parent, r, child});
		return child;
	}

	static final List<Object[]> requests = new ArrayList<>();

	/** A finished child's result to the activity that started it, which then resumes, as the host does. */
	static void back(Activity child) {
		assertTrue(child + " did not finish", child.isFinishing());
		for (Object[] r : requests)
			if (r[2] == child) {
				shadowOf((Activity) r[0]).receiveResult(((IntentForResult) r[1]).intent, shadowOf(child).getResultCode(),
						shadowOf(child).getResultIntent());
				instrumentation(child).callActivityOnResume((Activity) r[0]);
			}
		Host.idle();
	}

	static void click(ListView l, int position) {
		l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getItemIdAtPosition(position));
		Host.idle();
	}

	/** The EditText (or other input) of a form with that tag. */
	static <T extends View> T field(View v, String tag, Class<T> c) {
		if (c.isInstance(v) && tag.equals(v.getTag()))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = field(((ViewGroup) v).getChildAt(i), tag, c);
				if (f != null)
					return f;
			}
		return null;
	}

	static void fill(Activity form, String... tagValue) {
		for (int i = 0; i < tagValue.length; i += 2)
			field(form.getWindow().getDecorView(), tagValue[i], EditText.class).setText(tagValue[i + 1]);
	}

	/** Adds an object at mm from the quick info's footer: category, kind, the form's fields, Add. */
	void add(Point mm, int category, int kind, String... tagValue) throws Exception {
		QuickInfoActivity q = tap(mm);
		ListView l = q.getListView();
		click(l, l.getCount() - 1);
		UgcPreferences p = open(q);
		p.findViewById(category).performClick();
		UgcSecondLevel s = open(p);
		s.findViewById(kind).performClick();
		UgcFinalLayout f = open(s);
		fill(f, tagValue);
		f.findViewById(R.id.addButton).performClick();
		back(f);
		back(s);
		back(p);
		back(q);
	}

	/** Names of the chart and user objects the quick info at mm lists. */
	List<String> names(Point mm) throws Exception {
		ListView l = tap(mm).getListView();
		List<String> n = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i) instanceof NavItem)
				n.add(((NavItem) l.getItemAtPosition(i)).getName());
		return n;
	}

	/** The details of the object named so in the quick info at mm. */
	QuickInfoDetails details(Point mm, String name) throws Exception {
		ListView l = tap(mm).getListView();
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i) instanceof NavItem && ((NavItem) l.getItemAtPosition(i)).getName().equals(name)) {
				click(l, i);
				return open((Activity) l.getContext());
			}
		throw new AssertionError(name + " not in the quick info");
	}

	/** The UGC footer button with that tag (Edit, Delete, Move) of a details screen. */
	static View button(QuickInfoDetails d, String tag) {
		ListView l = d.getListView();
		return l.getAdapter().getView(l.getCount() - 1, null, l).findViewWithTag(tag);
	}

	/** Closes the details and the quick info behind it with the details' result, back to the map. */
	static void close(QuickInfoDetails d) {
		Activity q = (Activity) requests.stream().filter(r -> r[2] == d).findFirst().get()[0];
		back(d);
		back(q);
	}

	/** The server's tile holding mm, as a client would fetch it next. */
	static String tile(Point mm) {
		int[] t = StubServer.tileOf(mm.x, mm.y, 11);
		try {
			return new String(new URL(Host.server.url() + "/ugc/11/" + t[0] + "/" + t[1] + "/").openStream().readAllBytes(),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The object element of the server's tile that holds text, or "". */
	static String object(Point mm, String text) {
		for (String o : tile(mm).split("<object"))
			if (o.contains(text))
				return o.substring(0, o.indexOf("</object>") < 0 ? o.length() : o.indexOf("</object>"));
		return "";
	}

	static void waitServer(Point mm, String text, String part) {
		assertTrue(object(mm, text), Host.waitFor(() -> object(mm, text).contains(part), 10000));
	}

	@Test
	public void tokenThenTilesOfTheAreaRefreshAtCloseZoomAndShowTheirObjects() throws Exception {
		// another user's object, already on the server
		map();
		Point spot = at(120, 300);
		Point odd = at(140, 300);
		HttpURLConnection c = (HttpURLConnection) new URL(Host.server.url() + "/ugc?token=other").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("<ugc><change action=\"update\" url=\"other-1\" x=\"" + spot.x + "\" y=\"" + spot.y
					+ "\" cat=\"214\" kind=\"23\"><field name=\"1\">Harbor Fish Shack</field></change>"
					+ "<change action=\"update\" url=\"other-2\" x=\"" + odd.x + "\" y=\"" + odd.y
					+ "\" cat=\"999\" kind=\"1\"><field name=\"1\">Newer Kind Buoy</field></change></ugc>")
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		assertTrue(Host.server.requests().stream().anyMatch(r -> r.startsWith("POST /devices/00000356938035643809/register")));
		// with no touch of the map, the 30 s timer fetches the tiles of the zoomed-in area, and the map then has the object;
		// a token lost before then is asked for again first
		int[] t = StubServer.tileOf(spot.x, spot.y, 11);
		String get = "GET /ugc/11/" + t[0] + "/" + t[1] + "/?token=" + ReflectionHelpers.getStaticField(UgcNetManager.class, "mToken");
		ReflectionHelpers.setStaticField(UgcNetManager.class, "mToken", null);
		int from = Host.server.requests().size();
		assertTrue(Host.waitFor(() -> Host.server.requests().subList(from, Host.server.requests().size()).contains(get), 35000));
		Host.waitFor(() -> false, 500);
		assertTrue(names(spot).contains("Harbor Fish Shack"));
		// an object of a category this version has no form for closes its edit screen
		QuickInfoDetails d = details(odd, "Newer Kind Buoy");
		button(d, "Edit").performClick();
		assertTrue(open(d).isFinishing());
	}

	@Test
	public void objectAddedFromQuickInfoIsShownAndUploaded() throws Exception {
		map();
		Point spot = at(200, 150);
		int[] xy = new int[2];
		view().getLocationInWindow(xy);
		int before = Host.frames(map, 50).getPixel(200 + xy[0], 150 + xy[1]);
		add(spot, R.id.ugc_preferencesShopsAndRepairs, R.id.ugc_shopsAndRepairsResturant, "1", "Gull Rock Cafe", "3", "+1 715 555 0199");
		assertNotEquals(before, Host.frames(map, 50).getPixel(200 + xy[0], 150 + xy[1]));
		assertTrue(names(spot).contains("Gull Rock Cafe"));
		waitServer(spot, "Gull Rock Cafe", "cat=\"214\" kind=\"23\"");
		assertTrue(object(spot, "Gull Rock Cafe").contains("<field name=\"3\">+1 715 555 0199</field>"));
	}

	@Test
	public void objectEditedDeletedAndUndeletedFromDetails() throws Exception {
		map();
		Point spot = at(100, 120);
		add(spot, R.id.ugc_preferencesPortAndMarinas, R.id.ugc_portsAndMarinasMarina, "1", "Sand Bay Docks");

		QuickInfoDetails d = details(spot, "Sand Bay Docks");
		button(d, "Edit").performClick();
		UgcFinalLayout f = open(d);
		assertEquals("Sand Bay Docks", field(f.getWindow().getDecorView(), "1", EditText.class).getText().toString());
		fill(f, "1", "Sand Bay Public Docks");
		f.findViewById(R.id.addButton).performClick();
		back(f);
		close(d);
		assertTrue(names(spot).contains("Sand Bay Public Docks"));
		waitServer(spot, "Sand Bay Public Docks", "deleted=\"0\"");

		d = details(spot, "Sand Bay Public Docks");
		button(d, "Delete").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		close(d);
		waitServer(spot, "Sand Bay Public Docks", "deleted=\"1\"");

		// a deleted object offers only undelete
		d = details(spot, "Sand Bay Public Docks");
		assertEquals(View.GONE, button(d, "Edit").getVisibility());
		assertEquals(View.GONE, button(d, "Move").getVisibility());
		button(d, "Delete").performClick();
		close(d);
		waitServer(spot, "Sand Bay Public Docks", "deleted=\"0\"");
	}

	@Test
	public void objectMovedWithTheCrosshairApplyGpsAndCancel() throws Exception {
		map();
		Point spot = at(160, 200);
		add(spot, R.id.ugc_preferencesTextNote, R.id.ugc_genericInfoTextNote, "1", "Shoal Marker Note");
		View moveBar = map.findViewById(R.id.moveLayout);
		View sight = ReflectionHelpers.getField(view().getOverlayView(), "mirino");

		// Move, GPS (the last fix), Cancel: the object stays
		Location fix = NavManager.mMtoLatLong(at(60, 380));
		fix.setProvider(LocationManager.GPS_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.idle();
		Point gps = NavManager.latLongToMm(fix);
		QuickInfoDetails d = details(spot, "Shoal Marker Note");
		button(d, "Move").performClick();
		close(d);
		map.findViewById(R.id.gps).performClick();
		map.findViewById(R.id.cancel).performClick();
		assertEquals(View.INVISIBLE, moveBar.getVisibility());
		assertTrue(names(spot).contains("Shoal Marker Note"));

		// Move, a drag of the crosshair, Apply
		d = details(spot, "Shoal Marker Note");
		button(d, "Move").performClick();
		close(d);
		assertEquals(View.VISIBLE, moveBar.getVisibility());
		int x = (sight.getLeft() + sight.getRight()) / 2, y = (sight.getTop() + sight.getBottom()) / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + 30, y + 40);
		touch(MotionEvent.ACTION_UP, x + 60, y + 80);
		Point moved = new Point();
		extents().fxyToMM(x + 60, y + 80, moved);
		map.findViewById(R.id.apply).performClick();
		Host.idle();
		assertEquals(View.INVISIBLE, moveBar.getVisibility());
		waitServer(moved, "Shoal Marker Note", "x=\"" + moved.x + "\" y=\"" + moved.y + "\"");
		assertTrue(names(moved).contains("Shoal Marker Note"));

		// Move, GPS, Apply
		d = details(moved, "Shoal Marker Note");
		button(d, "Move").performClick();
		close(d);
		map.findViewById(R.id.gps).performClick();
		map.findViewById(R.id.apply).performClick();
		Host.idle();
		waitServer(gps, "Shoal Marker Note", "x=\"" + gps.x + "\" y=\"" + gps.y + "\"");
	}

	@Test
	public void soundingFormStartsInTheSettingsUnitAndSendsTheChosenOne() throws Exception {
		map();
		Point spot = at(250, 400);
		QuickInfoActivity q = tap(spot);
		click(q.getListView(), q.getListView().getCount() - 1);
		UgcPreferences p = open(q);
		p.findViewById(R.id.ugc_preferencesTextNote).performClick();
		UgcSecondLevel s = open(p);
		s.findViewById(R.id.ugc_genericInfoSounding).performClick();
		UgcFinalLayout f = open(s);
		RadioGroup unit = f.findViewById(R.id.fishingSpotDepthGroup);
		assertEquals(R.id.fishingSpotMeters, unit.getCheckedRadioButtonId());
		fill(f, "22", "7");
		unit.check(R.id.fishingSpotFathom);
		f.findViewById(R.id.addButton).performClick();
		back(f);
		back(s);
		back(p);
		back(q);
		waitServer(spot, "<field name=\"22\">7</field>", "<field name=\"23\">3</field>");
	}

	@Test
	public void seabedMaterialFormClosesBothFormsAndHasNoEdit() throws Exception {
		map();
		Point spot = at(60, 80);
		QuickInfoActivity q = tap(spot);
		click(q.getListView(), q.getListView().getCount() - 1);
		UgcPreferences p = open(q);
		p.findViewById(R.id.ugc_preferencesTextNote).performClick();
		UgcSecondLevel s = open(p);
		s.findViewById(R.id.ugc_genericInfoCompositionOfSeabed).performClick();
		UgcFinalLayout materials = open(s);
		materials.findViewById(R.id.ugc_seabedSand).performClick();
		UgcFinalLayout f = open(materials);
		f.findViewById(R.id.addButton).performClick();
		back(f);
		back(materials);
		back(s);
		back(p);
		back(q);
		waitServer(spot, "cat=\"126\" kind=\"4\"", "deleted=\"0\"");
		assertEquals(View.GONE, button(details(spot, "Seabed"), "Edit").getVisibility());
	}

	@Test
	public void withUgcOffQuickInfoOffersNoNewObject() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("BRINOTOR_SETTINGS_Lakes_US_S", 0).edit()
				.putBoolean("UGC_ON", false).commit();
		map();
		QuickInfoActivity q = tap(at(160, 235));
		assertEquals(0, ((android.widget.HeaderViewListAdapter) q.getListView().getAdapter()).getFootersCount());
	}
}
