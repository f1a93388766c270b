/*
 * Shows a tide graph for one station with linked height, date and sun-and-moon views, and opens
 * TCDetalsActivity for a week of details. onCreate builds a Tide from the TideURL extra and wires
 * the views together. The graph reports its selected sample through onSampleChanged, and the date
 * view notifies the graph, the sun-and-moon view and this activity when a date is picked.
 * base_time holds the GMT midnight handed to the details screen.
 */
package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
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

public class TideActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, NTideView.OnSampleChanged {
	private NTideView tideview;
	private NTideHeightView tideheight;
	private NDateView dateview;
	private SunAndMoonView sunAndMoonView;
	private ViewGroup main;
	private int x;
	private int y;
	private Calendar base_time;
	private String url;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Get tide stations url;
		Bundle b = getIntent().getExtras();
		url = b.getString("TideURL");
		x = b.getInt("X");
		y = b.getInt("Y");

		// get current time
		Calendar localTime = Calendar.getInstance();
		Calendar gmtTime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		
		localTime.set(Calendar.SECOND, 0);
		localTime.set(Calendar.MILLISECOND, 0);
		
		// base_time becomes now in GMT, then is cut to 00:00 GMT of the current GMT day, which can
		// differ from the device's local day.
		base_time = (Calendar) gmtTime.clone();
		base_time.setTimeInMillis(localTime.getTimeInMillis());
		base_time.set(Calendar.HOUR_OF_DAY, 0);
		base_time.set(Calendar.MINUTE, 0);
		base_time.set(Calendar.SECOND, 0);
		base_time.set(Calendar.MILLISECOND, 0);
		// The graph start, gmtTime, is set to 12 hours before now, with seconds zeroed.
		localTime.setTimeInMillis(localTime.getTimeInMillis() - 12L * 3600 * 1000);
		gmtTime.setTimeInMillis(localTime.getTimeInMillis());

		// create the tide station
		Tide tide = new Tide(url);

		// Create a view for the graph

		setContentView(R.layout.tidecurrentlayout);
		
		TextView text = (TextView) findViewById(R.id.tideCurrentStationName);
		String n = tide.getStationName();
		if (n.length() > 20) {
			n = n.substring(0, 20).concat("...");
		}
		text.setText(n);
		
		Button details = (Button) findViewById(R.id.tideCurrentDetails);
		details.setOnClickListener(this);

		try {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.tideCurrentGraphArea);
			tideview = new NTideView(this, gmtTime, tide);
			layout.addView(tideview);

			layout = (RelativeLayout) findViewById(R.id.tideCurrentTimeLineArea);
			sunAndMoonView = new SunAndMoonView(this, gmtTime, tide);
			layout.addView(sunAndMoonView);
			
			
			layout = (RelativeLayout) findViewById(R.id.tideCurrentDisplayArea);
			tideheight = new NTideHeightView(this, null);
			layout.addView(tideheight);
			
			layout = (RelativeLayout) findViewById(R.id.tideCurrentDateArea);
			dateview = new NDateView(this);
			layout.addView(dateview);

			tideview.setOnSampleChangeListener(this);
			// All three listeners are notified when a date is picked, in this order.
			dateview.addOnDateSetListener(tideview);
			dateview.addOnDateSetListener(sunAndMoonView);
			dateview.addOnDateSetListener(this);
			// The minutes from the graph start to now come to 720, because the start is 12 hours
			// back. Subtracting 480 means setMinute gets 240.
			long min = ((Calendar.getInstance().getTimeInMillis() - gmtTime.getTimeInMillis()) / (60*1000)) - 480;
			tideview.setMinute(min);
		} catch (IllegalArgumentException e) {
			ViewGroup v = (ViewGroup) findViewById(R.id.tideCurrentTopBar);
			v.removeView(details);

			final Activity activity = this;
			
			AlertDialog ad = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_prev_date));
			ad.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    	dialog.dismiss();  
				    	activity.finish();
					}
				});
			ad.show();
		}
		
	}
	
	public void onClick(View v) {
		Intent intent = new Intent(this, TCDetalsActivity.class);
		intent.putExtra("TideURL", url);
		intent.putExtra("X", x);
		intent.putExtra("Y", y);
		// TCDetalsActivity truncates this to GMT midnight again before counting its seven days.
		intent.putExtra("time", base_time.getTimeInMillis());
		Log.e("Tide Activity", String.format("%tc", base_time));
		startActivity(intent);
	}

	/**
	 * Moves base_time to the picked day and keeps its 00:00 GMT time, so the next details screen
	 * starts on that day. monthOfYear is zero-based, as Calendar.MONTH expects.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		base_time.set(Calendar.YEAR, year);
		base_time.set(Calendar.MONTH, monthOfYear);
		base_time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	}

	/**
	 * Forwards the graph's selected sample to the date, height and sun-and-moon views, so all of
	 * them show the same moment.
	 */
	public void onSampleChanged(Calendar date, float value, float percent, int direction) {
	    dateview.setDate(date.getTimeInMillis());
	    tideheight.onSampleChanged(date, value, percent, direction);
	    sunAndMoonView.onSampleChanged(date, value, percent, direction);
	}
}
