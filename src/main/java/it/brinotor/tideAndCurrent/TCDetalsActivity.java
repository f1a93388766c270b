/*
 * Shows one station's tide or current events for a week as an HTML table in a WebView, and lets
 * the user save the station as a favorite. onCreate builds a Tide or a Current station from
 * whichever URL extra is present. fillTableData then asks getData for the week's events as
 * DetailsEvent objects and has renderEvent turn each one into a row. Event kinds travel as integer
 * codes (0 moonrise, 1 moonset, 2 sunrise, 3 sunset, 4 high, 5 low, 6 flood, 7 ebb, 8 slack),
 * which the add methods set and renderEvent reads.
 */
package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;
import com.hp.gagawa.java.elements.Body;
import com.hp.gagawa.java.elements.Head;
import com.hp.gagawa.java.elements.Html;
import com.hp.gagawa.java.elements.Link;
import com.hp.gagawa.java.elements.Table;
import com.hp.gagawa.java.elements.Td;
import com.hp.gagawa.java.elements.Text;
import com.hp.gagawa.java.elements.Tr;

import it.brinotor.common.NavItem;
import it.brinotor.common.NavStation;
import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class TCDetalsActivity extends Activity implements View.OnClickListener
{
	private WebView webView;
	private NavStation station;
	private int     x;
	private int     y;
	/**
	 * The activity itself, kept so the anonymous dialog listener in onClick can pass it as the
	 * context; inside that listener, this would mean the listener.
	 */
	private TCDetalsActivity cont;
	private SettingsData sd;
	/**
	 * Chosen in onCreate by which URL extra is present. It selects the station calls in getData
	 * and the column count in the table (3 for tides, 4 for currents).
	 */
	private boolean isTide;
	/**
	 * Whether the last sun (or moon) event added by addRiseAndSetEvents was a rise. It carries
	 * over from one day to the next and is cleared in onCreate before the table is built.
	 */
	private boolean lastIsSunrise;
	private boolean lastIsMoonrise;
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		cont = this;
		lastIsMoonrise = false;
		lastIsSunrise  = false;
		sd = new SettingsData(getResources().getString(R.string.real_app_name));
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// get the intent information
		Bundle b = getIntent().getExtras();
		x = b.getInt("X");
		y = b.getInt("Y");
		long time = b.getLong("time");
		
		url = b.getString("TideURL");
		// A TideURL extra takes precedence; CurrentURL is read only when it is absent.
		if (url != null) {
			station = new Tide(url);
			isTide = true;
		}
		else
		{
			url = b.getString("CurrentURL");
			if (url != null) {
				station = new Current(url);
				isTide = false;
			}
			else
			{
				station = null;
				isTide = false;
			}
		}
		
		// build the details table

		webView = new WebView(this);
		setContentView(R.layout.tidecurrentdetailsactivity);
		LinearLayout ll = (LinearLayout) findViewById(R.id.tideCurrentDetailsMain);
		TextView text = (TextView) findViewById(R.id.tideCurrentDetailsStationName);
		String n = station.getStationName();
		// A 25-character name shows as its first 20 characters followed by "...".
		if (n.length() > 20) {
			n = n.substring(0, 20).concat("...");
		}
		text.setText(n);
		ll.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		fillTableData (time);
		
		Button favButton = (Button) findViewById(R.id.tideCurrentDetailsFavoriteButton);
		favButton.setOnClickListener(this);
	}

	/**
	 * Collects seven consecutive days of events, starting at the GMT midnight of the given time.
	 * For each day it adds the station's extremes, then moon and sun rise/set, and then steps
	 * forward 24 hours. The list is ordered at the end by Collections.sort, using DetailsEvent's
	 * own ordering.
	 */
	private Vector<DetailsEvent> getData(long time)
	{
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		Vector<DetailsEvent> result = new Vector<DetailsEvent>();

		calendar.setTimeInMillis(time);
		// A time of 13:45 GMT becomes 00:00 GMT of that day, which is the base that sample minute
		// offsets are added to.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Log.e("TCDetails getData", String.format("calendar: %tc", calendar));

		for (int i = 0; i < 7; ++i) {

			long date = calendar.getTimeInMillis();
			
			if (isTide) {
				// The outer array is indexed by the Tide constants; low becomes code 5 and high
				// code 4.
				Tide.TideSample[][] tide_events = ((Tide)station).getDailyEvents(calendar);
				addLowHighEvents (5, date, tide_events[Tide.LOW_LEVEL_EVENTS], result);
	 	 		addLowHighEvents (4, date, tide_events[Tide.HIGH_LEVEL_EVENTS], result);
			} else {
				Current.CurrentSample[][] current_events = ((Current)station).getDailyEvents(calendar);
				addFloodEbbSlackEvents (6, date, current_events[Current.FLOOD_EVENTS], result);
				addFloodEbbSlackEvents (7, date, current_events[Current.EBB_EVENTS], result);
				addFloodEbbSlackEvents (8, date, current_events[Current.SLACK_EVENTS], result);
			}
			NavStation.RiseAndSet moonrs = station.getMoonsetAndMoonrise(calendar);
			Log.e("TCDetails getData", String.format("Moonrise: %tc", moonrs.riseTime));
			Log.e("TCDetails getData", String.format("Moonset: %tc", moonrs.setTime));
			addRiseAndSetEvents(moonrs, false, result);
			NavStation.RiseAndSet sunrs = station.getSunsetAndSunrise(calendar);
			Log.e("TCDetails getData", String.format("Sunrise: %tc", sunrs.riseTime));
			Log.e("TCDetails getData", String.format("Sunset: %tc", sunrs.setTime));
			addRiseAndSetEvents(sunrs, true, result);
			// In a GMT calendar, 24 hours is always exactly one day, because GMT has no
			// daylight-saving shift.
			calendar.add(Calendar.HOUR_OF_DAY, 24);
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Builds the HTML page: a head linking tidecurrent.css and a body with one table. A full-width
	 * date row goes before the first event of each new day, followed by one row per event from
	 * renderEvent.
	 */
	private void fillTableData(long time)
	{
		
		Vector<DetailsEvent> v = getData(time);
		
		// prepare html

		long currentDay = 0;

		Html html = new Html();
		Head head = new Head();
		Link css = new Link();

		css.setHref("tidecurrent.css");
		css.setType("text/css");
		css.setRel("stylesheet");

		head.appendChild(css);
		html.appendChild(head);

		Body body = new Body();
		html.appendChild(body);

		// build the table rows

		Table table = new Table();
		body.appendChild(table);
		
		// This calendar uses the device's default time zone, so events are grouped by local day
		// even though getData counts days from GMT midnight. A week can therefore show a partial
		// local day at either end.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);

		for (int i = 0; i < v.size(); ++i) {
			DetailsEvent event = v.elementAt(i);

			c.setTimeInMillis(event.time);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// currentDay starts at 0, which no day of month equals, so the first event always
			// opens a date row. Day of month alone is enough here, because the same number cannot
			// recur within seven days.
			if (currentDay != day) {
				currentDay = day;

				// add the date row
				Tr tr = new Tr();
				tr.setCSSClass("daterow");
				Td td = new Td();
				// The date cell spans every column: tide rows have 3 cells and current rows up to
				// 4 (label, time, speed, direction).
				if (isTide)
					td.setColspan("3");
				else
					td.setColspan("4");
				td.appendChild(new Text(String.format("%tb %<te %<tY, %<ta", c)));
				tr.appendChild(td);
				table.appendChild(tr);
			}
			renderEvent(event, table);
		}

		// The asset base URL lets the relative stylesheet link resolve to tidecurrent.css in the
		// app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/",  html.write(), "text/html", "utf-8", "");
	}
	
	/**
	 * Sample time is read as minutes after base_time, so a time of 90 gives base_time + 5,400,000
	 * ms, which is 01:30 GMT. Speed and direction are narrowed to float.
	 */
	private void addFloodEbbSlackEvents(int event_type, long base_time, Current.CurrentSample[] samples, Vector<DetailsEvent> result) {
		for (int i = 0; i < samples.length; ++i) {
			DetailsEvent element = new DetailsEvent();
			Current.CurrentSample sample = samples[i];

			element.eventType = event_type;
			element.value     = (float)sample.speed;
			element.time      = base_time + (sample.time * 60 * 1000L);
			element.direction = (float)sample.direction;
			result.add(element);
		}
	}

	/**
	 * Appends one row for the event, with the time shown as HH:MM in the device's time zone. Rows
	 * with fewer cells widen a cell with colspan so that each row fills 3 tide or 4 current
	 * columns. An unlisted code still appends an empty row.
	 */
	private void renderEvent(DetailsEvent event, Table table)
	{
		Calendar c = new GregorianCalendar();
		
		c.setTimeInMillis(event.time);
		
		Tr tr = new Tr();
		Td td1 = new Td();
		Td td2 = new Td();
		td2.appendChild(new Text(String.format("%tH:%<tM", c)));
		Td td3 = new Td();

		switch (event.eventType) {
			case 5: // low tide
				tr.setCSSClass("low");
				td1.appendChild(new Text(getResources().getString(R.string.l)));
				tr.appendChild(td1);
				tr.appendChild(td2);
			        td3.appendChild(new Text(Utils.getDepthText(event.value, sd)));
				tr.appendChild(td3);
				break;
			case 4: // high tide
				tr.setCSSClass("high");
				td1.appendChild(new Text(getResources().getString(R.string.h)));
				td3.appendChild(new Text(Utils.getDepthText(event.value, sd)));
				tr.appendChild(td1);
				tr.appendChild(td2);
				tr.appendChild(td3);
				break;
			case 6: // flood current
				tr.setCSSClass("flood");
				td1.appendChild(new Text(getResources().getString(R.string.flood)));
				tr.appendChild(td1);
				tr.appendChild(td2);
			        td3.appendChild(new Text(Utils.getSpeedText(event.value, sd)));
				tr.appendChild(td3);
				Td td4 = new Td();
				// Direction is rounded to whole degrees, so 87.6 prints as 88°.
				td4.appendChild(new Text(String.format("%.0f\u00b0", event.direction)));
				tr.appendChild(td4);
				break;
			case 7: // ebb current
				tr.setCSSClass("ebb");
				td1.appendChild(new Text(getResources().getString(R.string.ebb)));
				tr.appendChild(td1);
				tr.appendChild(td2);
			        td3.appendChild(new Text(Utils.getSpeedText(event.value, sd)));
				tr.appendChild(td3);
				Td td5 = new Td();
				td5.appendChild(new Text(String.format("%.0f\u00b0", event.direction)));
				tr.appendChild(td5);
				break;
			case 8: // slack current
				tr.setCSSClass("slack");
				td1.appendChild(new Text(getResources().getString(R.string.slack)));
				tr.appendChild(td1);
				tr.appendChild(td2);
				// Slack has no speed or direction, so the time cell spans the remaining 3 columns.
				td2.setColspan("3");
				break;
			case 3: // sunset
				tr.setCSSClass("sunset");
				td1.appendChild(new Text(getResources().getString(R.string.sunset)));
				tr.appendChild(td1);
				tr.appendChild(td2);
				// A label plus a 2-wide time cell fills the 3 tide columns; a 3-wide time cell
				// fills the 4 current columns.
				if (isTide) {
					td2.setColspan("2");
				} else {
					td2.setColspan("3");
				}
				break;
			case 2: // sunrise
				tr.setCSSClass("sunrise");
				td1.appendChild(new Text(getResources().getString(R.string.sunrise)));
				tr.appendChild(td1);
				tr.appendChild(td2);
				if (isTide) {
					td2.setColspan("2");
				} else {
					td2.setColspan("3");
				}
				break;
			case 1: // moonset
				tr.setCSSClass("moonset");
				td1.appendChild(new Text(getResources().getString(R.string.moonset)));
				tr.appendChild(td1);
				tr.appendChild(td2);
				Log.e("TCDetails RenderEvent", String.format("Moonset: %tc", c));
				if (isTide) {
					td2.setColspan("2");
				} else {
					td2.setColspan("3");
				}
				break;
			case 0: // moonrise
				tr.setCSSClass("monrise");
				td1.appendChild(new Text(getResources().getString(R.string.moonrise)));
				tr.appendChild(td1);
				tr.appendChild(td2);
				Td td6 = new Td();
				td6.appendChild(new Text(renderMoonPhase(event.phase)));
				// Label, time and phase fill the 3 tide columns; in current mode the phase spans 2
				// cells to reach 4.
				if (!isTide)
					td6.setColspan("2");
				tr.appendChild(td6);
				break;
		}
		table.appendChild(tr);
	}
	
	/**
	 * Maps a NavStation moon-phase constant to its localized name; any other value returns ret as
	 * initialized, with no name.
	 */
	private String renderMoonPhase(int moon_phase)
	{
		String ret = "";
		
		switch (moon_phase) {
			case NavStation.MOON_NEW:
				ret = getResources().getString(R.string.new_item);
				break;
			case NavStation.MOON_WAXING_CRESCENT:
				ret = getResources().getString(R.string.wax_cresc);
				break;
			case NavStation.MOON_FIRST_QUARTER:
				ret = getResources().getString(R.string.first_quarter);
				break;
			case NavStation.MOON_WAXING_GIBBOUS:
				ret = getResources().getString(R.string.wax_gibbous);
				break;
			case NavStation.MOON_FULL:
				ret = getResources().getString(R.string.full);
				break;
			case NavStation.MOON_WANING_GIBBOUS:
				ret = getResources().getString(R.string.waning_gib);
				break;
			case NavStation.MOON_LAST_QUARTER:
				ret = getResources().getString(R.string.last_quarter);
				break;
			case NavStation.MOON_WANING_CRESCENT:
				ret = getResources().getString(R.string.waning_cresc);
				break;
		}
		return ret;
	}

	/**
	 * A sample time of 600 minutes becomes base_time + 36,000,000 ms, which is 10:00 GMT.
	 */
	private void addLowHighEvents(int event_type, long base_time, Tide.TideSample[] samples, Vector<DetailsEvent> result) {
		for (int i = 0; i < samples.length; ++i) {
			DetailsEvent element = new DetailsEvent();
			Tide.TideSample sample = samples[i];

			element.eventType = event_type;
			element.value     = sample.value;
			element.time      = base_time + (sample.time * 60 * 1000);
			result.add(element);
		}
	}
	
	/**
	 * Adds one day's rise and set, keeping rises and sets alternating across days. An event of the
	 * same kind as the previous day's last one is dropped. A null rise or set time (no such event
	 * that day) adds no row.
	 */
	private void addRiseAndSetEvents(NavStation.RiseAndSet rs, boolean is_sun, Vector<DetailsEvent> result) {
		DetailsEvent rise = new DetailsEvent();
		DetailsEvent set  = new DetailsEvent();
		
		if (is_sun) {
			rise.eventType = 2;
			set.eventType  = 3;
		} else {
			rise.eventType = 0;
			set.eventType  = 1;
			// The phase is stored only on the rise event, which is where renderEvent shows it.
			rise.phase = station.getMoonPhase(rs.riseTime);
		}

		if (rs.riseTime != null)
			rise.time = rs.riseTime.getTimeInMillis();
		if (rs.setTime != null)
			set.time  = rs.setTime.getTimeInMillis();
		
		if (is_sun) {
			// Rise before set means the day ends on a set. The rise is skipped when the previous
			// day already ended on a rise. For example, after such a day, a rise at 06:00 and a
			// set at 18:00 add only the set.
			if (rise.time < set.time) {
				if (!lastIsSunrise)
					result.add(rise);
				result.add(set);
				lastIsSunrise = false;
			} else {
				if (lastIsSunrise)
					result.add(set);
				result.add(rise);
				lastIsSunrise = true;
			}
		} else {
			if (rise.time < set.time) {
				if (!lastIsMoonrise) {
					result.add(rise);
				} else {
					GregorianCalendar c = new GregorianCalendar();
					c.setTimeInMillis(rise.time);
					Log.e("TCDetails addRise...", String.format("%tc", c));
				}
				result.add(set);
				lastIsMoonrise = false;
			} else {
				if (lastIsMoonrise) {
					result.add(set);
				} else {
					GregorianCalendar c = new GregorianCalendar();
					c.setTimeInMillis(set.time);
					Log.e("TCDetails addRise...", String.format("%tc", c));
				}
				result.add(rise);
				lastIsMoonrise = true;
			}
		}
		// A missing event is removed only after the comparison and the flag update, so its unset
		// time still steers which branch ran.
		if (rs.riseTime == null)
			result.remove(rise);
		if (rs.setTime == null)
			result.remove(set);
	}

	/**
	 * Confirming builds a NavItem from x, y, the station name, a tide or current label and icon,
	 * and the URL, then stores it.
	 */
	public void onClick(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.favorites));
		alert.setMessage("");

		alert.setPositiveButton(getResources().getString(R.string.add_fav), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			NavItem tc;
		        if (isTide == true) {
				tc = new NavItem(x, y, -1, station.getStationName(), getResources().getString(R.string.tide), 258, url, R.drawable.tiden);
			} else {
				tc = new NavItem(x, y, -1, station.getStationName(), getResources().getString(R.string.current), 259, url, R.drawable.carrent);
			}

			// Any exception from storing is caught and dropped, so the dialog closes either way.
			try {
				tc.commitOnDb(cont);
			} catch (Exception e) {
			}
			dialog.cancel();
		    }
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
		    }
		});

		alert.show();
	}
}
