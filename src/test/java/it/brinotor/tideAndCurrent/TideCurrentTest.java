package it.brinotor.tideAndCurrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.GeoItems;
import it.brinotor.map.NMainView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The tide and current screens opened from a station on the map, their 7-day table and favourite. */
@RunWith(RobolectricTestRunner.class)
public class TideCurrentTest {
	static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	Activity map;

	@After
	public void end() {
		Host.end();
	}

	/** What a view draws: its texts, and each translate (x, y) with the rotation that follows it (0 if none). */
	static class Rec extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<float[]> moves = new ArrayList<>();
		final List<Integer> pathColors = new ArrayList<>();

		Rec(View v) {
			super(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
			v.draw(this);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void translate(float dx, float dy) {
			if (dx != 0 || dy != 0) // rotate(degrees, px, py) translates by (px, py) and back
				moves.add(new float[] {dx, dy, 0});
			super.translate(dx, dy);
		}

		@Override
		public void rotate(float degrees) {
			if (!moves.isEmpty())
				moves.get(moves.size() - 1)[2] = degrees;
			super.rotate(degrees);
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			pathColors.add(paint.getColor());
		}
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The user's way to a station: the map centred on it, a tap there, and a tap on the balloon it shows. */
	Activity tapStation(double lat, double lon) throws Exception {
		map = Host.map();
		NMainView v = ((MainActivityInterface) map).getBase().getMainView();
		int[] p = NavManager.latLongToMm(lat, lon);
		v.setCenter(new Point(p[0], p[1]), true);
		later(1000);
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, cx, cy);
		touch(v, MotionEvent.ACTION_UP, cx, cy);
		later(400);
		View b = v.getOverlayView().moreDetailsImgBtn;
		int[] bl = new int[2], vl = new int[2];
		b.getLocationInWindow(bl);
		v.getLocationInWindow(vl);
		cx = bl[0] - vl[0] + b.getWidth() / 2f;
		cy = bl[1] - vl[1] + b.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, cx, cy);
		touch(v, MotionEvent.ACTION_UP, cx, cy);
		later(400);
		return Host.launch(Host.started(1000));
	}

	static <T extends View> T child(Activity a, int area) {
		@SuppressWarnings("unchecked")
		T v = (T) ((ViewGroup) a.findViewById(area)).getChildAt(0);
		return v;
	}

	static String details(Activity a) {
		return shadowOf((WebView) ((ViewGroup) a.findViewById(R.id.tideCurrentDetailsMain)).getChildAt(1)).getLastLoadDataWithBaseURL().data;
	}

	/** The time of the sample under the cursor: the predictions are on a 3-minute grid from GMT midnight. */
	static long sample(TCBaseView graph) {
		long base = graph.base_time.getTimeInMillis();
		return base - base % 180000 + (long) graph.getMinute() * 180000L;
	}

	static Calendar gmt(long ms) {
		Calendar c = new GregorianCalendar(GMT);
		c.setTimeInMillis(ms);
		return c;
	}

