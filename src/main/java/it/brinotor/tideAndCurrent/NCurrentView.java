/*
 * Scrollable graph of predicted current speed for about seven days from a start time, built on
 * TCBaseView's time axis and sizes. The constructor joins native daily predictions into one sample
 * array. initMaxMinNorm gathers eight days of flood and ebb events and sets a speed range
 * symmetric about zero. onDraw paints the curve and marks each visible event with local time,
 * speed and a direction arrow. setMinute reports the selected sample to one listener, and a picked
 * date reloads a week of prediction.
 */
package it.brinotor.tideAndCurrent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.widget.DatePicker;

import com.facebook.android.R;

import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class NCurrentView extends TCBaseView
{	
	private Vector<Current.CurrentSample> flood_events;
	private Vector<Current.CurrentSample> ebb_events;
	private Bitmap direction;
	private int dirsize;
	private Current current;
	private Current.CurrentSample[] prediction;
	private OnSampleChanged listener;
	private final int[] gradient_colors = { Color.argb(255, 127, 198, 240),
									  		Color.argb(255, 11, 48, 98),
									  		Color.argb(255, 127, 198, 240) };  
	private LinearGradient gradient;
	private SettingsData settings;
	
	/**
	 * Receives the selected sample's time, the sample and whether its speed magnitude is rising
	 * toward the next one.
	 */
	public interface OnSampleChanged
	{
		public void onSampleChanged(Calendar time, Current.CurrentSample cur, boolean isCurrentSpeedIncreasing);
	}
	
	public NCurrentView(Context ctx, Calendar time, Current curr) throws IllegalArgumentException
	{
		super(ctx, time);
		current = curr;
		settings = new SettingsData(ctx.getResources().getString(R.string.real_app_name));
		Calendar now = (Calendar)time.clone();
		int hour = now.get(Calendar.HOUR_OF_DAY);

		// First sample kept on day one, at 20 samples per hour: 06:45 with 3 minutes per sample
		// gives 120 + 15 = 135.
		int sample_to_add = hour * 20 + (now.get(Calendar.MINUTE) / minutespersample);
		
		// 3360 is seven days of 480 samples; later days fill from index 0, and anything past 3360
		// is dropped.
		samples_no = 3360;
		prediction = new Current.CurrentSample[samples_no];
		int predCount = 0;
		
		for(int d = 0; d < 8; d++)
		{
			Current.CurrentSample[] pred_array =  current.getDailyPrediction(now);
			// A day without prediction stops construction; CurrentActivity catches the exception
			// and shows an error.
			if(pred_array == null)
				throw new IllegalArgumentException("Not enought data");			

			if(d > 0)
				sample_to_add = 0;
			
			for(int i = sample_to_add; i < pred_array.length; ++i)
			{
				if(predCount < samples_no)
				{ 
					prediction[predCount++] = pred_array[i];
				}
			}
			now.add(Calendar.HOUR_OF_DAY, 24);
		}
		
		this.listener = null;
	
		flood_events = new Vector<Current.CurrentSample>();
		ebb_events = new Vector<Current.CurrentSample>();
		
		direction = BitmapFactory.decodeResource(getResources(), R.drawable.direction);
		int dh = direction.getHeight();
		int dw = direction.getWidth();
		dirsize = (dw > dh) ? dw : dh;
		
		initMaxMinNorm();
	}

	/**
	 * Runs from the constructor and after each date change, so it empties the event lists before
	 * refilling them from eight days of getDailyEvents starting at base_time's midnight.
	 */
	private void initMaxMinNorm()
	{
		/* Now find max and min value */
		flood_events.clear();
		ebb_events.clear();
		
		maxvalue = Float.MIN_VALUE;
		minvalue = Float.MAX_VALUE;
		
		Calendar now = (Calendar)base_time.clone();
		now.get(Calendar.AM_PM);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		
		Log.e("Current maxmin", String.format("%tc", now));

		for(int d = 0; d < 8; ++d)
		{
			long offset = now.getTimeInMillis();
			Current.CurrentSample[][] pred_array =  current.getDailyEvents(now);
			Current.CurrentSample[] flood = pred_array[Current.FLOOD_EVENTS];
			Current.CurrentSample[] ebb = pred_array[Current.EBB_EVENTS];
			
			for(int i = 0; i < flood.length; ++i)
			{
				Current.CurrentSample s = flood[i];
				// Event times come in minutes after midnight and are rewritten in place as
				// absolute milliseconds: 90 minutes becomes offset + 5,400,000.
				s.time = s.time * 60 * 1000 + offset;
				flood_events.add(s);
				if(s.speed > maxvalue)
					maxvalue = (float)s.speed;
			}
			for(int i = 0; i < ebb.length; ++i)
			{
				Current.CurrentSample s = ebb[i];
				s.time = s.time * 60 * 1000 + offset;
				ebb_events.add(s);
				if(s.speed < minvalue)
					minvalue = (float)s.speed;
			}
			now.setTimeInMillis(now.getTimeInMillis() + 24 * 60 * 60 * 1000);
		}
		
		// Makes the range symmetric: flood peak 2.5 and ebb low -3.0 give maxvalue 3.0, minvalue
		// -3.0 and normvalue 6.0, so -3 maps to the wave bottom, 0 to the middle and 3 to the top.
		maxvalue = Math.abs(maxvalue);
		minvalue = Math.abs(minvalue);
		maxvalue = (maxvalue > minvalue) ? maxvalue : minvalue;
		minvalue = -maxvalue;
		normvalue = 2.0f * maxvalue;
	}

	@Override
	public void setMinute(float minute)
	{
		super.setMinute(minute);
		// minute is used as a sample index. The listener hears only indexes inside prediction,
		// with the time set to base_time plus index times minutespersample minutes.
		int sample = (int)minute;
		if(listener != null && (sample >= 0) && sample < samples_no)
		{
			Calendar now = (Calendar)base_time.clone();
			now.add(Calendar.MINUTE, sample*minutespersample);
			listener.onSampleChanged(now, prediction[sample], isSpeedIncreasing(sample));
		}
	}
	
	/**
	 * Compares a sample's magnitude with the next one, or for the last sample the previous one
	 * with it: speeds -1.2 then -1.5 count as increasing. The last-sample case needs at least two
	 * samples.
	 */
	private boolean isSpeedIncreasing(int sample)
	{
		boolean result = false;
		
		if(sample < samples_no - 1)
		{
			if (Math.abs(prediction[sample].speed) < Math.abs(prediction[sample+1].speed))
				result = true;
			else 
				result = false;
		} 
		else
		{
			if (Math.abs(prediction[sample-1].speed) < Math.abs(prediction[sample].speed))
				result = true;
			else 
				result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if(changed)
		{
			// The vertical gradient runs light-dark-light from wave_top to wave_bottom and is
			// rebuilt only on layout change, since those bounds move with it.
			gradient = new LinearGradient(0.0f, wave_top, 0.0f, wave_bottom, gradient_colors, new float[] { 0.0f, 0.5f, 1.0f }, Shader.TileMode.CLAMP);
		}
	}
	
	@Override
	public void onDraw(Canvas c)
	{	
		float wave_area_height = wave_bottom - wave_top;
        float margin = wave_area_height * wave_margin_proportion;
        float wave_min_y = wave_bottom - margin;
        float wave_height = wave_area_height - 2 * margin;
     	   
        float flat = wave_top + wave_height / 2.0f + margin;
        paint.setShader(gradient);        		
        // Background first, then the curve, then a dark band under the wave that holds the ebb
        // labels.
        c.drawRect(0.0f, wave_top, getWidth(), wave_bottom, paint);
        paint.setShader(null);    
        
        drawCurve(c);
        
		paint.setARGB(255, 11, 48, 90);
        c.drawRect(0.0f, wave_bottom, getWidth(), wave_bottom+local_min_height, paint);
        
		Current.CurrentSample s;
		long now = base_time.getTimeInMillis();
		// An event is drawn only if it is in the visible window, not before base_time and within
		// seven days of it.
		long end_time = now + 7 * 24 * 60 * 60 * 1000;
		long start_time = now + sample_start * minutespersample * 60 * 1000;
		long stop_time = now + sample_end * minutespersample * 60 * 1000;
		float y, x;
		String string;
		
		paint.setARGB(255, 0x0, 0x0, 0x0);

		for(int i = 0; i < flood_events.size(); ++i)
		{
			s = flood_events.elementAt(i);
			if(s.time >= start_time && s.time >= now)
			{
				// The break relies on events being in ascending time order, as they are appended
				// day by day.
				if(s.time > stop_time || s.time > end_time)
					break;
				y = max_text_size + text_margin;
				/* one sample every 3 minutes */
				x = (s.time - start_time) / 180000.0f * pixelspersample;
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				final Calendar event_time = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
				event_time.setTimeInMillis(s.time);
				event_time.setTimeZone(Calendar.getInstance().getTimeZone());
				string = String.format("%tH:%<tM", event_time);
				c.drawText(string, x, y, paint);
				
 				y += text_margin + min_text_size;
				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				string = Utils.getSpeedText(s.speed, settings);				
				c.drawText(string, x, y, paint);
				
			    c.save();
		        // The arrow sits on the curve at the event's speed and is turned by its direction;
		        // save and restore keep the translation and rotation off later drawing.
		        y = wave_min_y - ((float)s.speed - minvalue) / normvalue * wave_height;
		        c.translate(x, y);
				c.rotate((float)s.direction, 0.0f, .0f);
				c.drawBitmap(direction, null,
						new Rect(-direction.getWidth() / 2,
								 -direction.getHeight() / 2,
								 direction.getWidth() / 2,
								 direction.getHeight() / 2), paint);
				c.restore();
			}
		}
		// Ebb events are labelled in white: the time just below wave_bottom and the speed at the
		// foot of the dark band.
		paint.setARGB(0xff, 0xff, 0xff, 0xff);
		for(int i = 0; i < ebb_events.size(); ++i)
		{
			s = ebb_events.elementAt(i);
			if(s.time >= start_time && s.time >= now)
			{
				if(s.time > stop_time || s.time > end_time)
					break;
				y = wave_bottom + text_margin + max_text_size;
				x = (s.time - start_time) / 180000.0f * pixelspersample;
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				final Calendar event_time = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
				event_time.setTimeInMillis(s.time);
				event_time.setTimeZone(Calendar.getInstance().getTimeZone());
				string = String.format("%tH:%<tM", event_time);
				c.drawText(string, x, y, paint);
				
				y = wave_bottom + local_min_height - text_margin;
				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				string = Utils.getSpeedText(s.speed, settings);
				c.drawText(string, x, y, paint);
				
			    c.save();
		        y = wave_min_y - ((float)s.speed - minvalue) / normvalue * wave_height;
		        c.translate(x, y);
		        c.rotate((float)s.direction, 0.0f, 0.0f);
				c.drawBitmap(direction, null,
						new Rect(-direction.getWidth() / 2,
								 -direction.getHeight() / 2,
								 direction.getWidth() / 2,
								 direction.getHeight() / 2), paint);
				c.restore();
			}
		}
		drawCurrentTime(start_time, stop_time, c);
		drawTimeBar(start_time, stop_time, c);
		// The target uses the selected sample's speed, so minute must index into prediction.
		drawTarget(c, (float)(prediction[(int)minute].speed));		
	}
	
	private void drawCurve(Canvas c)
	{
		int sample = sample_start;
		
		float wave_area_height = wave_bottom - wave_top;
        float margin = wave_area_height * wave_margin_proportion;
        float wave_min_y = wave_bottom - margin;
        float wave_height = wave_area_height - 2 * margin;
     	
        float flat = wave_top + wave_height / 2.0f + margin;
        float y = flat;
        float x = 0.0f;
		path.reset();
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((int)(2 * density));
		
		paint.setARGB(0xff, 0xe0, 0xff, 0xff);
		c.drawLine(0.0f, y, getWidth(), y, paint);
		paint.setARGB(255, 0xff, 0xff, 0xff);
		
		// When the window starts before the data, a flat zero-speed line covers the gap:
		// sample_start -10 draws flat to x = 10 times pixelspersample, then starts at sample 0.
		if(sample < 0)
		{
			path.moveTo(0.0f, y);
			x = -(float)sample * pixelspersample;
			path.lineTo(x, y);
			sample = 0;
		}
		else
		{
			x = 0.0f;
			y = wave_min_y - ((float)prediction[sample].speed - minvalue) / normvalue * wave_height;
			path.moveTo(x, y);
			x += pixelspersample;	
			++sample;
		}
				
        for(; sample <= sample_end && sample < prediction.length; ++sample)
        {
        	y = wave_min_y - ((float)prediction[sample].speed - minvalue) / normvalue * wave_height;
        	path.lineTo(x, y);
        	x += pixelspersample;
        }
        // If the predictions end before sample_end, the path drops to the zero line and runs flat
        // to sample_end's x.
        if(sample < sample_end)
        {	
        	sample = sample_end;
        	path.lineTo(x - pixelspersample, flat);
        	path.lineTo(sample * pixelspersample, flat);
        }
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
	}
	
	public void setOnSampleChangeListener(OnSampleChanged sc)
	{
		listener = sc;
		// Reports the current selection at once so the new listener starts in step; sc must not be
		// null.
		listener.onSampleChanged(base_time, prediction[(int)minute], isSpeedIncreasing((int)minute));
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		int max_year = 2018;

		// Years after 2018 get an error dialog instead of a reload.
		if(year <= max_year)
		{	
			/* the get() calls force the calendar fields to be recomputed */
			base_time.setTimeInMillis(base_time.getTimeInMillis() + ((int)getMinute())*60*1000*minutespersample);
			base_time.setTimeZone(TimeZone.getDefault());
			base_time.get(Calendar.DAY_OF_MONTH);
			base_time.set(year, monthOfYear, dayOfMonth);
			base_time.get(Calendar.DAY_OF_MONTH);
			base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			base_time.get(Calendar.DAY_OF_MONTH);
			base_time.setTimeInMillis(base_time.getTimeInMillis() - 12*60*60*1000);
			base_time.get(Calendar.DAY_OF_MONTH);
			// A whole week is fetched at once, and samples_no follows its length instead of 3360.
			prediction = current.getWeekCurrentPrediction(base_time);
			samples_no = prediction.length;
			initMaxMinNorm();
			setMinute(240.0f);
		} 
		else
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle(getResources().getString(R.string.error));
			alert.setMessage(getResources().getString(R.string.alert_prev_date));
			alert.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
				}    
			});
			alert.show();  
		}
	}
}
