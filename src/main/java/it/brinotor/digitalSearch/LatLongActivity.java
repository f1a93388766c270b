/*
 * Lets the user pick a latitude and longitude on twelve NumberPicker wheels, six for each axis:
 * degrees, whole minutes, three decimal digits of the minutes, and the hemisphere. onCreate
 * converts the map centre from the "mCenterX"/"mCenterY" extras to a Location and formats it with
 * Utils.LatLongRepForLatLong. It then parses that text back into digits to preset the wheels.
 * onClick turns the wheels into signed decimal degrees, sends them to the parent activity, clears
 * autoCenter and closes the screen.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.NavManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NumberPicker;
import it.brinotor.common.Utils;

import java.util.StringTokenizer;
import java.util.Vector;

public class LatLongActivity extends Activity implements View.OnClickListener{
	
	private NumberPicker lat1;
	private NumberPicker lat2;
	private NumberPicker lat3;
	private NumberPicker lat4;
	private NumberPicker lat5;
	private NumberPicker lat6;
	private NumberPicker lon1;
	private NumberPicker lon2;
	private NumberPicker lon3;
	private NumberPicker lon4;
	private NumberPicker lon5;
	private NumberPicker lon6;
	private int centerX;
	private int centerY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latlongsearch);
		Button done = (Button)findViewById(R.id.latlongDoneButton);
		done.setOnClickListener(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		lat1 = (NumberPicker)findViewById(R.id.LatN01);
		lat2 = (NumberPicker)findViewById(R.id.LatN02);
		lat3 = (NumberPicker)findViewById(R.id.LatN03);
		lat4 = (NumberPicker)findViewById(R.id.LatN04);
		lat5 = (NumberPicker)findViewById(R.id.LatN05);
		lat6 = (NumberPicker)findViewById(R.id.LatN06);
		lon1 = (NumberPicker)findViewById(R.id.LonN01);
		lon2 = (NumberPicker)findViewById(R.id.LonN02);
		lon3 = (NumberPicker)findViewById(R.id.LonN03);
		lon4 = (NumberPicker)findViewById(R.id.LonN04);
		lon5 = (NumberPicker)findViewById(R.id.LonN05);
		lon6 = (NumberPicker)findViewById(R.id.LonN06);
		
		// Each label array matches a range set below: latitude degrees 0–75 (76 labels), longitude
		// degrees 0–179 (180 labels), minutes 0–59, single digits 0–9, and two hemisphere letters
		// with index 0 for N or E.
		String[] latDegValues = new String[76];
		String[] latMinValues = new String[60];
		String[] latSecValues = new String[10];
		String[] latNSValues = new String[2];
		latNSValues[0] = "N";
		latNSValues[1] = "S";
		String[] lonDegValues = new String[180];
		String[] lonEWValues = new String[2];
		lonEWValues[0] = "E";
		lonEWValues[1] = "W";
		for(int i = 0; i < latDegValues.length; i++)
			latDegValues[i] = i+"°";
		
		for(int i = 0; i < lonDegValues.length; i++)
			lonDegValues[i] = i+"°";	
		
		for(int i = 0; i < latMinValues.length; i++)
			latMinValues[i] = i+".";
		
		for(int i = 0; i < latSecValues.length; i++)
			latSecValues[i] = i+"'";
		
		lat1.setRange(0,75,latDegValues);
		lat2.setRange(0,59,latMinValues);
		// The first two decimal-digit wheels show plain numbers. Only the third uses the
		// latSecValues labels.
		lat3.setRange(0,9);
		lat4.setRange(0,9);
		lat5.setRange(0,9,latSecValues);
		lat6.setRange(0,1,latNSValues);
		lon1.setRange(0,179,lonDegValues);
		// Longitude minutes reuse the latitude labels because both cover 0–59.
		lon2.setRange(0,59,latMinValues);
		lon3.setRange(0,9);
		lon4.setRange(0,9);
		lon5.setRange(0,9,latSecValues);
		lon6.setRange(0,1,lonEWValues);
		
		Bundle b = getIntent().getExtras();
		int centerX = b.getInt("mCenterX");
		int centerY = b.getInt("mCenterY");
		Location latlon = NavManager.mMtoLatLong(new Point(centerX, centerY));
		float latValue = (float)latlon.getLatitude();
		float lonValue = (float)latlon.getLongitude();
		// Element 0 must be the latitude and element 1 the longitude, each laid out as degrees,
		// "°", minutes, ".", three digits and then the hemisphere letter. For example,
		// "45°07.123N" splits into "45", then "07" and "123N".
		Vector<String> ll = Utils.LatLongRepForLatLong(latlon);
		StringTokenizer latitude = new StringTokenizer(ll.elementAt(0),"°");
		StringTokenizer longitude = new StringTokenizer(ll.elementAt(1),"°");
		String latDeg = latitude.nextToken();
		String lonDeg = longitude.nextToken();
		String latP = latitude.nextToken();
		String longP = longitude.nextToken();
		StringTokenizer latitudeP = new StringTokenizer(latP,".");
		StringTokenizer longitudeP = new StringTokenizer(longP,".");
		String lap = latitudeP.nextToken().trim();
		String lop = longitudeP.nextToken().trim();
		String las =  latitudeP.nextToken().trim();
		String los = longitudeP.nextToken().trim();
		// Math.abs drops any minus sign from the degrees, since the hemisphere wheel carries the
		// sign instead.
		lat1.setCurrent(Math.abs(new Integer(latDeg)));
		lon1.setCurrent(Math.abs(new Integer(lonDeg)));
		lat2.setCurrent(new Integer(lap));
		lon2.setCurrent(new Integer(lop));
		// Characters 0 to 2 after the dot are the tenths, hundredths and thousandths of a minute,
		// and character 3 is the hemisphere letter.
		String latTenths = ""+las.charAt(0);
		String latHundredths = ""+las.charAt(1);
		String latThousandths = ""+las.charAt(2);
		lat3.setCurrent(new Integer(latTenths));
		lat4.setCurrent(new Integer(latHundredths));
		lat5.setCurrent(new Integer(latThousandths));
		// Only 'N' selects index 0, and any other letter selects S. The longitude check below
		// treats 'E' the same way.
		if(las.charAt(3) == 'N') 
			lat6.setCurrent(0);
		else
			lat6.setCurrent(1);
		lon3.setCurrent(new Integer(""+los.charAt(0)));
		lon4.setCurrent(new Integer(""+los.charAt(1)));
		lon5.setCurrent(new Integer(""+los.charAt(2)));
		if(los.charAt(3) == 'E')
			 lon6.setCurrent(0);
		else
			lon6.setCurrent(1);
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View v) {
		int latDegrees = lat1.getCurrent();
		float latMinutes = (float)lat2.getCurrent();
		float latTenths = (float)lat3.getCurrent()/10;
		float latHundredths = (float)lat4.getCurrent()/100;
		float latThousandths = (float)lat5.getCurrent()/1000;
		// Decimal minutes are divided by 60 and added to the degrees. For example, 45°, 7 minutes
		// and digits 1, 2, 3 give 45 + 7.123/60 ≈ 45.1187.
		float latitude = latDegrees+(latMinutes+latTenths+latHundredths+latThousandths)/60;
		int lonDegrees = lon1.getCurrent();
		float lonMinutes = (float)lon2.getCurrent();
		float lonTenths = (float)lon3.getCurrent()/10;
		float lonHundredths = (float)lon4.getCurrent()/100;
		float lonThousandths = (float)lon5.getCurrent()/1000;
		float longitude = lonDegrees+(lonMinutes+lonTenths+lonHundredths+lonThousandths)/60;
		// Hemisphere index 1 (S or W) makes the value negative.
		if(lat6.getCurrent() == 1)
			latitude = latitude*-1;
		if(lon6.getCurrent() == 1)
			longitude = longitude*-1;
		Intent i = new Intent();
		Bundle b = new Bundle();
		// The float values are widened to double for the extras.
		b.putDouble("Latitude", latitude);
	    b.putDouble("Longitude", longitude);
	    b.putInt("iconid", R.drawable.latandlong_);
	    i.putExtras(b);
	    // MOVETOLATLON goes to the parent activity, not to this one's caller.
	    getParent().setResult(CommonBase.MOVETOLATLON,i);
		// autoCenter is cleared on the NLocationManager singleton. Any exception from this is only
		// printed, and the screen still finishes.
		try{
			NLocationManager.getInstance().autoCenter = false;
		}catch(Exception e){
			e.printStackTrace();
		}
		finish();
	}
	
}
