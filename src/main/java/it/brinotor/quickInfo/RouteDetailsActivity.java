/*
 * Shows the detail screen for one stored route: an editable name, the total length, the estimated
 * time and fuel at the configured cruising speed, and one row for each pair of consecutive
 * waypoints. onCreate loads the route from the dbId intent extra and fills every view from the
 * route's points and from a SettingsData read under the app-name string. The save button, the back
 * key, the hard keyboard being hidden and the share button all check the name field and commit the
 * route. A changed name that commits successfully is reported as ROUTEMODIFIED with a routeId
 * extra, while a failed commit restores the old name and shows an already-exists error. Delete
 * asks for confirmation, removes the route and returns ROUTEDELETED.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.settings.SettingsData;

import java.text.NumberFormat;
import java.util.Vector;

/**
 * Hosts the route screen and is the click listener for its save, delete and share buttons,
 * dispatching on the view id in onClick.
 */
public class RouteDetailsActivity extends Activity implements View.OnClickListener {
	private Route route;
	private EditText routeName;
	private SettingsData settings;
	/**
	 * Gets two strings per segment in onCreate: first the distance text, then the bearing text, in
	 * waypoint order.
	 */
	private Vector<String> info;
	private AlertDialog.Builder alert;
	/**
	 * Lets the anonymous delete-confirmation listener reach this activity for removeFromDb and
	 * setResult.
	 */
	private RouteDetailsActivity thisActivity;
	private AlertDialog dialog;
	/**
	 * Result codes this activity returns; callers read the routeId extra that comes with each of
	 * them.
	 */
	public static final int ROUTEMODIFIED = 0;
	public static final int ROUTEDELETED = 1;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		thisActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routedetails);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		settings = new SettingsData(getString(R.string.real_app_name));
		// The launching intent must carry the route's database id as an int extra named dbId; the
		// same extra is read again by shareAction.
		int routeId =  getIntent().getExtras().getInt("dbId");
		ImageView im=(ImageView) findViewById(R.id.RouteIcon);
		// Gives the icon initial focus, so the name field does not take focus when the screen
		// opens.
		im.setFocusableInTouchMode(true);
		im.requestFocus();
		route = (Route) Utils.buildGenericItemFromId(this, routeId);
		routeName = (EditText) findViewById(R.id.routeNameET);
		routeName.setText(route.getName());
		info = new Vector<String>();
		TextView totalLength = (TextView) findViewById(R.id.routelenghtvalue);
		totalLength.setText(getTotalLengthText());
		TextView totalTime = (TextView) findViewById(R.id.routeTimeValue);
		TextView totalCons = (TextView) findViewById(R.id.routeTotalConsumptionValue);
		totalTime.setText(getTotalTime());
		totalCons.setText(getTotalCons());
		TextView cruisingSpeed = (TextView) findViewById(R.id.routeCruisingSpeedValue);
		TextView fuelCons = (TextView) findViewById(R.id.routeFuelConsumptionValue);
		cruisingSpeed.setText(settings.cruisingSpeed + "." + settings.cruisingSpeedDecimal + " " + settings.getSpeedUnits());
		fuelCons.setText(settings.fuelConsumption + "." + settings.fuelConsumptionDecimal + " " + settings.getFuelPerHourUnits());
		Button save = (Button) findViewById(R.id.routesave);
		Button delete = (Button) findViewById(R.id.routedelete);
		Button share = (Button) findViewById(R.id.routeshare);
		save.setOnClickListener(this);
		delete.setOnClickListener(this);
		share.setOnClickListener(this);
		LinearLayout l = (LinearLayout) findViewById(R.id.routeDetailsLinear);
		int index =1;
		// Each segment joins waypoint i to i+1, so n points give n-1 rows numbered from 1; with
		// fewer than two points no rows are added.
		for(int i=0; i<route.getPoints().size()-1; i++) {
			Point p1=route.getPoints().elementAt(i).getPoint();
			Point p2=route.getPoints().elementAt(i+1).getPoint();
		 l.addView(new WpInfo(this,p1.x,p1.y,p2.x,p2.y,index));
		 NumberFormat nf=NumberFormat.getInstance();
		 nf.setMaximumFractionDigits(2);
		 info.add(Utils.getDistanceText(NavManager.getDistance(p1.x, p1.y, p2.x, p2.y),settings));
		 info.add(nf.format(NavManager.getBearing(p1.x, p1.y, p2.x, p2.y))+"\u00b0");
		 index++;
		}
		// Default result when the user leaves without a successful rename; the save paths replace
		// it with ROUTEMODIFIED.
		setResult(Activity.RESULT_OK);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only a back press is handled here, and the method returns true for every key, so any
	    // other key is consumed without reaching the superclass.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
	      String originalName = route.getName();
	      // An empty name blocks leaving: the alert is shown and the activity stays open.
	      if(routeName.getText().length()==0){
	  		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
			alertS.setTitle(this.getResources().getString(R.string.error));
			alertS.setMessage(this.getResources().getString(R.string.alert_insert_name));
			alertS.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
			}
		});
			alertS.show();
		}
	      else {
		    	// Unchanged name: the route is committed as is and the back press is forwarded
		    	// without changing the result set so far.
		    	if (routeName.getText().toString().equals(route.getName())) {
		    		route.setName(originalName);
		    		route.commitOnDb(this);
		       		reallyBack(keyCode, event);
		    	} else {
		    		// Clearing temp before the commit keeps the route once it has been saved under
		    		// a user-chosen name.
		    		route.setName(routeName.getText().toString());
		    		route.temp = false;
		    		// commitOnDb returning false is treated as a name clash; the in-memory name is
		    		// rolled back so the route keeps its stored name.
		    		boolean done = route.commitOnDb(this);
		    		if (done) {
		    			Intent data = new Intent();
		    			Bundle b=new Bundle(); 
			    		b.putInt("routeId", route.dbId);
		    			data.putExtras(b);
		    			setResult(RouteDetailsActivity.ROUTEMODIFIED, data);
		    			reallyBack(keyCode, event);
			    	} else {
			    		route.setName(originalName);
			    		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
						alertS.setTitle(this.getResources().getString(R.string.error));
						alertS.setMessage(this.getResources().getString(R.string.alert_route_already_exist));
						alertS.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
							}
						});
						alertS.show();
			    	}
		    	}
		    }
	    }
		return true;
	}
	
	/**
	 * Forwards the key to Activity.onKeyDown, whose default back handling closes the screen; the
	 * override above calls it only after a successful save.
	 */
	private void reallyBack(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
	}
	
	  /** 
	    * Hard keyboard & onConfigurationChanged handling  
	    */ 
	   @Override 
	   public void onConfigurationChanged(Configuration newConfig) { 
	      // Same save rules as the back key, run when the hard keyboard becomes hidden, but the
	      // screen stays open on success.
	      if(newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES){
	    	  String originalName = route.getName();
		      if(routeName.getText().length()==0){
		    	  AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
					error.show();
		  		}
		      else {
			    	if (routeName.getText().toString().equals(route.getName())) {
			    		route.setName(originalName);
			    		route.commitOnDb(this);
			    	} else {
			    		route.setName(routeName.getText().toString());
			    		route.temp = false;
			    		boolean done = route.commitOnDb(this);
			    		if (done) {
			    			Intent data = new Intent();
			    			Bundle b=new Bundle(); 
				    		b.putInt("routeId", route.dbId);
			    			data.putExtras(b);
			    			setResult(RouteDetailsActivity.ROUTEMODIFIED, data);
				    	} else {
				    		route.setName(originalName);
				    		AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
							error.show();
				    	}
			    	}
			    }
		   } 
	      // Always forwarded, whatever the outcome of the save attempt.
	      super.onConfigurationChanged(newConfig); 
	   }
	
	/**
	 * Sums the distances of all consecutive point pairs and formats the total with the user's
	 * distance settings; it gives the zero-distance text when the route has fewer than two points.
	 */
	private String getTotalLengthText(){
		double dist=0.0;
		Vector<WayPoint> v = route.getPoints();
		for (int i = 0; i < route.getPoints().size()-1; i++){
			dist = dist + NavManager.getDistance(v.elementAt(i).getX(),v.elementAt(i).getY(), v.elementAt(i+1).getX(), v.elementAt(i+1).getY());
		}
		return Utils.getDistanceText(dist,settings);
	}
	
	/**
	 * Estimated time to travel the whole route at cruising speed, formatted as hours and minutes.
	 * */
	private String getTotalTime() {
			double dist=0.0;
			Vector<WayPoint> v = route.getPoints();
			float timeInSeconds=0;
			for (int i = 0; i < route.getPoints().size()-1; i++)
			{
				dist = dist + NavManager.getDistance(v.elementAt(i).getX(),v.elementAt(i).getY(), v.elementAt(i+1).getX(), v.elementAt(i+1).getY());
			}

			// The speed is stored as a whole part plus one tenth digit: for example 12 and 5 give
			// 12.5.
			float speed=settings.cruisingSpeed+settings.cruisingSpeedDecimal/10f;
			switch (settings.distanceUnits){
			case 1:
				// speed in km/h
				timeInSeconds=(float) (1.8522700032*dist*1000.0)/(speed/3.6f);
				break;
			case 2:
			{
				// speed in knots
				float dists2=(float) (1.8522700032*dist*1000.0);
				float speedInMS2=(float) (speed*1.8522700032/3.6f);
				timeInSeconds=dists2/speedInMS2;
				break;
			}
			case 3:
			{
				// speed in miles per hour
				float dists=(float) (1.8522700032*dist)*1000f;
				float speedInMS=(float) (speed/0.6215022866597162/3.6f);
				timeInSeconds=dists/speedInMS;
				break;
			}
			}
			
			// The cast applies before the integer division, so 5390 s gives hours=1 and
			// minutes=round(1790/60)=30, formatted as "01H 30'".
			int hours=(int) timeInSeconds/3600;
			String h=hours+"";
			int minutes=Math.round ((timeInSeconds-hours*3600)/60);
			String m=minutes+"";
			// Rounding can give 60 minutes: 7190 s gives hours=1 and round(3590/60)=60, which is
			// carried into "02H 00'".
			if (minutes == 60){ 
				minutes = 0;
				hours ++;
				h=hours+"";
				m=minutes+"";
			}
			if (hours <10)h="0"+h;
			if (minutes < 10) m="0"+m;

			return h+"H "+m+"'";

		}
	
	/**
	 * Uses the same time computation as getTotalTime, then charges the per-hour consumption for
	 * each whole hour and each minute.
	 */
	private String getTotalCons(){
		double dist=0.0;
		Vector<WayPoint> v = route.getPoints();
		float timeInSeconds = 0;
		for (int i = 0; i < route.getPoints().size()-1; i++){
			dist = dist + NavManager.getDistance(v.elementAt(i).getX(),v.elementAt(i).getY(), v.elementAt(i+1).getX(), v.elementAt(i+1).getY());
		}
		float speed=settings.cruisingSpeed+settings.cruisingSpeedDecimal/10f;
		float consump=settings.fuelConsumption+settings.fuelConsumptionDecimal/10f;
		switch (settings.distanceUnits){
		case 1:
			// speed in km/h
			timeInSeconds=(float) (1.8522700032*dist*1000.0)/(speed/3.6f);
			break;
		case 2:
		{
			// speed in knots
			float dists2=(float) (1.8522700032*dist*1000.0);
			float speedInMS2=(float) (speed*1.8522700032/3.6f);
			timeInSeconds=dists2/speedInMS2;
			break;
		}
		case 3:
		{
			// speed in miles per hour
			float dists=(float) (1.8522700032*dist)*1000f;
			float speedInMS=(float) (speed/0.6215022866597162/3.6f);
			timeInSeconds=dists/speedInMS;
			break;
		}
		}
		
		
		// Minutes are not carried here; a value of 60 still adds exactly one hour's worth, so the
		// total is unaffected.
		int hours=(int) timeInSeconds/3600;
		String h=hours+"";
		int minutes=Math.round ((timeInSeconds-hours*3600)/60);
		String m=minutes+"";
		String unitFuel="";
		// fuelUnits 1 gives litres and 2 gives gallons; any other value leaves the number without
		// a unit suffix.
		switch (settings.fuelUnits){
		
		case 1:
			unitFuel=" L"; 
			break;
		case 2:
			unitFuel=" Gl";
			break;
		} 
		 NumberFormat numf=NumberFormat.getInstance();
		 numf.setMaximumFractionDigits(2);
		// Example: hours=1, minutes=30 and consumption 10.5 give 10.5+30*0.175=15.75, shown as
		// "15.75 L" with at most two decimals.
		return numf.format((hours*consump)+(minutes*(consump/60)))+unitFuel;
	}

	/**
	 * One row per segment: a header cell, then a line with distance and bearing, then a line with
	 * estimated time and fuel, all computed from the two endpoint coordinates.
	 */
	private class WpInfo extends LinearLayout{
		public WpInfo(Context context, int x1, int y1, int x2, int y2, int index){
			super(context);
			this.setOrientation(VERTICAL);
			// Density turns the 12dp padding into pixels, for example 24 px at density 2.0.
			final float scale = getContext().getResources().getDisplayMetrics().density;
			LinearLayout lls=new LinearLayout(context);
			this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			TextView t=new TextView(context);
			t.setPadding((int)(12*scale), 0, (int)(12*scale), 0);
			lls.setBackgroundDrawable(getResources().getDrawable(R.drawable.cellflat));
			// Zero-pads waypoint numbers below 10: index 3 gives "WP 03 to WP 04", 9 gives "WP 09
			// to WP 10", and 12 gives "WP 12 to WP 13".
			if(index==9)
				t.setText("WP 0"+index+" to WP "+(index+1));
			else if(index<9)
				t.setText("WP 0"+index+" to WP 0"+(index+1));
			else
				t.setText("WP "+index+" to WP "+(index+1));
			
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			lls.addView(t);
			addView(lls);
			LinearLayout line1=new LinearLayout(context);
			line1.setOrientation(HORIZONTAL);
			line1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			line1.setPadding((int)(12*scale), 0, (int)(12*scale), 0);
			TextView distance=new TextView(context);
			distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			distance.setText(Utils.getDistanceText(NavManager.getDistance(x1, y1, x2, y2), settings));
			line1.addView(distance);
			View spacer=new View(context);
			// The weighted spacer takes up the free width, pushing the next view to the right edge
			// of the line.
			spacer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.9f));
			line1.addView(spacer);
			TextView bear=new TextView(context);
			bear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			NumberFormat nf=NumberFormat.getInstance();
			 nf.setMaximumFractionDigits(2);
			bear.setText(nf.format(NavManager.getBearing(x1, y1, x2, y2))+"\u00b0");
			line1.addView(bear);
			addView(line1);
			LinearLayout line2=new LinearLayout(context);
			line2.setOrientation(HORIZONTAL);
			line2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			TextView time=new TextView(context);
			time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			View spacer2=new View(context);
			spacer2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.9f));
			TextView cons=new TextView(context);
			cons.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			line2.setPadding((int)(12*scale), 0, (int)(12*scale), 0);
			// Reads a fresh SettingsData for speed, consumption and units, while the distance text
			// above uses the activity's settings field.
			SettingsData s = new SettingsData(getString(R.string.real_app_name));
			float speed=s.cruisingSpeed+s.cruisingSpeedDecimal/10f;
			float consump=s.fuelConsumption+s.fuelConsumptionDecimal/10f;
			String unitFuel="";
			float timeInSeconds=0;
			// Repeats the per-unit time conversion used by getTotalTime, applied to a single
			// segment.
			switch (s.distanceUnits){
			case 1:
				timeInSeconds=(float) (NavManager.getInstance().getDistance(x1, y1, x2, y2)*1.8522700032*1000.0/(speed/3.6f));
				break;
			case 2:
				float dist= (float) (NavManager.getInstance().getDistance(x1, y1, x2, y2)*1.8522700032*1000.0);
				float speedInMS=(float) (((speed)*1.8522700032)/3.6);
				timeInSeconds=dist/speedInMS;
				break;
			case 3:
				float dists= (float) (NavManager.getInstance().getDistance(x1, y1, x2, y2)*1.8522700032)*1000;
				float speedInMS2=(float) ((speed/0.6215022866597162)/3.6);
				timeInSeconds=dists/speedInMS2;
				break;
			}
			switch (s.fuelUnits){
			
			case 1:
				unitFuel=" L";
				break;
			case 2:
				unitFuel=" Gl";
				break;
			}
			Log.e("Route info", "times in seconds" + timeInSeconds);
			Log.e("Route info", "speed" + speed/3.6);
			Log.e("Route info", "distance" + NavManager.getInstance().getDistance(x1, y1, x2, y2)*1.8522700032*1000.0);
			int hours=(int) timeInSeconds/3600;
			String h=hours+"";
			int minutes=Math.round (  (timeInSeconds-hours*3600)/60);
			String m=minutes+"";
			// Carries a rounded 60 minutes into the hour before padding, as getTotalTime does.
			if(minutes==60){ minutes=0; hours++; h=hours+""; m=minutes+""; }
			if(hours<10) h="0"+h;
			if(minutes<10) m="0"+m;
			time.setText( h+"H "+m+"'");
			// Fuel is charged per whole hour plus per minute, the same rule as getTotalCons.
			cons.setText(nf.format((hours*consump)+(minutes*(consump/60)))+unitFuel);	
			Log.e("Consumption", "cons"+hours*consump);
			Log.e("Consumption", "consDec"+minutes*(consump/60));
			line2.addView( time);
			line2.addView(spacer2);
			 
			line2.addView(cons);
			addView(line2);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.routesave:
			saveAction();
			break;
		case R.id.routedelete:
			deleteAction();
			break;
		case R.id.routeshare:
			shareAction();
			break;
		}
	}

	/**
	 * Saves a renamed route first; an empty name or a name clash shows an error and the share
	 * screen is not opened.
	 */
	private void shareAction() {
		String originalName = route.getName();
	    if(routeName.getText().length()==0){
	    	AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
			error.show();
	    	}
	    else {
	    	if (routeName.getText().toString().equals(route.getName())) {
	    		route.setName(originalName);
	    		route.commitOnDb(this);
	    	} else {
	    		originalName = route.getName();
	    		route.setName(routeName.getText().toString());
	    		route.temp = false;
	    		boolean done = route.commitOnDb(this);
	    		if (!done) {
	    			route.setName(originalName);
		    		AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
					error.show();
				return;
		    	}else{
	    		Intent data = new Intent();
	    		Bundle b = new Bundle();
	    		b.putInt("routeId", route.dbId);
	    		data.putExtras(b);
	    		setResult(RouteDetailsActivity.ROUTEMODIFIED, data);
	    	}
	    	
	    }
	    Bundle qiBundle=new Bundle();
		Intent intent=new Intent(getApplicationContext(),ShareActivity.class);
		// The share screen gets the id from the launching intent, not route.dbId, together with
		// ActivityId 0.
		int routeId =  getIntent().getExtras().getInt("dbId");
		qiBundle.putInt("dbId", routeId);
		qiBundle.putInt("ActivityId", 0);
		intent.putExtras(qiBundle);
		startActivity(intent);
	    }
	}
	
    protected void publicKmz(String result) {
	}

	
	/**
	 * Confirms before deleting; only the positive button touches the database, and Cancel just
	 * closes the dialog.
	 */
	private void deleteAction() {
		AlertDialog.Builder alert;
	    
		alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getResources().getString(R.string.route));
		alert.setMessage(getResources().getString(R.string.alert_sure_del_route));
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	          		Intent i = new Intent();
	          		Bundle b = new Bundle();
					// The id is put into the result before removeFromDb runs, and the result is
					// set before finish so the caller receives ROUTEDELETED.
					b.putInt("routeId", route.dbId);
		    		i.putExtras(b);
		    		route.removeFromDb(thisActivity);
	          		thisActivity.setResult(RouteDetailsActivity.ROUTEDELETED, i);
	          		dialog.cancel();
	          		finish();
	          }
		});
		
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	             dialog.cancel();
	          } 
		});
		
		alert.show();
	}

	/**
	 * Unlike the back key, always commits, even when the name is unchanged, and closes with
	 * ROUTEMODIFIED on success.
	 */
	private void saveAction() {
		if(routeName.getText().toString() == null || routeName.getText().toString().equals("")) {
			
			AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
			error.show();
		} else {
			String originalName = route.getName();
			route.setName(routeName.getText().toString());
    		route.temp = false;
    		boolean done = route.commitOnDb(this);
    		if (done) {
    			Intent data = new Intent();
    			Bundle b = new Bundle();
	    		b.putInt("routeId", route.dbId);
    			data.putExtras(b);
    			setResult(RouteDetailsActivity.ROUTEMODIFIED, data);
    			this.finish();
	    	} else {
	    		// A failed commit restores the old name, keeps the screen open and shows the
	    		// already-exists error.
	    		route.setName(originalName);
	
	    		AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
				error.show();
	    	}
		}
	}
}
