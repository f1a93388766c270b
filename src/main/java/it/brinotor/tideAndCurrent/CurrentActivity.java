/*
 * Portrait screen for one current station. It reads the station URL and X/Y from the intent and
 * builds the speed graph, sun-and-moon strip, direction dial and date view. It wires them so the
 * graph's sample changes reach the date, dial and strip, and date picks reach the graph, strip and
 * this activity. base_time holds the chosen day at GMT midnight and goes to the details screen on
 * button click. If building the views throws IllegalArgumentException, an error dialog closes the
 * activity.
 */
package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.common.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CurrentActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, NCurrentView.OnSampleChanged
{	
	private NCurrentView currentview;
	private String url;
	private int x, y;
	private Calendar base_time;
	private Current current;
	private NDateView dateview;
	private NCurrDirectionView currdir;
	private SunAndMoonView sunAndMoonView;
	
	/* (non-Javadoc)
	 * @see it.brinotor.tideAndCurrent.NCurrentView.OnSampleChanged#onSampleChanged(java.util.Calendar, it.brinotor.tideAndCurrent.Current.CurrentSample, boolean)
	 */
	@Override
	public void onSampleChanged(Calendar time, Current.CurrentSample cur,boolean isCurrentSpeedIncreasing)
	{
		// Passes one graph sample on to the other views; the sun-and-moon strip gets only the
		// time, with zero for its other values.
		dateview.setDate(time.getTimeInMillis());
		currdir.onSampleChanged(time, cur, isCurrentSpeedIncreasing);
		sunAndMoonView.onSampleChanged(time, 0.0f, 0.0f, 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		Bundle extras = getIntent().getExtras(); 
		url = extras.getString("CurrentURL");
		x = extras.getInt("X");
		y = extras.getInt("Y");
		
		// now is cut to the minute. base_time becomes GMT midnight of that instant, and gmt_now,
		// the graph's start time, is set 12 hours before now.
		Calendar now = Calendar.getInstance();
		Calendar gmt_now = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		now.set(Calendar.SECOND,0);
		now.set(Calendar.MILLISECOND,0);
		base_time = (Calendar)gmt_now.clone();
		base_time.setTimeInMillis(now.getTimeInMillis());
		base_time.set(Calendar.HOUR_OF_DAY, 0);
		base_time.set(Calendar.MINUTE, 0);
		now.setTimeInMillis(now.getTimeInMillis() - 12*60*60*1000);
		gmt_now.setTimeInMillis(now.getTimeInMillis());
		
		Current current = new Current(url);
		setContentView(R.layout.tidecurrentlayout);
		TextView label = (TextView)findViewById(R.id.tideCurrentStationName);
		String text = current.getStationName();
		// Long station names are cut to 20 characters plus an ellipsis, so a 25-character name
		// shows as 23 characters.
		if(text.length() > 20)
		{
			text = text.substring(0, 20).concat("...");
		}
		
		label.setText(text);
		Button details = (Button)findViewById(R.id.tideCurrentDetails);
		details.setOnClickListener(this);
		// NCurrentView throws IllegalArgumentException when a day of prediction is missing; the
		// catch drops the details button and shows a dialog whose OK finishes the activity.
		try
		{
			RelativeLayout graph_area = (RelativeLayout)findViewById(R.id.tideCurrentGraphArea);
			currentview = new NCurrentView(this, gmt_now, current);
			graph_area.addView(currentview);
			
			RelativeLayout time_line_area = (RelativeLayout)findViewById(R.id.tideCurrentTimeLineArea);
			sunAndMoonView = new SunAndMoonView(this, gmt_now, current);
			time_line_area.addView(sunAndMoonView);
			
			RelativeLayout display_area = (RelativeLayout)findViewById(R.id.tideCurrentDisplayArea);
			currdir = new NCurrDirectionView(this, null);
			display_area.addView(currdir);

			RelativeLayout date_area = (RelativeLayout)findViewById(R.id.tideCurrentDateArea);
			dateview = new NDateView(this);
			date_area.addView(dateview);
		
			// Must run after dateview, currdir and sunAndMoonView exist, because setting the
			// listener calls onSampleChanged on this activity at once.
			currentview.setOnSampleChangeListener(this);
			dateview.addOnDateSetListener(currentview);
			dateview.addOnDateSetListener(sunAndMoonView);
			dateview.addOnDateSetListener(this);
			
			// Minutes since gmt_now, about 12 hours, less 8 hours: 720 - 480 gives 240, the value
			// NCurrentView also selects after a date change.
			long minute = (Calendar.getInstance().getTimeInMillis() - gmt_now.getTimeInMillis()) / (60 * 1000) - 8 * 60;
			currentview.setMinute(minute);
		}
		catch (IllegalArgumentException iae)
		{
			ViewGroup vg = (ViewGroup)findViewById(R.id.tideCurrentTopBar);
			vg.removeView(details);
			AlertDialog ad = Utils.buildErrorForMessage(this, getResources().getString(R.string.error),
					getResources().getString(R.string.alert_no_data_for_graph));
			final Activity activity = this;
			ad.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
	        {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which)
	        	{
	        		dialog.dismiss();
	        		activity.finish();
	        	}
	        });
			ad.show();			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) 
	{
		// Hands the details screen the same station extras plus base_time in milliseconds.
		Intent intent = new Intent(this, TCDetalsActivity.class);
		intent.putExtra("CurrentURL", url);
		intent.putExtra("X", x);
		intent.putExtra("Y", y);
		intent.putExtra("time", base_time.getTimeInMillis());
		startActivity(intent);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		// Moves base_time to the picked date in its GMT calendar and keeps its hour and minute.
		base_time.set(Calendar.YEAR, year);
		base_time.set(Calendar.MONTH, monthOfYear);
		base_time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	}
}
