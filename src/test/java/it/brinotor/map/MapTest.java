package it.brinotor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.MainActivity;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The map screen: chart, zoom, scale, pan, taps, saved state; helpers shared by the map tests. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@AfterClass
	public static void end() {
		Host.end();
	}

	/** The map as a new user reaches it, in a fresh process (the GPS wrapper is a process singleton). */
	static Activity start() throws Exception {
		ReflectionHelpers.setStaticField(NLocationManager.class, "instance", null);
		NOverlayView.editingRoute = false;
		Activity a = Host.map();
		while (shadowOf(a.getApplication()).getNextStartedActivity() != null)
			;
		Host.frames(a, 50);
		return a;
	}

	static NMainView main(Activity a) {
		return ((MainActivityInterface) a).getBase().getMainView();
	}

	/** The options menu as a device with a menu key builds it, then a tap on one item. */
	static void menu(Activity a, int itemId) {
		MenuBuilder m = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(itemId));
		Host.frames(a, 600);
	}

	static void touch(Activity a, int action, float x, float y) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		long t = SystemClock.uptimeMillis();
		main(a).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(Activity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		Host.frames(a, 600);
	}

	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	static List<String> items() {
		List<String> l = new ArrayList<>();
		for (CharSequence c : shadowOf(dialog()).getItems())
			l.add(c.toString());
		return l;
	}

	/** Picks the item with that label in the list dialog on screen. */
	static void choose(Activity a, int label) {
		int i = items().indexOf(a.getString(label));
		assertTrue(a.getString(label) + " not in " + items(), i >= 0);
		shadowOf(dialog()).clickOnItem(i);
		Host.frames(a, 600);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Texts of the visible TextViews directly in the overlay (the balloon). */
	static List<String> overlayTexts(Activity a) {
		List<String> l = new ArrayList<>();
		ViewGroup o = main(a).getOverlayView();
		for (int i = 0; i < o.getChildCount(); i++)
			if (o.getChildAt(i) instanceof TextView && o.getChildAt(i).getVisibility() == View.VISIBLE)
				l.add(((TextView) o.getChildAt(i)).getText().toString());
		return l;
	}

	static Point screen(Activity a, Point mm) {
		Point p = new Point();
		main(a).extents.MMToXy(mm, p);
		return p;
	}

	static Point mm(double lat, double lon) {
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return NavManager.latLongToMm(l);
	}

	static int centreX(MapInfos e) {
		return e.west + (e.east - e.west) / 2;
	}

	static int centreY(MapInfos e) {
		return e.south + (e.north - e.south) / 2;
	}

	@Test
	public void chartDrawnAndZoomButtonsChangeScale() throws Exception {
		Activity a = start();
		MapInfos e = main(a).extents;
		Bitmap frame = Host.frames(a, 50);
		// Lake Winnipeg, a chart object, is drawn where the chart has nothing else near it
		Point lake = screen(a, mm(52.1, -97.2));
		assertNotEquals(frame.getPixel(lake.x, lake.y), frame.getPixel(lake.x + 25, lake.y + 25));

		double mpp = e.metersPerPixel;
		String scale = text(a, R.id.scaleText);
		// the figure is seen: its black text is drawn in the view's place on the frame
		View st = a.findViewById(R.id.scaleText);
		int[] at = new int[2];
		st.getLocationInWindow(at);
		int ink = 0;
		for (int x = at[0]; x < at[0] + st.getWidth(); x++)
			for (int y = at[1]; y < at[1] + st.getHeight(); y++)
				ink += frame.getPixel(x, y) == 0xFF000000 ? 1 : 0;
		assertTrue(scale + " drawn in " + st.getWidth() + " px", ink > 0);
		a.findViewById(R.id.zoomup).performClick();
		Host.frames(a, 600);
		assertEquals(mpp / 2, e.metersPerPixel, 1e-6);
		Point lakeIn = screen(a, mm(52.1, -97.2));
		assertNotEquals(lake, lakeIn);
		assertNotEquals(Host.frames(a, 50).getPixel(lakeIn.x, lakeIn.y), frame.getPixel(lakeIn.x, lakeIn.y));
		assertNotEquals(scale, text(a, R.id.scaleText));

		a.findViewById(R.id.zoomdown).performClick();
		Host.frames(a, 600);
		assertEquals(mpp, e.metersPerPixel, 1e-6);
		assertEquals(scale, text(a, R.id.scaleText));
	}

	@Test
	public void tapPanAndDoubleTap() throws Exception {
		Activity a = start();
		MapInfos e = main(a).extents;
		// a tap shows the quick-info balloon with the latitude and longitude of the point
		Point p = new Point();
		e.xyToMM(new Point(100, 200), p);
		tap(a, 100, 200);
		List<String> shown = overlayTexts(a);
		List<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(p));
		assertEquals(Arrays.asList(a.getString(R.string.tap_for_info), ll.get(0) + " " + ll.get(1)), shown);
		tap(a, 20, 440);
		assertTrue(overlayTexts(a).isEmpty());

		// a drag of 100 px to the left moves the map east by 100 px of map
		int west = e.west;
		double mPerScreenPx = e.metersPerPixel * e.mapSize / e.maxSide;
		touch(a, MotionEvent.ACTION_DOWN, 200, 200);
		for (int x = 180; x >= 100; x -= 20)
			touch(a, MotionEvent.ACTION_MOVE, x, 200);
		touch(a, MotionEvent.ACTION_UP, 100, 200);
		Host.frames(a, 600);
		assertEquals(west + 100 * mPerScreenPx, e.west, mPerScreenPx * 2);

		// a double tap zooms in on the tapped point
		double mpp = e.metersPerPixel;
		e.xyToMM(new Point(80, 150), p);
		touch(a, MotionEvent.ACTION_DOWN, 80, 150);
		touch(a, MotionEvent.ACTION_UP, 80, 150);
		touch(a, MotionEvent.ACTION_DOWN, 80, 150);
		touch(a, MotionEvent.ACTION_UP, 80, 150);
		Host.frames(a, 600);
		assertEquals(mpp / 2, e.metersPerPixel, 1e-6);
		assertEquals(p.x, centreX(e), mPerScreenPx * 2);
		assertEquals(p.y, centreY(e), mPerScreenPx * 2);
	}

	@Test
	public void stateSavedOnPauseIsRestoredOnNextStart() throws Exception {
		Activity a = start();
		a.findViewById(R.id.zoomup).performClick();
		Host.frames(a, 600);
		menu(a, 30); // distance pins
		MapInfos e = main(a).extents;
		int west = e.west, north = e.north;
		Point pin2 = main(a).getOverlayView().pin2.item.getPoint();
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnStop(a);
		in.callActivityOnDestroy(a);
		Host.idle();

		Activity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.frames(b, 50);
		assertEquals(west, main(b).extents.west);
		assertEquals(north, main(b).extents.north);
		NOverlayView o = main(b).getOverlayView();
		assertTrue(o.pinsEnabled());
		assertEquals(pin2, o.pin2.item.getPoint());
		assertEquals(View.VISIBLE, b.findViewById(R.id.distance).getVisibility());
	}

	@Test
	public void moveResultShowsSightWithDegreesAndMinutes() throws Exception {
		Activity a = start();
		// result 42, as QuickInfoDetails sends it back to move a user object
		Point p = mm(45.5, -85.25);
		Intent move = new Intent().putExtra("CoordX", p.x).putExtra("CoordY", p.y).putExtra("url", "ugc://1");
		shadowOf(a).callOnActivityResult(1, 42, move);
		Host.frames(a, 600);
		assertEquals(View.VISIBLE, a.findViewById(R.id.moveLayout).getVisibility());
		assertEquals(p.x, centreX(main(a).extents), main(a).extents.metersPerPixel * 2);
		// the sight writes its position in degrees and decimal minutes
		final List<String> drawn = new ArrayList<>();
		Canvas c = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String s, float x, float y, Paint paint) {
				drawn.add(s);
			}
		};
		ReflectionHelpers.<View>getField(main(a).getOverlayView(), "mirino").draw(c);
		assertEquals(Arrays.asList("Lat: 45° 30.00N", "Long: 85° 15.00W"), drawn);
	}
}
