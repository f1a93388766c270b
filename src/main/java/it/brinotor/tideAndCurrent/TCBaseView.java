/*
 * Base for scrolling chart views over seven days of samples taken every three minutes, drawn at
 * one pixel per sample. The current position is a sample index, minute, which setMinute clamps.
 * Horizontal drags move it through moveByDelta, and initSampleRange derives the visible
 * sample_start..sample_end around it. onLayout splits the height into bands for the maximum label,
 * the wave, the minimum label and the time labels, and subclasses paint into them with drawTarget,
 * drawTimeBar and drawCurrentTime.
 */
package it.brinotor.tideAndCurrent;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.android.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class TCBaseView extends View implements DatePickerDialog.OnDateSetListener {

	protected float maxvalue;
	protected float minvalue;
	protected long gmt_offset;
	protected long current_millis;
	protected float normvalue;

	protected Calendar base_time;
	
	protected final int minutespersample = 3;

	protected int samples_no;

	protected int local_min_height;
	protected int local_max_height;
	protected int time_height;
	protected int wave_top;
	protected int wave_bottom;

	protected float minute;
	protected int sample_start;
	protected int sample_end;
	protected float pixelspersample;
	
	protected final float wave_margin_proportion = 0.1f;
	
	protected int min_text_size;
	protected int max_text_size;
	protected int text_margin;

	protected Paint paint;
	
	protected float density;
	protected Drawable target;
	
	protected Path path;
	
	protected Typeface font_bold;
	protected Typeface font_normal;
	
	public TCBaseView(Context context, Calendar date) {
		super(context);

		Calendar now = Calendar.getInstance();
		// The local zone offset and the moment drawCurrentTime marks are both taken once here and
		// never updated.
		gmt_offset = now.getTimeZone().getOffset(now.getTimeInMillis());
		now.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Log.e("TCBaseView", String.format("%tc", now));
		current_millis = now.getTimeInMillis();
		base_time = (Calendar)date.clone();
		Log.e("TCBaseView", String.format("Base time: %tc", base_time));
		// Seven days at three minutes each: 24 × 60 / 3 × 7 = 3360 samples.
		samples_no = 24 * 60 / minutespersample * 7; // 7 days
		// Runs before layout, while pixelspersample is still zero: getWidth() / 2 is the integer
		// 0, 0 / 0f is NaN, and its int cast is 0, so the range starts empty.
		setMinute(0);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.CENTER);
		
		path = new Path();
		
		font_bold   = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		font_normal = Typeface.SANS_SERIF;
	
		target = context.getResources().getDrawable(R.drawable.target);
		
		density = context.getResources().getDisplayMetrics().density;
	}

	public float getMinute() {
		return minute;
	}

	// set currente minute
	public void setMinute(float minute) {
		// Clamps the value to 0..samples_no - 1 using its integer part: -0.5 becomes 0, and 3359.5
		// becomes 3359 with 3360 samples.
		this.minute = minute;
		int i = (int)minute;
		if (i <= 0) {
			i = 0;
			this.minute = 0;
		}
		if (i >= samples_no - 1)
			this.minute = samples_no - 1;
		initSampleRange();
		invalidate();
	}

	protected void initSampleRange() {
		// Uses half the width in samples on each side: with a width of 480 and one pixel per
		// sample, minute 1000 shows samples 760 to 1240.
		int range = (int) (getWidth() / 2 / pixelspersample);
		sample_start = (int) minute - range;
		sample_end = (int) minute + range;
	}

	// moving
	public void moveByDelta(float delta) {
		// Subtracting delta means a drag to the right moves to earlier samples: 30 pixels right
		// goes back 30 samples, or 90 minutes.
		setMinute(minute - delta);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			int height = (bottom - top);
			getWidth();
			
			// For a height of 320 each band is 40, the wave runs from 40 to 240, text_margin is 4,
			// and the 28 pixels of text split into 16 for max and 12 for min. Bands that would be
			// shorter than 25 are raised to 25.
			local_max_height = height / 8;
			local_min_height = height / 8;
			time_height = height / 8;
			if (time_height < 25)
			{
				local_max_height = 25;
				local_min_height = 25;
				time_height = 25;
			}
			
			wave_top = local_max_height;
			wave_bottom = height - time_height - local_min_height;

			text_margin = local_min_height / 10;

			int text_height_sum = local_min_height - 3 * text_margin;
			max_text_size = text_height_sum * 4/7;
			min_text_size = text_height_sum * 3/7;
			
			// Must be set before initSampleRange runs, which divides by it.
			pixelspersample = (float) 1;
			initSampleRange();
		}
	}
	
	protected void drawTarget(Canvas canvas, float value)
	{
		float range = (wave_bottom - wave_top);
		float margin = range * wave_margin_proportion;
		float wave_bottom_margin = wave_bottom - margin;
		// With minvalue 0, normvalue 2, value 1 and the wave from 40 to 240, the inset area runs
		// from 60 to 220 and the target's centre lands at 140.
		float wave_range_margin = range - 2.0f*margin;
		// normvalue is the span above minvalue. The wave area is inset by 10% at top and bottom,
		// and the target is centred on y.
		float y = wave_bottom_margin - ((value - minvalue) / normvalue * wave_range_margin) - target.getIntrinsicHeight() / 2;
		float x = getWidth()/2 - target.getIntrinsicWidth()/2;
		
		target.setBounds((int)x, (int)y, (int)(x + target.getIntrinsicWidth()), (int)
				(y + target.getIntrinsicHeight()));
		target.draw(canvas);
	}
	
	/*
	 * Shared touch handling: a horizontal drag moves the current minute
	 */
	protected float action_start_x;
	protected float action_start_y;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each move applies only the distance since the previous event and then re-anchors there;
		// other actions return false and are not consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			action_start_x = event.getX();
			action_start_y = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaX = event.getX() - action_start_x;
			moveByDelta(deltaX);
			action_start_x = event.getX();
			action_start_y = event.getY();
			break;
		default:
			return false;
		}
		return true;
	}
	
	// utility
	protected String sampleToTime(int sample)
	{
		String ret = new String();
		// Sample 25 is 75 minutes, giving 01:15; hours wrap every 24, so sample 500 (1500 minutes)
		// gives 01:00.
		int min = (sample * minutespersample) % 60;
		int hour = ((sample * minutespersample) / 60) % 24;
		
		if (hour < 10)
			ret += ("0" + hour + ":");
		else
			ret += (hour + ":");
		
		if (min < 10)
			ret += ("0" + min);
		else
			ret += min;

		return ret;
	}
	
	// utility
		protected String hourToString(int hour)
		{
			String ret = new String();
			// For hours 0 to 23, hour / 12 == 0 selects 1 to 11 as AM; 17 gives 5PM.
			if (hour == 0) 
				ret = "12AM";
			else if (hour == 12)
				ret = "12PM";
			else if (hour / 12 == 0)
				ret = hour%12 + "AM";					
			else
				ret = hour%12 + "PM";
			return ret;
		}
	/*
	 * Draw time labels every four hours
	 */
	protected void drawTimeBar(long start_time, long end_time, Canvas canvas)
	{
		paint.setARGB(255, 128, 128, 128);
		paint.setTextSize((float)max_text_size);
		paint.setTypeface(font_normal);
		
		// The baseline is centred in the time band, which sits below the minimum-label band.
		float text_y = ((float)wave_bottom + (float)local_min_height + (float)((time_height - max_text_size) / 2) + (float)max_text_size);

		Calendar tmp = Calendar.getInstance();
		// Rounds start_time down to a multiple of four hours since the epoch, then moves it back
		// by the absolute local offset. With a positive offset this puts labels on local multiples
		// of four hours: with +2, 22:00 UTC shows as 12AM.
		long first_label = (start_time - start_time%(4*3600000));
		first_label -= java.lang.Math.abs(tmp.getTimeZone().getOffset(tmp.getTimeInMillis()));
		for (long i = first_label; i < end_time; i = i + (4*3600000)) {			
			tmp.setTimeInMillis(i);
			// Milliseconds to pixels: one sample per 180000 ms, times pixelspersample.
			float x = ((float)(i - start_time) / (float)(minutespersample*60*1000))*pixelspersample;
			canvas.drawText(String.format("%tl%s", tmp, (tmp.get(Calendar.AM_PM) == 0 ? "AM" : "PM")), x, text_y, paint);
		}

	}

	/*
	 * Draw current time vertical bar
	 */
	protected void drawCurrentTime(long startTime, long endTime, Canvas canvas)
	{
		// Draws only when the moment recorded at construction falls inside the window; x uses the
		// same millisecond-to-pixel mapping as the time labels.
		if (current_millis >= startTime && current_millis <= endTime)
		{
			float x;
			Calendar tmp_calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
			tmp_calendar.setTimeInMillis(startTime);
			Log.e("NTideView", String.format("start_time: %tc", tmp_calendar));
			tmp_calendar.setTimeInMillis(current_millis);
			Log.e("NTideView", String.format("current_millis: %tc", tmp_calendar));
			tmp_calendar.setTimeInMillis(endTime);
			Log.e("NTideView", String.format("end_time: %tc", tmp_calendar));
			x = ((float)(current_millis - startTime) / (float)(minutespersample*60*1000))*pixelspersample;
			paint.setARGB(255, 0, 0, 0);
			paint.setStrokeWidth(3.0f);
			canvas.drawLine(x, wave_top, x, wave_bottom, paint);
		}
	}

}
