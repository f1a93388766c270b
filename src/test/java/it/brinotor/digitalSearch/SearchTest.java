/*
 * Drives the map's search screen under Robolectric. The options menu starts SearchActivity for
 * result, tab clicks switch the embedded list activities, and results travel back to the map,
 * where the tests read the balloon and the map centre. Robolectric does not route results between
 * activities, so back hands the search screen's result to the map, asked launches whatever a tab
 * started for result, and answer passes that screen's result to the tab through the search screen.
 * Each test starts from a new install reached by Host.map, and the chart server lives for the
 * whole class.
 */
package it.brinotor.digitalSearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.WayPoint;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.DetailsTest;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.track.TrackService;
import it.brinotor.map.Baloon;
import it.brinotor.map.MapInfos;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The map's Search menu item and the search screen's tabs, with the results back on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabs.Child.class, ShadowTabs.Tabs.class, ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Sandbox.class })
public class SearchTest {
	// The map activity that Host.map reached; every search screen is started from it, and its
	// results are delivered to it.
	private Activity map;
	// opened is the search screen's start request and asked is the latest request a tab made; back
	// and answer reuse their intents and request codes.
	private IntentForResult opened, asked;

	@Before
	public void start() throws Exception {
		// Host.map empties storage first, so favourites, markers and recent searches do not carry
		// between tests.
		map = Host.map();
	}

	@AfterClass
	public static void end() {
		// Runs once after all tests, because begin reuses a running server.
		Host.end();
	}

