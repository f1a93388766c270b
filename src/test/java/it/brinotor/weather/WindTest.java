package it.brinotor.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.map.NMainView;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The wind forecast over the map, turned on by the wind box of the settings. */
@RunWith(RobolectricTestRunner.class)
public class WindTest {
	Activity map;
	NMainView main;

	@After
	public void end() {
		Host.end();
	}

	/** Where the wind view draws its icons: each translate (x, y) with the rotation that follows it. */
	static List<float[]> icons(View v) {
		List<float[]> moves = new ArrayList<>();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				moves.add(new float[] {dx, dy, 0});
			}

			@Override
			public void rotate(float degrees) {
				moves.get(moves.size() - 1)[2] = degrees;
			}
		});
		return moves;
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A click, then the frames of the map's zoom animation (it zooms again once one has ended) and the pause after. */
	void click(int id) {
		map.findViewById(id).performClick();
		View root = map.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int t = 0; t < 700; t += 16) {
			later(16);
			root.draw(c);
		}
		later(1000);
	}

	String text(int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	/** The map's Settings menu item, the wind box ticked, and the screen's result handed back to the map. */
	void tickWindBox(boolean serverUp) throws Exception {
		map = Host.map();
		if (!serverUp)
			Host.end(); // the server is gone, and nothing was downloaded before
		main = ((MainActivityInterface) map).getBase().getMainView();
		MenuBuilder m = new MenuBuilder(map);
		map.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		map.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(60));
		ShadowActivity.IntentForResult req = shadowOf(map).getNextStartedActivityForResult();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, req.intent).setup().get();
		for (int i = 0; i < s.getListView().getAdapter().getCount(); i++) {
			View c = s.getListView().getAdapter().getView(i, null, s.getListView()).findViewById(R.id.windForecastCheckBox);
			if (c != null)
				c.performClick();
		}
		shadowOf(map).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		Host.idle();
	}

	static TextView shown(View v, String start) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = shown(((ViewGroup) v).getChildAt(i), start);
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void windBoxDownloadsTheForecastDrawsItStepsItAndTellsTheWindOfAnIcon() throws Exception {
		tickWindBox(true);
		assertTrue(Host.waitFor(() -> !text(R.id.weather_datetime).equals(map.getString(R.string.downloading)), 30000));
		List<String> files = new ArrayList<>();
		String get = "GET /cgi-bin/filter_gfs_hd.pl?file=gfs.t00z.mastergrb2f";
		for (String r : Host.server.requests())
			if (r.startsWith(get))
				files.add(r.substring(get.length(), get.length() + 2));
		for (int h = 0; h <= 72; h += 3)
			assertTrue(files.contains(String.format("%02d", h)));

		// icons across the map; a tap on one shows its wind, in the direction it is drawn
		WindViewController winds = main.getWinds();
		List<float[]> drawn = icons(winds);
		assertTrue(drawn.size() > 4);
		float[] icon = null; // one blowing from the second half of a 16th of the compass, nearer the next point
		for (float[] d : drawn) {
			float inSector = (d[2] + 180) % 360 % 22.5f;
			if (icon == null && inSector > 12 && inSector < 22)
				icon = d;
		}
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, icon[0], icon[1], 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, icon[0], icon[1], 0));
		later(400);
		TextView balloon = shown(main, map.getString(R.string.wind) + "\n");
		Matcher wind = Pattern.compile("\\n(\\d+) kts (-?\\d+)\u00b0 ([NSEW]+)$").matcher(balloon.getText());
		assertTrue(wind.find());
		assertEquals((int) icon[2], Integer.parseInt(wind.group(2)));
		assertEquals(WindViewController.NSWE[Math.round((icon[2] + 180) % 360 / 22.5f) % 16], wind.group(3));

		// the bar steps 3 hours on and back, and home to the first hour
		String first = text(R.id.weather_datetime);
		click(R.id.weather_skip_forward);
		String second = text(R.id.weather_datetime);
		click(R.id.weather_skip_forward);
		assertNotEquals(first, second);
		assertNotEquals(second, text(R.id.weather_datetime));
		click(R.id.weather_skip_backward);
		assertEquals(second, text(R.id.weather_datetime));
		click(R.id.weather_home);
		assertEquals(first, text(R.id.weather_datetime));

		// zoomed out past the limit: no icons, and the zoom-in message instead of the bar's buttons
		click(R.id.zoomdown);
		assertEquals(View.VISIBLE, map.findViewById(R.id.weather_zoomin_msg).getVisibility());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.weather_skip_forward).getVisibility());
		assertTrue(icons(winds).isEmpty());
	}

	@Test
	public void closeInArrowsHalfwayBetweenTheSamplesAreDrawnWithinTheViewedArea() throws Exception {
		tickWindBox(true);
		assertTrue(Host.waitFor(() -> !text(R.id.weather_datetime).equals(map.getString(R.string.downloading)), 30000));
		WindViewController winds = main.getWinds();
		int far = icons(winds).size();
		click(R.id.zoomup); // under 512 m per pixel
		List<float[]> drawn = icons(winds);
		assertTrue(drawn.size() > far);
		for (float[] d : drawn) // the view covers at least 320 km around the centre: 160 km is under 400 px here
			assertTrue(Math.abs(d[0] - winds.getWidth() / 2) < 500 && Math.abs(d[1] - winds.getHeight() / 2) < 500);
	}

	@Test
	public void failedDownloadWithNothingCachedShowsTheAlertAndTurnsTheForecastOff() throws Exception {
		tickWindBox(false);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& map.getString(R.string.alert_cant_dwld_conn_not_available).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()), 30000));
		assertFalse(new SettingsData("Lakes_US_S").windForecast);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.forecastInclude).getVisibility());
		assertTrue(icons(main.getWinds()).isEmpty());
	}
}
