/*
 * Draws two horizontal bars, sun above moon, that show daylight spans and moonrise-to-moonset
 * spans with their times and a moon phase image, over a time window centred on the time the tide
 * view reports. initData asks the station for nine days of rise and set times starting at
 * base_time and flattens them into rise/set millisecond sequences. initTimeInterval turns the view
 * width into the window time_min..time_max at one pixel per three minutes. onLayout fixes the bar
 * positions, onSampleChanged recentres the window, onDateSet reloads the data for a picked date,
 * and each redraw maps stored times to x through timeToX.
 */
package it.brinotor.tideAndCurrent;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.facebook.android.R;

import it.brinotor.common.NavStation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class SunAndMoonView extends View implements NTideView.OnSampleChanged, DatePickerDialog.OnDateSetListener {

	private NavStation station;
	// base time
	private Calendar base_time;
	/**
	 * curr_time is the centre of the visible window, while base_time above is where initData
	 * starts its nine days of data.
	 */
	private Calendar curr_time;
	/**
	 * Window bounds in epoch milliseconds, recomputed by initTimeInterval from curr_time and the
	 * current width.
	 */
	private long time_min;
	private long time_max;
	
	/**
	 * Milliseconds per horizontal pixel: 180000 ms is three minutes, so 20 pixels span one hour.
	 */
	private final int MILLSECONDSPERSAMPLE = 180000;
	
	// sun images
	private Drawable sun_image;
	private Drawable sun_up;
	private Drawable sun_down;
	/**
	 * Top of the sun image, set in onLayout so the image sits vertically centred in the sun bar.
	 */
	private int sun_image_y;
	
	// moon images
	private Drawable[] moon_phases_images;
	private Drawable moon_up;
	private Drawable moon_down;
	// conversion tools
	private Calendar internal_calendar;
	
	// days of rise and set data
	private final int riseset_no = 9; 

	// gradient colors
	private final int colors[] = {
		Color.argb(255,  7,  22,  79),
		Color.WHITE,
		Color.WHITE,
		Color.argb(255, 251, 231,  40),
		Color.argb(255, 251, 231,  40),
		Color.WHITE,
		Color.WHITE,
		Color.argb(255,   7,  22,  79),
	};
	/**
	 * Stops for the daylight gradient: dark blue at sunrise and sunset, white near both ends, and
	 * yellow over the middle 30% to 70% of the span.
	 */
	private final float colors_position[] = {
		0, 0.1f, 0.2f,
		0.3f, 0.7f,
		0.8f, 0.9f, 1
	};
	// layout measures
	private float density;

	private int sun_top;
	private int sun_bottom;
	private int moon_top;
	private int moon_bottom;
	private int margin;
	private int bar_height;
	private float font_size;
	private Paint paint;

	private Typeface font;
	
	public SunAndMoonView(Context context, Calendar date, NavStation station) {
		super(context);
		
		density = context.getResources().getDisplayMetrics().density;

		this.station = station;
				
		base_time = (Calendar) date.clone();
		curr_time = (Calendar) date.clone();
		
		// The width is still zero here, so the window collapses onto curr_time until onLayout
		// recomputes it.
		initTimeInterval();

		// time data
		moonSequence = new Vector<Long>();
		// The sequences must exist before initData runs, because it clears and then fills them.
		sunSequence  = new Vector<Long>();
		moonPhases   = new Vector<Integer>();

		Resources res = context.getResources();

		// Moon phases images
		moon_phases_images = new Drawable[8];
		// The stored phase value is used directly as the index into these eight images.
		moon_phases_images[0] = res.getDrawable(R.drawable.moon0);
		moon_phases_images[1] = res.getDrawable(R.drawable.moon1);
		moon_phases_images[2] = res.getDrawable(R.drawable.moon2);
		moon_phases_images[3] = res.getDrawable(R.drawable.moon3);
		moon_phases_images[4] = res.getDrawable(R.drawable.moon4);
		moon_phases_images[5] = res.getDrawable(R.drawable.moon5);
		moon_phases_images[6] = res.getDrawable(R.drawable.moon6);
		moon_phases_images[7] = res.getDrawable(R.drawable.moon7);
		// moonrise and moonset images
		moon_up   = res.getDrawable(R.drawable.white_ticker_up);
		moon_down = res.getDrawable(R.drawable.white_ticker_down);
		// sunrise and sunset images
		sun_up    = res.getDrawable(R.drawable.yellow_ticker_up);
		sun_down  = res.getDrawable(R.drawable.yellow_ticker_down);
		// sun image
		sun_image = res.getDrawable(R.drawable.sun);

		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		font = Typeface.SANS_SERIF;
		
		initData();
		initTimeInterval();
		
		// Shared by the four label drawers to format a stored time as HH:MM in the default zone.
		internal_calendar = new GregorianCalendar();
	}

	/**
	 * Builds each sequence so that it starts with a rise and then alternates rise, set, rise, set.
	 * lastIsSunrise and lastIsMoonrise record whether the last stored entry was a rise, so no day
	 * adds two rises or two sets in a row. A day with only a set closes an open span, a day with
	 * only a rise opens one, and a day whose set comes before its rise closes the earlier span and
	 * then opens a new one. Each stored moonrise also adds one phase, so the phase for the pair
	 * starting at index k is at k/2.
	 */
	private void initData()
	{
		Calendar end_time = (Calendar)base_time.clone();
		end_time.add(Calendar.DAY_OF_YEAR, riseset_no);

		Calendar calendar = (Calendar)base_time.clone();
		// Hour and minute are zeroed so each query starts at the beginning of a day; seconds and
		// milliseconds are left as they are.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);

		sunSequence.clear();
		moonSequence.clear();
		moonPhases.clear();

		boolean lastIsSunrise = false;
		boolean lastIsMoonrise = false;

		NavStation.RiseAndSet sun_ras;
		NavStation.RiseAndSet moon_ras;

		for (int i = 0; i < riseset_no; i++)
		{
			sun_ras = station.getSunsetAndSunrise(calendar);
			boolean storeRise = (sun_ras.riseTime != null ? true : false);
			boolean storeSet = (sun_ras.setTime != null ? true : false);
			
			if (!storeRise)
			{
				if (storeSet)
				{
					if (!lastIsSunrise && sun_ras.riseTime != null)
					{
						sunSequence.add(new Long(sun_ras.riseTime.getTimeInMillis()));
						lastIsSunrise = true;
					}
					
					if (lastIsSunrise)
					{
						sunSequence.add(new Long(sun_ras.setTime.getTimeInMillis()));
						lastIsSunrise = false;
					}
				}
			}
			else
			{
				if (!storeSet)
				{
					// A rise with no set is stored only on the first eight days, never on the
					// ninth.
					if (i < 8 && !lastIsSunrise)
					{
						sunSequence.add(new Long(sun_ras.riseTime.getTimeInMillis()));
						lastIsSunrise = true;
					}
					
					if (lastIsSunrise)
					{
						if (sun_ras.setTime != null && sun_ras.riseTime.before(sun_ras.setTime))
						{
							sunSequence.add(new Long(sun_ras.setTime.getTimeInMillis()));
							lastIsSunrise = false;
						}
					}
				}
				else
				{
					// When the set follows the rise, a closed span is stored, adding the rise only
					// if no span is open. Otherwise the set belongs to the span opened earlier, so
					// it closes that span before the day's rise opens a new one.
					if (sun_ras.riseTime.before(sun_ras.setTime))
					{
						if (!lastIsSunrise)
							sunSequence.add(new Long(sun_ras.riseTime.getTimeInMillis()));
						sunSequence.add(new Long(sun_ras.setTime.getTimeInMillis()));
						lastIsSunrise = false;
					}
					else
					{
						if (lastIsSunrise)
							sunSequence.add(new Long(sun_ras.setTime.getTimeInMillis()));
						sunSequence.add(new Long(sun_ras.riseTime.getTimeInMillis()));
						lastIsSunrise = true;
					}
				}
			}

			moon_ras = station.getMoonsetAndMoonrise(calendar);
			// Unlike the sun, moon times earlier than base_time count as absent when choosing
			// which case below applies.
			storeRise = (moon_ras.riseTime != null && !moon_ras.riseTime.before(base_time) ? true : false);
			storeSet = (moon_ras.setTime != null && !moon_ras.setTime.before(base_time) ? true : false);

			if (!storeRise)
			{
				if (storeSet)
				{
					if (!lastIsMoonrise && moon_ras.riseTime != null)
					{
						moonSequence.add(new Long(moon_ras.riseTime.getTimeInMillis()));
						moonPhases.add(new Integer(station.getMoonPhase(moon_ras.riseTime)));
						lastIsMoonrise = true;
					}

					if (lastIsMoonrise)
					{
						moonSequence.add(new Long(moon_ras.setTime.getTimeInMillis()));
						lastIsMoonrise = false;
					}
				}
			}
			else
			{
				if (!storeSet)
				{
					if (i < 8 && !lastIsMoonrise)
					{
						moonSequence.add(new Long(moon_ras.riseTime.getTimeInMillis()));
						moonPhases.add(new Integer(station.getMoonPhase(moon_ras.riseTime)));
						lastIsMoonrise = true;
					}

					if (lastIsMoonrise)
					{
						if (moon_ras.setTime != null && moon_ras.riseTime.before(moon_ras.setTime))
						{
							moonSequence.add(new Long(moon_ras.setTime.getTimeInMillis()));
							lastIsMoonrise = false;
						}
					}
				}
				else
				{
					if (moon_ras.riseTime.before(moon_ras.setTime))
					{
						if (!lastIsMoonrise)
						{
							moonSequence.add(new Long(moon_ras.riseTime.getTimeInMillis()));
							moonPhases.add(new Integer(station.getMoonPhase(moon_ras.riseTime)));
						}
						moonSequence.add(new Long(moon_ras.setTime.getTimeInMillis()));
						lastIsMoonrise = false;
					}
					else
					{
						if (lastIsMoonrise)
							moonSequence.add(new Long(moon_ras.setTime.getTimeInMillis()));
						moonSequence.add(new Long(moon_ras.riseTime.getTimeInMillis()));
						moonPhases.add(new Integer(station.getMoonPhase(moon_ras.riseTime)));
						lastIsMoonrise = true;						
					}
				}
			}

			// Moves the query on by 24 hours for the next day.
			calendar.add(Calendar.HOUR, 24);
			calendar.getTimeInMillis();
		}
	}

	/**
	 * Centres a window of width pixels on curr_time. With a width of 400 the window spans 400 ×
	 * 180000 ms, or 20 hours, from 10 hours before curr_time to 10 hours after it.
	 */
	private void initTimeInterval()
	{
		int width = getWidth();
		time_min = curr_time.getTimeInMillis() - (MILLSECONDSPERSAMPLE * width) / 2;
		time_max = time_min + MILLSECONDSPERSAMPLE * width;
	}

	// time data
	private Vector<Long> moonSequence;
	private Vector<Long> sunSequence;
	private Vector<Integer> moonPhases;

	// time to x
	private float timeToX(long time)
	{
		// Pixels from the left edge: a time one hour after time_min gives 3600000 / 180000 = 20.
		return (time - time_min) / (float)MILLSECONDSPERSAMPLE;
	}

	// ON_DRAW
	@Override
	public void onDraw(Canvas canvas) {

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(font_size);
		paint.setTypeface(font);

		// Both bars are first filled with the dark night colour, and daylight and moon spans are
		// then drawn over it.
		paint.setARGB(255, 7, 22, 79);

		canvas.drawRect(0, sun_top,  getWidth(), sun_bottom, paint);
		canvas.drawRect(0, moon_top, getWidth(), moon_bottom,paint);
		
		drawMoonbar(canvas);
		drawSunbar(canvas);
	}

	private void drawMoonbar(Canvas canvas)
	{
		float mrx, msx;
		int mri = 0;

		// Rises sit at even indices, so the scan jumps pair by pair to the first rise at or after
		// time_min. It then steps back one pair, so a span that began before the window but may
		// still reach into it is drawn too.
		while (mri < moonSequence.size() && moonSequence.elementAt(mri).longValue() < time_min)
			mri += 2;
		if (mri >= 2)
			mri -= 2;
		if (mri < moonSequence.size())
		{
			// Each rise needs a following set, so a trailing rise with no set is not drawn; the
			// loop stops at the first rise past time_max.
			while (mri < moonSequence.size() - 1 && moonSequence.elementAt(mri).longValue() <= time_max)
			{
				mrx = timeToX(moonSequence.elementAt(mri).longValue());
				msx = timeToX(moonSequence.elementAt(mri + 1).longValue());

				// mri/2 matches the single phase stored for each moonrise.
				drawMoonPhase(mrx, msx, moonPhases.elementAt(mri/2).intValue(), canvas);
				drawMoonrise(mrx, moonSequence.elementAt(mri).longValue(), canvas);
				drawMoonset(msx, moonSequence.elementAt(mri + 1).longValue(), canvas);
				mri += 2;
			}
			paint.setShader(null);
		}
	}

	private void drawMoonPhase(float mrx, float msx, int phase, Canvas canvas)
	{
		int h = moon_phases_images[phase].getIntrinsicHeight();
		int w = moon_phases_images[phase].getIntrinsicWidth();
		// Centres the phase image between the moonrise and moonset x, and vertically in the moon
		// bar.
		int x = (int)(mrx + msx)/2 - w / 2;
		int y = moon_top + bar_height / 2 - h / 2;

		moon_phases_images[phase].setBounds(x, y, x+w, y+h);
		moon_phases_images[phase].draw(canvas);
	}

	private void drawMoonrise(float mrx, long time, Canvas canvas)
	{
		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tH:%<tM", internal_calendar);
		int w = moon_up.getIntrinsicWidth();
		int h = moon_up.getIntrinsicHeight();
		int x = (int)mrx - w / 2;
		// The rise marker sits on the bar's bottom edge with its time near the top; drawMoonset
		// uses the opposite placement.
		int y = moon_bottom - h - 1;
		moon_up.setBounds(x, y, x + w, y + h);
		moon_up.draw(canvas);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawText(hour, mrx, moon_top + (int)font_size, paint);
	}

	private void drawMoonset(float msx, long time, Canvas canvas)
	{
		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tH:%<tM", internal_calendar);
		int w = moon_down.getIntrinsicWidth();
		int h = moon_down.getIntrinsicHeight();
		int x = (int)msx - w / 2;
		int y = moon_top + 1;
		moon_down.setBounds(x, y, x + w, y + h);
		moon_down.draw(canvas);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawText(hour, msx, moon_bottom - 2, paint);
	}
	
	private void drawSunbar(Canvas canvas)
	{
		float srx, ssx;
		int sri = 0;

		// The same pair-wise search as the moon bar, stepping back one pair so a daylight span
		// already under way at time_min is still drawn.
		while (sri < sunSequence.size() && sunSequence.elementAt(sri).longValue() < time_min)
			sri += 2;
		if (sri >= 2)
			sri -= 2;
		if (sri < sunSequence.size())
		{
			while (sri < sunSequence.size() - 1 && sunSequence.elementAt(sri).longValue() <= time_max)
			{
				srx = timeToX(sunSequence.elementAt(sri).longValue());
				ssx = timeToX(sunSequence.elementAt(sri + 1).longValue());
				drawDaylight(srx, ssx, canvas);
				drawSunrise(srx, sunSequence.elementAt(sri).longValue(), canvas);
				drawSunset(ssx, sunSequence.elementAt(sri + 1).longValue(), canvas);
				sri += 2;
			}
			paint.setShader(null);
		}
	}
	
	private void drawSunrise(float srx, long time, Canvas canvas)
	{
		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tH:%<tM", internal_calendar);
		int w = sun_up.getIntrinsicWidth();
		int h = sun_up.getIntrinsicHeight();
		int x = (int)srx - w / 2;
		// Placed like the moonrise marker, but in the sun bar with yellow text.
		int y = sun_bottom - h - 1;
		sun_up.setBounds(x, y, x + w, y + h);
		sun_up.draw(canvas);
		paint.setARGB(255, 251, 231, 40);
		canvas.drawText(hour, srx, sun_top + (int)font_size, paint);
	}

	private void drawSunset(float ssx, long time, Canvas canvas)
	{
		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tH:%<tM", internal_calendar);

		int w = sun_down.getIntrinsicWidth();
		int h = sun_down.getIntrinsicHeight();
		int x = (int)ssx - w / 2;
		int y = sun_top + 1;
		sun_down.setBounds(x, y, x + w, y + h);
		sun_down.draw(canvas);
		paint.setARGB(255, 251, 231, 40);
		canvas.drawText(hour, ssx, sun_bottom - 2, paint);
	}

	private void drawDaylight(float srx, float ssx, Canvas canvas)
	{
		int sun_x;
		int sHeight = sun_image.getIntrinsicHeight();
		int sWidth = sun_image.getIntrinsicWidth();
		// Centres the sun image between sunrise and sunset x; its y comes from onLayout.
		sun_x = (int)(srx + ssx)/2 - sWidth / 2;
		
		// The gradient runs from sunrise x to sunset x, so its stops stretch with the span. It is
		// cleared right after the fill so the labels and images draw without it.
		Shader s = new LinearGradient(srx, sun_top, ssx, sun_top, colors, colors_position, Shader.TileMode.CLAMP);
		paint.setShader(s);
		canvas.drawRect(srx, sun_top, ssx, sun_bottom, paint);
		paint.setShader(null);
		sun_image.setBounds(sun_x, sun_image_y, sun_x + sWidth, sun_image_y + sHeight);
		sun_image.draw(canvas);
	}

	@Override
	public void onSampleChanged(Calendar date, float value, float percent, int direction) {
		// Only recentres the window on the tide view's new time. The data is not reloaded, so
		// spans exist only within the nine days initData loaded.
		curr_time = (Calendar)date.clone();
		Log.e("Mooon AND Sun", String.format("%tc", curr_time));
		initTimeInterval();
		this.invalidate();		
	}

	@Override
	// set coordinates
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (changed)
		{
			int height = bottom - top;
			// For a height of 400 and density 2: bar_height is 400 / 4 / 2 = 50 and margin is (400
			// - 100) / 3 = 100, so the sun bar spans 100 to 150 and the moon bar 250 to 300.
			bar_height = (int)(height / 4.0f / density);
			margin = (height - 2 * bar_height) / 3;
			sun_top = margin;
			sun_bottom = sun_top + bar_height;
			sun_image_y = (sun_top + bar_height / 2 - sun_image.getIntrinsicHeight() / 2);

			moon_top = sun_bottom + margin;
			moon_bottom = moon_top + bar_height;
			// Text is 12 density-independent pixels.
			font_size = 12f * density;

			initTimeInterval();
		}
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only years up to 2018 are applied, as in the other views. Any other date leaves the view unchanged.
		if (year <= 2018)
		{
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			// The picked date keeps curr_time's time of day. It is set in the default zone before
			// the switch to GMT, and each get call makes the calendar resolve the set fields into
			// a time before the next zone change.
			base_time  = (Calendar)curr_time.clone();
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			base_time.setTimeZone(TimeZone.getDefault());
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			base_time.set(year, monthOfYear, dayOfMonth);
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			base_time.get(Calendar.DAY_OF_MONTH);
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			base_time.get(Calendar.DAY_OF_MONTH);
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			// curr_time becomes the picked moment, and base_time is moved 12 hours earlier so the
			// loaded days start before it.
			curr_time = (Calendar)base_time.clone();
			Log.e("Mooon AND Sun", String.format("%tc", curr_time));
			curr_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			Log.e("Mooon AND Sun", String.format("%tc", curr_time));
			curr_time.get(Calendar.DAY_OF_MONTH);
			Log.e("Mooon AND Sun", String.format("%tc", curr_time));
			base_time.setTimeInMillis(base_time.getTimeInMillis() - 12 * 60 * 60 * 1000);
			base_time.get(Calendar.DAY_OF_MONTH);
			Log.e("Mooon AND Sun", String.format("%tc", base_time));
			Log.e("Mooon AND Sun", String.format("%tc", curr_time));

			// The data is reloaded before the window is recomputed and the view is redrawn.
			initData();
			initTimeInterval();
			this.invalidate();
		}
	}

}