	/** The Search menu item, as a menu key selects it, and the search screen started as the host does. */
	private SearchActivity search() throws Exception {
		// Acts as the options-menu item with id 20 chosen by key, which the map answers by
		// starting the search screen.
		map.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 20, 0);
		opened = shadowOf(map).getNextStartedActivityForResult();
		// Request code 2 is the code the map started the search screen with; back replays it with
		// the original intent.
		assertEquals(2, opened.requestCode);
		return Host.launch(opened.intent);
	}

	/** A tap on the tab's indicator; the tab activity the tab host runs. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T tab(SearchActivity s, int i) {
		// Clicking the indicator switches the tab host; idling lets the tab's embedded activity be
		// created before it is read.
		s.getTabHost().getTabWidget().getChildTabViewAt(i).performClick();
		Host.idle();
		return (T) s.getLocalActivityManager().getCurrentActivity();
	}

	/** The search screen's result, given to the map as the host does. */
	private void back(SearchActivity s) {
		assertTrue(s.isFinishing());
		ShadowActivity r = Shadow.extract(s);
		// receiveResult matches the request that opened the search screen and calls the map's
		// onActivityResult with its request code, result code and data.
		shadowOf(map).receiveResult(opened.intent, r.getResultCode(), r.getResultIntent());
		Host.idle();
	}

	/** The screen a tab activity started for result, launched as the host does. */
	private <T extends Activity> T asked() throws Exception {
		// The tab activities are embedded, so a request one of them makes is recorded on the map,
		// where it is read here.
		asked = shadowOf(map).getNextStartedActivityForResult();
		return Host.launch(asked.intent);
	}

	/** The result that screen set, given back through the search screen to the tab that asked for it, as a device does. */
	private void answer(SearchActivity s, Activity done) {
		assertTrue(done.isFinishing());
		// mEmbeddedID is the id the local activity manager gave the current tab;
		// dispatchActivityResult uses it to route the result to that tab instead of to the search
		// screen itself.
		String who = ReflectionHelpers.getField(s.getLocalActivityManager().getCurrentActivity(), "mEmbeddedID");
		ReflectionHelpers.callInstanceMethod(s, "dispatchActivityResult", from(String.class, who), from(int.class, asked.requestCode),
				from(int.class, shadowOf(done).getResultCode()), from(Intent.class, shadowOf(done).getResultIntent()),
				from(ComponentCaller.class, null), from(String.class, "result"));
		Host.idle();
	}

	private static int row(ListView l, String name) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((GeoItems) l.getAdapter().getItem(i)).getName().equals(name))
				return i;
		// Returns -1 when no row has the name; the assertion in click then fails.
		return -1;
	}

	private static void click(ListView l, int pos) {
		assertTrue(pos >= 0);
		// getChildAt takes an index among the shown rows, so the position is shifted by the first
		// visible one: position 4 with row 2 first visible is child 2.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
		Host.idle();
	}

	private static List<String> names(ListView l) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			r.add(((GeoItems) l.getAdapter().getItem(i)).getName());
		return r;
	}

	private static <T extends View> T find(View v, Class<T> c) {
		// Searches depth-first, starting with the view itself, and returns the first match, or
		// null when there is none.
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null)
				return t;
		}
		return null;
	}

	private static String text(View v) {
		StringBuilder s = new StringBuilder();
		collect(v, s);
		return s.toString();
	}

	// Each TextView's text is followed by '|', in depth-first order, so a title above a message
	// reads title|message|.
	private static void collect(View v, StringBuilder s) {
		if (v instanceof TextView)
			s.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), s);
	}

	/** The texts shown with the map's balloon (title|position|), or null while it is hidden. */
	private String balloon() {
		ViewGroup o = ((MainActivityInterface) map).getBase().getMainView().getOverlayView();
		// The Baloon view's visibility decides whether there is a balloon; only the overlay's
		// direct visible TextView children give the texts.
		if (find(o, Baloon.class).getVisibility() != View.VISIBLE)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < o.getChildCount(); i++)
			if (o.getChildAt(i) instanceof TextView && o.getChildAt(i).getVisibility() == View.VISIBLE)
				s.append(((TextView) o.getChildAt(i)).getText()).append('|');
		return s.toString();
	}

	private Point centre() {
		MapInfos e = ((MainActivityInterface) map).getBase().getMapInfos();
		// Midpoint of the map's current bounds in map units, using integer division: west 100 and
		// east 301 give 100 + 201/2 = 200.
		return new Point(e.west + (e.east - e.west) / 2, e.south + (e.north - e.south) / 2);
	}

	// Only dialogs still showing are counted, so a dismissed alert drops out, and a repeated
	// message counts twice.
	private static int shownDialogs(String message) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && text(d.getWindow().getDecorView()).contains(message))
				n++;
		return n;
	}

	private static void type(Activity a, String text) {
		// Fills the first EditText in the window; setText notifies any TextWatcher on the field,
		// and idling lets the list update run.
		find(a.getWindow().getDecorView(), EditText.class).setText(text);
		Host.idle();
	}

	@Test
	public void textSearchPutsTheChosenObjectOnTheMap() throws Exception {
		SearchActivity s = search();
		DigitalSearchActivity d = tab(s, 1);
		type(d, "bay");
		ListView l = d.getListView();
		// The matches for "bay", in the order the list shows them.
		assertEquals(List.of("Bar Harbor, Frenchman Bay", "Bayfield Harbor Marina", "Bayfield Marine Service", "Thunder Bay Yachts"), names(l));
		GeoItems o = (GeoItems) l.getAdapter().getItem(1);
		click(l, 1);
		back(s);
		assertTrue(balloon(), balloon().startsWith("Bayfield Harbor Marina|"));
		// The map centres exactly on the chosen object's coordinates.
		assertEquals(new Point(o.getX(), o.getY()), centre());

		// a marker added through the quick-info list does not store the result; the balloon's details do
		shadowOf(map).callOnActivityResult(1, QuickInfoActivity.ADDMARKERACTION, new Intent().putExtra("MarkerId", 1));
		Host.idle();
		assertEquals(0, DetailsTest.rows(map, "Bayfield Harbor Marina"));
		// MOVETO with AddToFav stores the balloon's object, which leaves one row with that name.
		shadowOf(map).callOnActivityResult(CommonBase.MOVETO, QuickInfoDetails.AddToFav, new Intent());
		Host.idle();
		assertEquals(1, DetailsTest.rows(map, "Bayfield Harbor Marina"));
	}

	/** Recent searches: newest first, at most ten, and listed again whenever the text is emptied. */
	@Test
	public void recentSearchesAreKeptNewestFirstAndListedForAnEmptyText() throws Exception {
		// Eleven names, one more than the recent list keeps.
		String[] picked = { "Bayfield Harbor Marina", "Madeline Island Marina", "Duluth Basin Marina", "Marquette Lower Harbor",
				"Apostle Chandlery", "North Shore Outfitters", "Keweenaw Boat Works", "Superior Boat Sales", "Thunder Bay Yachts",
				"Pier Side Grill", "Lakeview Fish House" };
		for (int i = 0; i < picked.length; i++) {
			SearchActivity s = search();
			DigitalSearchActivity d = tab(s, 1);
			if (i == 1) { // one recent search: a longer list of matches gives way to it when the text is emptied
				assertEquals(List.of(picked[0]), names(d.getListView()));
				type(d, "bay");
				assertEquals(4, d.getListView().getCount());
				type(d, "");
				assertEquals(List.of(picked[0]), names(d.getListView()));
			}
			type(d, picked[i]);
			// Typing the full name narrows the list so the row can be found; each choice is kept
			// as a recent search.
			click(d.getListView(), row(d.getListView(), picked[i]));
			back(s);
		}
		DigitalSearchActivity d = tab(search(), 1);
		List<String> expected = new ArrayList<>();
		// Newest first and only ten: the list runs from picked[10] down to picked[1], so
		// picked[0], the oldest, has fallen off.
		for (int i = picked.length - 1; i > 0; i--)
			expected.add(picked[i]);
		assertEquals(expected, names(d.getListView()));
	}

	/** The button and Enter run the full search (names, categories and details); short and fruitless keys are told. */
	@Test
	public void buttonAndEnterRunTheFullSearch() throws Exception {
		DigitalSearchActivity d = tab(search(), 1);
		type(d, "h");
		// One character is too short, so the button shows the at-least-two-characters alert
		// instead of searching.
		d.search.performClick();
		assertEquals(1, shownDialogs(d.getString(R.string.alert_insert_at_least2char)));
		// The trailing newline acts as Enter and starts the full search, which finds an object
		// whose name lacks the typed words.
		type(d, "harbor drive\n");
		// The wait ends once the button is enabled and rows are listed, which lets a search
		// running off the main thread post its results.
		assertTrue(Host.waitFor(() -> d.search.isEnabled() && d.getListView().getCount() > 0, 10000));
		assertEquals(List.of("Duluth Basin Marina"), names(d.getListView()));
		type(d, "zzzz");
		d.search.performClick();
		assertTrue(Host.waitFor(() -> d.search.isEnabled(), 10000));
		// No match shows the no-results alert once and leaves the list empty.
		assertEquals(1, shownDialogs(d.getString(R.string.alert_no_res_found)));
		assertEquals(0, d.getListView().getCount());
	}

	/** Category search: the known categories in their fixed order, one category nearest the map centre first. */
	@Test
	public void categorySearchListsByDistanceAndPutsTheChosenOneOnTheMap() throws Exception {
		SearchActivity s = search();
		CategoryActivity c = tab(s, 2);
		List<String> cats = new ArrayList<>();
		for (int i = 0; i < c.getListView().getCount(); i++)
			cats.add(((CategoryItems) c.getListView().getAdapter().getItem(i)).getName());
		assertEquals(List.of("Marina", "Sport Shop", "Repair", "Dealer", "Restaurant", "Tide", "Current", "Lake"), cats);
		click(c.getListView(), 0);
		// Choosing a category starts CategorySearchActivity for result; its list holds the four
		// objects of that category.
		CategorySearchActivity cs = asked();
		ListView l = cs.getListView();
		assertEquals(4, l.getCount());
		// The map centre the search screen was opened with is the reference point for the distance
		// order.
		int cx = opened.intent.getIntExtra("mCenterX", 0), cy = opened.intent.getIntExtra("mCenterY", 0);
		// Starting at -1 lets the first distance pass; each later distance must be at least the
		// one before it.
		float last = -1;
		for (int i = 0; i < l.getCount(); i++) {
			GeoItems o = (GeoItems) l.getAdapter().getItem(i);
			float dist = NavManager.getDistance(o.getX(), o.getY(), cx, cy);
			assertTrue(names(l).toString(), dist >= last);
			last = dist;
		}
		// Row 3 is the farthest of the four.
		GeoItems far = (GeoItems) l.getAdapter().getItem(3);
		click(l, 3);
		// The category screen's result goes to the category tab, which finishes the search screen
		// with it so that back can deliver it.
		answer(s, cs);
		back(s);
		assertTrue(balloon(), balloon().startsWith(far.getName() + "|"));
		assertEquals(new Point(far.getX(), far.getY()), centre());
	}

	/** Lat/long: the pickers, typed into (numbers or labels), and Done put the map centre there with a balloon. */
	@Test
	public void latLongPickersCentreTheMapThere() throws Exception {
		SearchActivity s = search();
		LatLongActivity ll = tab(s, 3);
		int[] ids = { R.id.LatN01, R.id.LatN02, R.id.LatN03, R.id.LatN04, R.id.LatN05, R.id.LatN06,
				R.id.LonN01, R.id.LonN02, R.id.LonN03, R.id.LonN04, R.id.LonN05, R.id.LonN06 };
		// Each coordinate takes degrees, whole minutes, three decimal digits of minutes and a
		// hemisphere. The stray °, . and ' show that the pickers accept them, so latitude reads
		// 46°50.123' N and longitude 91°10.456' W.
		String[] typed = { "46", "50", "1", "2", "3", "N", "91°", "10.", "4", "5", "6'", "W" };
		for (int i = 0; i < ids.length; i++)
			find(ll.findViewById(ids[i]), EditText.class).setText(typed[i]);
		ll.findViewById(R.id.latlongDoneButton).performClick();
		back(s);
		Location c = NavManager.mMtoLatLong(centre());
		// 46 + 50.123/60 is about 46.83538 degrees, and west gives a negative longitude of about
		// -91.17427.
		assertEquals(46 + 50.123 / 60, c.getLatitude(), 1e-4);
		assertEquals(-(91 + 10.456 / 60), c.getLongitude(), 1e-4);
		assertNotNull(balloon());
	}

	/** The pickers start at the map centre (west of Greenwich, north): Done alone leaves the map there. */
	@Test
	public void latLongPickersStartAtTheMapCentre() throws Exception {
		SearchActivity s = search();
		// The centre the search screen was given, converted to degrees for comparison.
		Location was = NavManager.mMtoLatLong(new Point(opened.intent.getIntExtra("mCenterX", 0), opened.intent.getIntExtra("mCenterY", 0)));
		LatLongActivity ll = tab(s, 3);
		ll.findViewById(R.id.latlongDoneButton).performClick();
		back(s);
		Location now = NavManager.mMtoLatLong(centre());
		// The tolerance of 1.5/60000 degrees is 1.5 thousandths of a minute, which allows for the
		// pickers keeping minutes to three decimals.
		assertEquals(was.getLatitude(), now.getLatitude(), 1.5 / 60000);
		assertEquals(was.getLongitude(), now.getLongitude(), 1.5 / 60000);
	}

	/** A search row's arrow opens the object's details; added to the favourites there, it is listed and goes to the map. */
	@Test
	public void favouriteFromTheDetailsIsListedAndPutOnTheMap() throws Exception {
		SearchActivity s = search();
		DigitalSearchActivity d = tab(s, 1);
		type(d, "pier");
		ListView l = d.getListView();
		GeoItems o = (GeoItems) l.getAdapter().getItem(0);
		// A fresh row view from the adapter; its ImageButton is the details arrow, which starts
		// QuickInfoDetails for result.
		find(l.getAdapter().getView(0, null, l), ImageButton.class).performClick();
		QuickInfoDetails q = asked();
		assertEquals(QuickInfoDetails.class.getName(), asked.intent.getComponent().getClassName());
		// The second-to-last details row is the one that adds the object to the favourites.
		click(q.getListView(), q.getListView().getCount() - 2);
		answer(s, q);
		FavouriteSearch f = tab(s, 0);
		// Row 4 is the first favourite, because rows 0 to 3 open the tracks, routes, photos and
		// markers lists.
		assertEquals("Pier Side Grill", names(f.getListView()).get(4));
		click(f.getListView(), 4);
		back(s);
		assertTrue(balloon(), balloon().startsWith("Pier Side Grill|"));
		assertEquals(new Point(o.getX(), o.getY()), centre());
		// opened with no extras, the list's arrow still opens the details
		f = Host.launch(new Intent(map, FavouriteSearch.class));
		// The arrow on row 4 of a list launched straight from the map with no extras.
		find(f.getListView().getAdapter().getView(4, null, f.getListView()), ImageButton.class).performClick();
		assertEquals(QuickInfoDetails.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	/** Ticked favourites are deleted from the list and from storage; the others stay. */
	@Test
	public void tickedFavouritesAreDeleted() throws Exception {
		// Two favourites are written to storage before the search screen opens, so both are
		// listed.
		new NavItem(1000, 2000, -1, "Fav A", "Marina", 257, "mar1/marina", R.drawable.marina).commitOnDb(map);
		new NavItem(3000, 4000, -1, "Fav B", "Marina", 257, "mar2/marina", R.drawable.marina).commitOnDb(map);
		FavouriteSearch f = tab(search(), 0);
		ListView l = f.getListView();
		// Ticking a row's checkbox shows the delete bar delLL.
		find(l.getAdapter().getView(row(l, "Fav A"), null, l), CheckBox.class).performClick();
		assertEquals(View.VISIBLE, f.delLL.getVisibility());
		// The first Button in the bar deletes the ticked rows.
		find(f.delLL, Button.class).performClick();
		assertEquals(-1, row(l, "Fav A"));
		f = tab(search(), 0);
		// A newly opened list, read from storage, keeps only Fav B after the four fixed rows.
		assertEquals(List.of("Fav B"), names(f.getListView()).subList(4, names(f.getListView()).size()));
	}

	/** The markers, photos, routes and tracks lists: a row puts its item on the map. */
	@Test
	public void storedListsPutTheirItemsOnTheMap() throws Exception {
		GeoIcon m = new GeoIcon(-10010000, 6010000, -1, R.drawable.pin_new2, "Mark A", "2026-01-01");
		m.commitOnDb(map);
		new File("/sdcard/Brinotor/BrinotorPhotos/1.jpg").createNewFile(); // the map drops photos whose file is gone
		new GeoPhoto(-10020000, 6020000, -1, R.drawable.camera_black_, "Photo A", "2026-01-01", "/sdcard/Brinotor/BrinotorPhotos/1", "d").commitOnDb(map);
		Route r = new Route(-1);
		r.addPoint(new WayPoint(-10030000, 6030000, -1, 1), map);
		r.addPoint(new WayPoint(-10031000, 6031000, -1, 2), map);
		r.temp = false;
		r.setName("Route A");
		r.commitOnDb(map);
		File file = new File("/sdcard/Brinotor/Lakes_US_S/navtrack-test.dat");
		// The points' x and y values are the coordinates checked below, and the map ends centred
		// on the second one.
		Files.writeString(file.toPath(), "S\nP -10040000 6040000 0 0\nP -10041000 6041000 0 1000\n");
		TrackItem t = new TrackItem(file.getPath(), -1);
		t.temp = false;
		t.setName("Track A");
		t.commitOnDb(map);

		SearchActivity s = search();
		// Row 3 of the favourites tab opens the markers list for result.
		click(((FavouriteSearch) tab(s, 0)).getListView(), 3);
		MarkersSearch ms = asked();
		click(ms.getListView(), 0);
		answer(s, ms);
		back(s);
		assertTrue(balloon(), balloon().startsWith("Mark A|"));
		// The overlay's itemId is the marker's database id, which ties the balloon to that record.
		assertEquals(m.dbId, ((MainActivityInterface) map).getBase().getMainView().getOverlayView().itemId);

		s = search();
		click(((FavouriteSearch) tab(s, 0)).getListView(), 2);
		PhotosSearch ps = asked();
		click(ps.getListView(), 0);
		answer(s, ps);
		back(s);
		assertTrue(balloon(), balloon().startsWith("Photo A|"));
		// A photo centres the map on its own position.
		assertEquals(new Point(-10020000, 6020000), centre());

		s = search();
		click(((FavouriteSearch) tab(s, 0)).getListView(), 1);
		RoutesSearch rs = asked();
		click(rs.getListView(), 0);
		answer(s, rs);
		back(s);
		// A route centres on its second, last way point.
		assertEquals(new Point(-10031000, 6031000), centre());

		s = search();
		click(((FavouriteSearch) tab(s, 0)).getListView(), 0);
		TracksSearch ts = asked();
		click(ts.getListView(), 0);
		answer(s, ts);
		back(s);
		// Choosing a track makes it TrackService's current track, and the map centres on its last
		// point.
		assertEquals(t.dbId, TrackService.getTrackItem().dbId);
		assertEquals(new Point(-10041000, 6041000), centre());
	}

	/** Empty markers, photos, routes and tracks lists say so once, and OK closes them. */
	@Test
	public void emptyStoredListsSaySoOnceAndClose() throws Exception {
		// Positions 0 to 3 are the tracks, routes, photos and markers lists, all empty in a new
		// install.
		for (int pos = 0; pos < 4; pos++) {
			SearchActivity s = search();
			click(((FavouriteSearch) tab(s, 0)).getListView(), pos);
			Activity list = asked();
			String none = list.getString(R.string.alert_no_res_found);
			// Expects exactly one no-results alert, and names the list's class if the check fails.
			assertEquals(list.getClass().getSimpleName(), 1, shownDialogs(none));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle();
			assertTrue(list.isFinishing());
			// OK both closes the alert and finishes the list.
			assertEquals(0, shownDialogs(none));
		}
	}

	/** The arrow of a tide or current station row opens its tide or current screen. */
	@Test
	public void stationArrowsOpenTheTideAndCurrentScreens() throws Exception {
		// Each case holds the search text, the screen the arrow must start, the extra's key and
		// the station id it carries.
		String[][] cases = { { "frenchman", "it.brinotor.tideAndCurrent.TideActivity", "TideURL", "TIDE-001" },
				{ "western", "it.brinotor.tideAndCurrent.CurrentActivity", "CurrentURL", "CURR-001" } };
		for (String[] c : cases) {
			DigitalSearchActivity d = tab(search(), 1);
			type(d, c[0]);
			ListView l = d.getListView();
			find(l.getAdapter().getView(0, null, l), ImageButton.class).performClick();
			Intent i = shadowOf(map).getNextStartedActivity();
			assertEquals(c[1], i.getComponent().getClassName());
			assertEquals(c[3], i.getStringExtra(c[2]));
			// Launched with that intent, the screen does not finish on the extras it was given.
			assertFalse(Host.launch(i).isFinishing());
		}
	}
}