	@Test
	public void tideStationTapShowsTheWeekCurveGaugeSunAndMoonAndTheTableWithItsFavourite() throws Exception {
		Activity t = tapStation(44.3920, -68.2050);
		NTideView graph = child(t, R.id.tideCurrentGraphArea);
		long now = graph.current_millis;
		assertTrue(t instanceof TideActivity);
		assertEquals("Bar Harbor, Frenchma...", ((TextView) t.findViewById(R.id.tideCurrentStationName)).getText().toString());

		// the week from 12 hours ago, with the highs and lows of the window labelled by time and height
		assertEquals(now - 12 * 3600000L, graph.base_time.getTimeInMillis(), 240000d); // a minute cut, a sample moved
		Tide tide = new Tide("TIDE-001");
		Calendar day = gmt(graph.base_time.getTimeInMillis());
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		long start = graph.base_time.getTimeInMillis() + graph.sample_start * 180000L, end = graph.base_time.getTimeInMillis() + graph.sample_end * 180000L;
		List<String> labels = new Rec(graph).texts;
		int events = 0;
		for (int d = 0; d < 2; d++, day.add(Calendar.DATE, 1))
			for (Tide.TideSample[] row : tide.getDailyEvents(day))
				for (Tide.TideSample e : row) {
					long ms = day.getTimeInMillis() + e.time * 60000;
					if (ms >= Math.max(start, graph.base_time.getTimeInMillis()) && ms <= end) {
						events++;
						assertTrue(labels.contains(String.format(Locale.US, "%4.2fm", e.value)));
						assertTrue(labels.contains(String.format("%tH:%<tM", gmt(ms))));
					}
				}
		assertTrue(events >= 2);

		// the cursor is now; a drag of 20 px to the left moves it an hour on, and the date, gauge and mark follow
		NDateView date = child(t, R.id.tideCurrentDateArea);
		NTideHeightView gauge = child(t, R.id.tideCurrentDisplayArea);
		assertTrue(new Rec(date).texts.contains(String.format("%tH.%<tM", gmt(now))));
		long before = sample(graph);
		touch(graph, MotionEvent.ACTION_DOWN, 200, 50);
		touch(graph, MotionEvent.ACTION_MOVE, 180, 50);
		long cursor = sample(graph);
		assertEquals(before + 3600000L, cursor);
		assertTrue(new Rec(date).texts.contains(String.format("%tH.%<tM", gmt(graph.base_time.getTimeInMillis() + (long) graph.getMinute() * 180000L))));
		float[] week = tide.getWeekTidePrediction(gmt(cursor));
		Rec g = new Rec(gauge);
		assertEquals(String.format(Locale.US, "%4.2f", week[0]), g.texts.get(0));
		assertEquals("m", g.texts.get(1));
		assertEquals(week[0] < week[1] ? 0xFF7FC6F0 : 0xFFB51D1C, (int) g.pathColors.get(0)); // rising or falling triangle

		// the sun and moon bar shows today's sunrise
		Calendar today = gmt(now);
		today.set(Calendar.HOUR_OF_DAY, 0);
		Calendar rise = tide.getSunsetAndSunrise(today).riseTime;
		assertTrue(new Rec(child(t, R.id.tideCurrentTimeLineArea)).texts.contains(String.format("%tH:%<tM", rise)));

		// the 7-day table of today, then the favourite it stores
		t.findViewById(R.id.tideCurrentDetails).performClick();
		Intent i = Host.started(1000);
		Calendar midnight = gmt(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertEquals(midnight.getTimeInMillis(), i.getLongExtra("time", 0));
		Activity d = Host.launch(i);
		String html = details(d);
		assertTrue(html.contains("href=\"tidecurrent.css\""));
		assertTrue(html.contains("class=\"high\"") && html.contains("class=\"low\"") && html.contains("class=\"daterow\""));
		assertTrue(html.contains(String.format("%tb %<te %<tY, %<ta", midnight)));
		d.findViewById(R.id.tideCurrentDetailsFavoriteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		try (Cursor c = d.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, null, "TYPE=4", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Bar Harbor, Frenchman Bay", c.getString(c.getColumnIndex("NAME")));
			assertEquals(258, c.getInt(c.getColumnIndex("SUB_TYPE")));
			assertEquals("tiden", c.getString(c.getColumnIndex("ICON_NAME")));
			assertTrue(c.getString(c.getColumnIndex("EXTENDED_INFOS")).endsWith("^TIDE-001"));
		}
	}

	@Test
	public void currentStationTapShowsSpeedInTheSettingsUnitsWithFloodAboveAndEbbBelow() throws Exception {
		Activity a = tapStation(44.2500, -68.2600);
		assertTrue(a instanceof CurrentActivity);
		assertEquals("Western Way, Mount D...", ((TextView) a.findViewById(R.id.tideCurrentStationName)).getText().toString());
		NCurrentView graph = child(a, R.id.tideCurrentGraphArea);
		Current.CurrentSample s = new Current("CURR-001").getWeekCurrentPrediction(gmt(sample(graph)))[0];
		List<String> dir = new Rec(child(a, R.id.tideCurrentDisplayArea)).texts; // the default distance unit is km
		assertEquals(String.format(Locale.US, "%4.2f", Math.abs(s.speed) * 1.8522700032), dir.get(0));
		assertEquals("km/h", dir.get(1));

		// flood arrows (10 degrees) above the zero line, ebb arrows (190 degrees) under it
		Rec r = new Rec(graph);
		float zero = (graph.wave_top + graph.wave_bottom) / 2f;
		int flood = 0, ebb = 0;
		for (float[] m : r.moves) {
			if (m[2] == 10f) {
				flood++;
				assertTrue(m[1] < zero);
			} else if (m[2] == 190f) {
				ebb++;
				assertTrue(m[1] > zero);
			}
		}
		assertTrue(flood > 0 && ebb > 0);

		a.findViewById(R.id.tideCurrentDetails).performClick();
		String html = details(Host.launch(Host.started(1000)));
		assertTrue(html.contains("class=\"flood\"") && html.contains("class=\"ebb\"") && html.contains("class=\"slack\""));
		assertTrue(html.contains(" km/h") && html.contains("10\u00b0") && html.contains("190\u00b0"));
	}

	/** The day at GMT midnight. */
	static Calendar gmtDay(int year, int month, int dayOfMonth) {
		Calendar c = gmt(0);
		c.set(year, month, dayOfMonth);
		return c;
	}

	/** The date view's picker set to that day, and OK. */
	static void pick(NDateView date, Calendar day) {
		date.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** A day without a moonrise, from the station's own almanac: the first day of its table. */
	static Calendar dayWithoutMoonrise(Current station) {
		Calendar c = gmt(0);
		c.set(2012, Calendar.MARCH, 1, 0, 0, 0);
		while (station.getMoonsetAndMoonrise(c).riseTime != null)
			c.add(Calendar.DATE, 1);
		return c;
	}

	@Test
	public void datePickedOnTheCurrentScreenOpensThatWeeksTableWithoutRowsForMissingEvents() throws Exception {
		Activity a = tapStation(44.2500, -68.2600);
		NDateView date = child(a, R.id.tideCurrentDateArea);
		NCurrentView graph = child(a, R.id.tideCurrentGraphArea);
		long before = graph.base_time.getTimeInMillis();

		// years after 2018 are refused with an alert, and nothing moves
		pick(date, gmtDay(2019, 0, 10));
		assertEquals(a.getString(R.string.alert_prev_date_max), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(before, graph.base_time.getTimeInMillis());

		// a day of 2018: the sun and moon bar follows the graph to it
		Calendar d2018 = gmtDay(2018, Calendar.MARCH, 4);
		pick(date, d2018);
		String rise = String.format("%tH:%<tM", new Current("CURR-001").getSunsetAndSunrise(d2018).riseTime);
		assertTrue(rise, new Rec(child(a, R.id.tideCurrentTimeLineArea)).texts.contains(rise));

		// a day of 2012: the graph opens 12 hours before it and the table on it
		Calendar day = dayWithoutMoonrise(new Current("CURR-001"));
		pick(date, day);
		assertEquals(day.get(Calendar.DATE), gmt(graph.base_time.getTimeInMillis() + 12 * 3600000L).get(Calendar.DATE));
		a.findViewById(R.id.tideCurrentDetails).performClick();
		Intent i = Host.started(1000);
		assertEquals(day.get(Calendar.DAY_OF_YEAR), gmt(i.getLongExtra("time", 0)).get(Calendar.DAY_OF_YEAR));
		String html = details(Host.launch(i));
		assertTrue(html.contains(String.format("%tb %<te %<tY, %<ta", day)));
		assertFalse(html.contains("1970"));
	}

	@Test
	public void stationWithoutDataShowsTheAlertThatClosesTheScreen() throws Exception {
		map = Host.map();
		int[] p = NavManager.latLongToMm(44.2960, -68.2420);
		Intent i = new Intent(map, TideActivity.class).putExtra("TideURL", "TIDE-002").putExtra("X", p[0]).putExtra("Y", p[1]);
		Activity t = Host.launch(i);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(t.getString(R.string.alert_prev_date), shadowOf(d).getMessage());
		assertNull(t.findViewById(R.id.tideCurrentDetails));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(t.isFinishing());
	}
}
