/*
 * Shows and edits the app's boat settings as a list. onCreate loads a SettingsData, copies its
 * values into fields, inflates one layout per setting into the cells vector for SettingsAdapter,
 * and adds Google Maps and UGC rows as list headers. The unit radio groups convert the cruising
 * speed and fuel figures and relabel the safety depth. List clicks open NumberPicker dialogs that
 * write back into the same fields. Every finish() runs save(), which copies the fields into
 * SettingsData and calls doSave. The Facebook and Twitter buttons log in or out on worker threads,
 * post their view changes through mHandler, and keep access tokens in the SharedPreferences opened
 * in onCreate, from which onResume rebuilds the clients.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.R;
import com.talbenor.twitter.TwitterDialog;

import it.brinotor.CommonBase;
import it.brinotor.common.NumberPicker;

import java.util.Vector;

import org.scribe.oauth.Token;

import winterwell.jtwitter.OAuthScribeClient;
import winterwell.jtwitter.Twitter;

public class SettingsActivity extends ListActivity implements RadioGroup.OnCheckedChangeListener, DialogInterface.OnClickListener, View.OnClickListener, TwitterDialog.TwitterDialogListener {
	/**
	 * onCreate appends the real_app_name string resource to this prefix to name the preferences
	 * file.
	 */
	public final static String BRINOTOR_SETTINGS = "BRINOTOR_SETTINGS_";
	/**
	 * Keys for the login tokens in mPreferences. They are written on login, removed on logout or
	 * on a failed Twitter login, and read back in onResume.
	 */
	public static final String FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
	public static final String TWITTER_ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN";
	public static final String TWITTER_ACCESS_SECRET = "TWITTER_ACCESS_SECRET";
	/**
	 * Preference key for the UGC checkbox. It is written directly on each click rather than
	 * through save(), and reads default to true when it is unset.
	 */
	public static final String UGC_ON = "UGC_ON";
    /**
     * Number of rows that onCreate must have built in cells before it installs the adapter. It
     * matches the eleven layouts added there, from wind forecast to about.
     */
    public static final int NUMBEROFSETTINGSITEMS = 11;
	/**
	 * Safety depth choices per unit, indexed 0 to 4 by safetyDepth. Index 0 is shown as OFF.
	 * Switching units keeps the index, so index 2 shows 5 m, 18 ft or 2 fa.
	 */
	private final int[] DEPTHSELEMENTINMETERS = {0, 2, 5, 10, 20};
	private final int[] DEPTHSELEMENTINFEETS = {0, 6, 18, 30, 60};
	private final int[] DEPTHSELEMENTINFATHOM = {0, 1, 2, 5, 10};
	private SettingsAdapter adapter;
	private Vector<LinearLayout> cells;
	private ListView lv;
	/**
	 * Speed and consumption are each held as an integer part and a tenths digit, and are shown
	 * joined by a comma: 12 and 5 show as 12,5.
	 */
	private int cruisingSpeedValue;
	private int cruisingSpeedValueDecimal;
	private int fuelConsumptionValue;
	private int fuelConsumptionValueDecimal;
	/**
	 * Unit codes use the SettingsData constants. onCheckedChanged hands the old code to the
	 * converters before it replaces it.
	 */
	private int distanceUnitValue;
	private int depthUnitValue;
	private int fuelUnitValue;
	/**
	 * This is an index into the depth tables, not a depth. SettingsData stores it reversed as 4
	 * minus the index, so index 1 (2 m) is saved as 3, and reading it back applies the same
	 * subtraction.
	 */
	private int safetyDepth;
	/**
	 * Pickers of the dialog currently open. Each dialog reassigns them when it opens, and its OK
	 * handler reads them back.
	 */
	private NumberPicker np;
	private NumberPicker np2;
	private TextView depthLabel;
	private TextView cruisLabel;
	private TextView fuelLabel;
	private RadioGroup depth;
	private RadioGroup distance;
	private RadioGroup fuel;
	private SettingsData set;

	private LinearLayout depthUnits;
	private LinearLayout depthContour;
	private LinearLayout distanceUnit;
	private LinearLayout fuelUnit;
	private LinearLayout cruisingSpeed;
	private LinearLayout fuelConsuption;
	private LinearLayout help;
	private LinearLayout googleMapsLL;
	private LinearLayout windForecastLL;
	private LinearLayout facebookLL;
	private LinearLayout twitterLayout;
	private LinearLayout about;

	private CheckBox windForecastCheckBox;
	private CheckBox ugcCheckBox;
	/**
	 * These flags mirror their checkboxes and reach SettingsData only through save().
	 * googleMapsOverlay is read from the spinner at save time.
	 */
	private boolean windForecast;
	private boolean googleMaps;
	private int googleMapsOverlay;

	/**
	 * Created on the main thread in onCreate. The worker threads post through it because views may
	 * only be changed on the UI thread.
	 */
	private Handler mHandler;
	private Button loginFacebook;
	private ImageButton loginTwitter;
	private Facebook mFacebook;
	private OAuthScribeClient client;
	private Twitter twt;
	private SharedPreferences mPreferences;
	/**
	 * Shown in place of the Facebook and Twitter buttons while a login or logout runs, then
	 * swapped back. Each bar is created once and reused.
	 */
	private ProgressBar pb;
	private ProgressBar pb2;
	/**
	 * Copied from SettingsData in onCreate and written back unchanged by save(). Nothing here
	 * edits them.
	 */
	private String twitterUser;
	private String twitterPwd;

	private Activity thisl;
	/**
	 * Request code for the about screen. onActivityResult only passes results on to the
	 * superclass.
	 */
	private static final int ABOUTSACTIVITY = 30;
	/**
	 * Copies the edited fields into set and persists them through doSave. It is called from
	 * finish(), so every exit path writes. The overlay is read from the spinner here rather than
	 * tracked by a listener, which needs the googleMapsLL built in onCreate's adapter branch.
	 */
	private void save() {
		set.safetyDepths = 4-safetyDepth;
		set.cruisingSpeed = cruisingSpeedValue;
		set.cruisingSpeedDecimal = cruisingSpeedValueDecimal;
		set.fuelConsumption = fuelConsumptionValue;
		set.fuelConsumptionDecimal = fuelConsumptionValueDecimal;
		set.distanceUnits = distanceUnitValue;
		set.depthUnits = depthUnitValue;
		set.fuelUnits = fuelUnitValue;
		set.twitterPwd = twitterPwd;
		set.twitterUser = twitterUser;
		set.windForecast = windForecast;
		set.googleMaps = googleMaps;
		Spinner googleMapsSpinner = (Spinner)googleMapsLL.findViewById(R.id.googleMapsSpinner);
		googleMapsOverlay = googleMapsSpinner.getSelectedItemPosition();
		set.googleMapsOverlay = googleMapsOverlay;
		set.doSave();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The Twitter client is dropped on pause. onResume rebuilds twt whenever a client is
		// available.
		twt = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recreates the Facebook session from a stored token. Without a stored token, mFacebook
		// keeps whatever it already held.
		String access_token = mPreferences.getString(FACEBOOK_ACCESS_TOKEN, null);

		if (access_token != null) {
			mFacebook = new Facebook();
			mFacebook.setAccessToken(access_token);
		}
		if (mFacebook != null) {
			loginFacebook.setBackgroundResource(R.drawable.fblogout);
		}
		// restore twitter
		String tok = mPreferences.getString(TWITTER_ACCESS_TOKEN, null);
		String sec = mPreferences.getString(TWITTER_ACCESS_SECRET, null);
		// Both the token and the secret are needed to rebuild the OAuth client. If either is
		// missing, client keeps its previous value.
		if (tok != null && sec != null) {
			client = new OAuthScribeClient("YOUR_TWITTER_CONSUMER_KEY",
					"YOUR_TWITTER_CONSUMER_SECRET", new Token(tok, sec));
		}

		if (client != null) {
			twt = new Twitter(null, client);
		}

		// twt picks the button image: logout when a client exists, connect otherwise.
		if (twt != null) {
			loginTwitter.setBackgroundResource(R.drawable.twitter_logout_button);
		}
		else{
			loginTwitter.setBackgroundResource(R.drawable.twitter_connect_button);
		}
		
		// Re-reads the UGC flag on each resume, defaulting to on when it was never stored.
		boolean ugc = mPreferences.getBoolean(UGC_ON,true);
		ugcCheckBox.setChecked(ugc);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Private preferences file used by the login code and the UGC flag for their stored
		// values.
		mPreferences = getSharedPreferences(BRINOTOR_SETTINGS + getResources().getString(R.string.real_app_name), Context.MODE_PRIVATE);
		// Default result is SETTINGS_RESULT. Ticking the wind forecast box replaces it with
		// WINDOVERLAY before finishing.
		setResult(CommonBase.SETTINGS_RESULT, getIntent());
		mHandler = new Handler();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		lv = new ListView(this);
		RelativeLayout rl = new RelativeLayout(this);
		
		LinearLayout titleBar = new LinearLayout(this);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleBar.setLayoutParams(par);
		// This relies on rl's id. The title bar is placed again below with fresh params, so only the
		// list's BELOW rule positions the list.
		par.addRule(RelativeLayout.ALIGN_PARENT_TOP,rl.getId());
		TextView t = new TextView(this);
		t.setText(getText(R.string.settings));
		t.setBackgroundDrawable(getResources().getDrawable(R.color.dark_gray));
		t.setPadding(10, 0, 0, 0);
		titleBar.setBackgroundColor(getResources().getColor(R.color.dark_gray));
		
		t.bringToFront();
		t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		titleBar.addView(t);
		titleBar.setGravity(Gravity.LEFT);
		titleBar.setVerticalGravity(Gravity.CENTER);
		titleBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		rl.setGravity(Gravity.BOTTOM);
		rl.setVerticalGravity(Gravity.BOTTOM);
		
		RelativeLayout.LayoutParams lvLay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// 1 is the id given to the title bar below. The list sits below whatever view carries
		// that id.
		lvLay.addRule(RelativeLayout.BELOW,1);
		lv.setLayoutParams(lvLay);
		rl.addView(lv);
		rl.addView(titleBar);
		titleBar.setId(1);
		// A ListActivity with its own content view needs a ListView carrying android.R.id.list, so
		// that getListView() finds lv.
		lv.setId(android.R.id.list);
		setContentView(rl);
		cells = new Vector<LinearLayout>();

		//filling the cells vectors
		set = new SettingsData(getResources().getString(R.string.real_app_name));

		// Turns the stored reversed value back into an array index: stored 3 gives index 1.
		safetyDepth =4- set.safetyDepths;
		cruisingSpeedValue = set.cruisingSpeed;
		cruisingSpeedValueDecimal = set.cruisingSpeedDecimal;
		fuelConsumptionValue = set.fuelConsumption;
		fuelConsumptionValueDecimal = set.fuelConsumptionDecimal;
		distanceUnitValue = set.distanceUnits;
		depthUnitValue = set.depthUnits;
		fuelUnitValue = set.fuelUnits;
		twitterPwd = set.twitterPwd;
		twitterUser = set.twitterUser;
		windForecast = set.windForecast;
		googleMaps = set.googleMaps;
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater no rows are built, and the screen keeps only the title and an empty
		// list.
		if (inflater ==null)
			return;
		
		//wind forecast layout
		windForecastLL = (LinearLayout) inflater.inflate( R.layout.wind_forecast, null);
		cells.add(windForecastLL);
		windForecastCheckBox = (CheckBox)windForecastLL.findViewById(R.id.windForecastCheckBox);
		windForecastCheckBox.setChecked(windForecast);
		windForecastCheckBox.setOnClickListener(this);
		//help layout
		help = (LinearLayout) inflater.inflate(R.layout.help, null);
		cells.add(help);
		
		//safety depth layout
		depthContour = (LinearLayout) inflater.inflate( R.layout.safetydepth, null);
		depthLabel = (TextView)depthContour.findViewById(R.id.depthValue);
		cells.add(depthContour);

		//depth units layout
		depthUnits = (LinearLayout) inflater.inflate( R.layout.depthunits, null);
		cells.add(depthUnits);
		depth = (RadioGroup)depthUnits.findViewById(R.id.depthGroup);

		// The stored unit checks its radio button. An unknown code leaves no button checked.
		switch (depthUnitValue) {
		case SettingsData.DUunitMeters:
			depth.check(R.id.meterSel);
			break;

		case SettingsData.DUunitFeet:
			depth.check(R.id.feetSel);
			break;

		case SettingsData.DUunitFathoms:
			depth.check(R.id.fathomSel);
			break;
		}
		//distance units layout
		distanceUnit = (LinearLayout) inflater.inflate( R.layout.distanceunits, null);
		cells.add(distanceUnit);
		distance = (RadioGroup)distanceUnit.findViewById(R.id.distanceGroup);

		switch (distanceUnitValue) {
		case SettingsData.DiUunitKM:
			distance.check(R.id.kmetersSel);
			break;

		case SettingsData.DiUunitNM:
			distance.check(R.id.nauticaMsSel);
			break;

		case SettingsData.DIUunitMI:
			distance.check(R.id.MilesSel);
			break;
		}
		//fuel units layout
		fuelUnit = (LinearLayout) inflater.inflate( R.layout.fuelunits, null);
		fuel = (RadioGroup)fuelUnit.findViewById(R.id.fuelGroup);

		switch (fuelUnitValue) {
		case SettingsData.FUunitLiters:
			fuel.check(R.id.litersSel);
			break;

		case SettingsData.FUunitGallons:
			fuel.check(R.id.gallonsSel);
			break;
		}
		// Added after its radio check, unlike the others. The order of the cells.add calls fixes
		// the row order, and the cases in onListItemClick depend on it.
		cells.add(fuelUnit);

		//	cruising speed layout
		cruisingSpeed = (LinearLayout) inflater.inflate( R.layout.cruisingspeed, null);
		cruisLabel = (TextView)cruisingSpeed.findViewById(R.id.cruisingText);
		cells.add(cruisingSpeed);

		//fuel consumption layout
		fuelConsuption = (LinearLayout) inflater.inflate( R.layout.fuelconsumption, null);
		fuelLabel = (TextView)fuelConsuption.findViewById(R.id.fuelConsumptionText);
		cells.add(fuelConsuption);

		facebookLL = (LinearLayout)inflater.inflate(R.layout.facebook, null);
		loginFacebook = (Button) facebookLL.findViewById(R.id.facebookConnectButton);
		loginFacebook.setOnClickListener(this);
		pb = new ProgressBar(this);
		cells.add(facebookLL);
		
		//twitter
		twitterLayout = (LinearLayout) inflater.inflate(R.layout.twittersettings, null);
		pb2 = new ProgressBar(this);
		cells.add(twitterLayout);
		loginTwitter = (ImageButton) twitterLayout.findViewById(R.id.twitterConnectButton);
		loginTwitter.setOnClickListener(this);

		//about
		about = (LinearLayout) inflater.inflate( R.layout.about, null);
		cells.add(about);
		// Listeners are attached only after the initial check() calls above. If they were attached
		// earlier, those calls would run the unit conversions on the freshly loaded values.
		depth.setOnCheckedChangeListener(this);
		fuel.setOnCheckedChangeListener(this);
		distance.setOnCheckedChangeListener(this);

		

		// safety depth label
		if (getValueOfIndex(safetyDepth) == 0) {
			depthLabel.setText("OFF");
		} else {
			switch (depthUnitValue) {
			case SettingsData.DUunitMeters:
				depthLabel.setText(getValueOfIndex(safetyDepth) + " m");
				break;

			case SettingsData.DUunitFeet:
				depthLabel.setText(getValueOfIndex(safetyDepth) + " ft");
				break;

			case SettingsData.DUunitFathoms:
				depthLabel.setText(getValueOfIndex(safetyDepth) + " fa");
				break;
			}
		}	
		
		

		// cruising speed label
		switch (distanceUnitValue) {
		case SettingsData.DiUunitKM:
			cruisLabel.setText(cruisingSpeedValue + "," + cruisingSpeedValueDecimal + " Km/h");
			break;

		case SettingsData.DiUunitNM:
			cruisLabel.setText(cruisingSpeedValue + "," + cruisingSpeedValueDecimal + " kts");
			break;

		case SettingsData.DIUunitMI:
			cruisLabel.setText(cruisingSpeedValue + "," + cruisingSpeedValueDecimal + " mph");
			break;
		}
		// fuel consumption label
		switch (fuelUnitValue) {
		case SettingsData.FUunitLiters:
			fuelLabel.setText(fuelConsumptionValue + "," + fuelConsumptionValueDecimal + " L/h");
			break;

		case SettingsData.FUunitGallons:
			fuelLabel.setText(fuelConsumptionValue + "," + fuelConsumptionValueDecimal + " G/h");
			break;
		}
		// This holds once the early return is passed, because exactly eleven cells are added
		// above. The header rows and the adapter are set up only inside this branch.
		if(cells.size()==NUMBEROFSETTINGSITEMS){
			adapter = new SettingsAdapter(cells);
			googleMapsLL = (LinearLayout)inflater.inflate(R.layout.googlemaps_settings, null);
			CheckBox gmOnOff = (CheckBox) googleMapsLL.findViewById (R.id.googleMapsOnOff);
			gmOnOff.setOnClickListener(this);
			gmOnOff.setChecked(googleMaps);
			Spinner spinner = (Spinner)googleMapsLL.findViewById(R.id.googleMapsSpinner);
			// % 2 keeps a non-negative stored overlay at spinner position 0 or 1.
			spinner.setSelection(set.googleMapsOverlay %2);
			
			View ugcSettings =  inflater.inflate(R.layout.ugc,null);
			ugcCheckBox = (CheckBox) ugcSettings.findViewById(R.id.ugcCheckBox);
			ugcCheckBox.setChecked(mPreferences.getBoolean(UGC_ON, true));
			ugcCheckBox.setOnClickListener(this);

			// The headers are added before setListAdapter, as older ListView versions require.
			// They take list positions 0 and 1, ahead of the cells.
			getListView().addHeaderView(googleMapsLL);
			getListView().addHeaderView(ugcSettings);
			setListAdapter(adapter);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.e("HO PRESO IL CLICK","PRESO CLICK" + position);
		// With the two headers at positions 0 and 1, position minus 1 is one more than the cell's
		// index in cells. Help, the second cell, sits at position 3 and matches case 2. Rows
		// without a case, including both headers, do nothing here.
		switch (position - 1) {
		case 2: { //help
			Intent inte = new Intent(this,HelpActivity.class);
			this.startActivity(inte);
			break;
		}
		case 3: { // Safety Depth
			// Builds the picker labels for the current depth unit and opens the picker at
			// safetyDepth. Only OK stores the chosen index; Cancel leaves it unchanged.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.saf_depth));
			np = null;
			LayoutInflater factor = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll2 = (LinearLayout)factor.inflate(R.layout.numberpickerforsettings, null);
			np = (NumberPicker)ll2.findViewById(R.id.numberPicker);
			String[] valuesdepth= new String[DEPTHSELEMENTINMETERS.length];
			switch (depthUnitValue){
			case SettingsData.DUunitMeters:
				for(int i = 0;i<valuesdepth.length;i++){
					if (i != 0){
						valuesdepth[i] = DEPTHSELEMENTINMETERS[i]+" m";
					}else
						valuesdepth[i] = "OFF";
				}
				break;
			case SettingsData.DUunitFeet:
				for(int i = 0;i<valuesdepth.length;i++){
					if (i != 0){
						valuesdepth[i] = DEPTHSELEMENTINFEETS[i]+" ft";
					}else
						valuesdepth[i] = "OFF";
				}
				break;
			case SettingsData.DUunitFathoms:
				for(int i = 0;i<valuesdepth.length;i++){
					if (i != 0){
						valuesdepth[i] = DEPTHSELEMENTINFATHOM[i]+" fa";
					}else
						valuesdepth[i] = "OFF";
				}
				break;
			}

			// A range of 0 to 4 matches the five table entries, so getCurrent always returns a
			// valid table index.
			np.setRange(0, valuesdepth.length-1, valuesdepth);
			np.setCurrent(safetyDepth);
			alert.setView(ll2);
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					safetyDepth = np.getCurrent();
					if (getValueOfIndex(np.getCurrent()) == 0) {
						depthLabel.setText("OFF");
					} else {
						switch (depthUnitValue) {
						case SettingsData.DUunitMeters:
							depthLabel.setText(getValueOfIndex(np.getCurrent()) + " m");
							break;

						case SettingsData.DUunitFeet:
							depthLabel.setText(getValueOfIndex(np.getCurrent()) + " ft");
							break;

						case SettingsData.DUunitFathoms:
							depthLabel.setText(getValueOfIndex(np.getCurrent()) + " fa");
							break;
						}
					}
					dialog.cancel();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			alert.show();
			break;
		}
		case 7: { // cruising speed
			// The integer part runs from 0 to 199 and the tenths from 0 to 9, so the picker tops
			// out at 199,9.
			final int vel1 = 200;
			final int vel2 = 10;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.cruising_speed_));
			LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout)factory.inflate(R.layout.numberpickerforsettings2, null);
			np = (NumberPicker)ll.findViewById(R.id.numberPicker);
			np2 = (NumberPicker)ll.findViewById(R.id.numberPicker2);
			String[] values= new String[vel1];
			String[] values2= new String[vel2];
			for (int i=0;i<vel1;i++){
				values[i]=""+i;
			}
			for (int i=0;i<vel2;i++){
				values2[i]=""+i;
			}
			np.setRange(0, values.length-1, values);
			np2.setRange(0, values2.length-1, values2);
			np.setCurrent(cruisingSpeedValue);
			// Clamped before setCurrent because the tenths picker only has 0 to 9. This also
			// changes the field, even if the dialog is then cancelled.
			if(cruisingSpeedValueDecimal>9) cruisingSpeedValueDecimal =9;
			np2.setCurrent(cruisingSpeedValueDecimal);
			alert.setView(ll);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// tot is used only for the range checks; the stored value still comes from the
					// two picker digits. A zero pick is raised to 0,1 in every unit.
					float tot = np.getCurrent()+((float)np2.getCurrent())/10;
					switch (distanceUnitValue) {
					case SettingsData.DiUunitKM: {
						if(tot==0){
							cruisLabel.setText("0,1 Km/h");
							cruisingSpeedValue=0;
							cruisingSpeedValueDecimal =1;
						}else {
							cruisLabel.setText( np.getCurrent() + "," + np2.getCurrent() +" Km/h");
							cruisingSpeedValue = np.getCurrent();
							cruisingSpeedValueDecimal = np2.getCurrent();
						}
						break;
					}
					case SettingsData.DiUunitNM:
					{
						// 199.9 × 0.5398780945933315 ≈ 107.92, so this cap equals the picker
						// maximum in km/h converted with updateSpeed's factor and cut to a tenth.
						if(tot>107.9){
							cruisLabel.setText("107,9 kts");
							cruisingSpeedValue=107;cruisingSpeedValueDecimal =9;
						}
						else if (tot==0){
							cruisLabel.setText("0,1 kts");
							cruisingSpeedValue=0;
							cruisingSpeedValueDecimal =1;
						}
						else {
							cruisLabel.setText( np.getCurrent() + "," + np2.getCurrent() +" kts");
							cruisingSpeedValue = np.getCurrent();
							cruisingSpeedValueDecimal = np2.getCurrent();
						}
						break;
					}
					case SettingsData.DIUunitMI:
					{
						// Likewise, 199.9 × 0.6215022866597162 ≈ 124.24 gives this mph cap.
						if (tot>124.2){
							cruisLabel.setText("124,2 mph");
							cruisingSpeedValue=124;
							cruisingSpeedValueDecimal =2;
						}else if(tot==0){cruisLabel.setText("0,1 mph");
						cruisingSpeedValue=0;
						cruisingSpeedValueDecimal =1;
						}
						else {
							cruisLabel.setText( np.getCurrent() + "," + np2.getCurrent() +" mph");
							cruisingSpeedValue = np.getCurrent();
							cruisingSpeedValueDecimal = np2.getCurrent();
						}
						break;
					}
					}
					dialog.cancel();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
			break;
		}
		case 8: { // fuel consumption
			// The integer part runs from 0 to 999. Unlike the speed dialog, the tenths digit is
			// not clamped here.
			final int cap1 = 1000;
			final int cap2 = 10;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.fuel_cons));
			LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout)factory.inflate(R.layout.numberpickerforsettings2, null);
			np = (NumberPicker)ll.findViewById(R.id.numberPicker);
			np2 = (NumberPicker)ll.findViewById(R.id.numberPicker2);
			String[] values= new String[cap1];
			String[] values2= new String[cap2];
			for (int i=0;i<values.length;i++){
				values[i]=""+i;
			}
			for (int i=0;i<values2.length;i++){
				values2[i]=""+i;
			}
			np.setRange(0, values.length-1, values);
			np2.setRange(0, values2.length-1, values2);
			np.setCurrent(fuelConsumptionValue);
			np2.setCurrent(fuelConsumptionValueDecimal);
			alert.setView(ll);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					float tot = np.getCurrent()+((float)np2.getCurrent())/10;
					switch (fuelUnitValue) {
					case SettingsData.FUunitLiters: {
						if(tot==0){
							fuelLabel.setText("0,1 L/h");
							fuelConsumptionValue=0;
							fuelConsumptionValueDecimal=1;
						}else {
							fuelLabel.setText( np.getCurrent() + "," + np2.getCurrent() + " L/h");
							fuelConsumptionValue = np.getCurrent(); fuelConsumptionValueDecimal = np2.getCurrent();
						}
						break;
					}
					case SettingsData.FUunitGallons:
					{
						// 999.9 / 3.78501 ≈ 264.17, which puts this cap close to the picker
						// maximum in litres converted with updateFuel's factor.
						if(tot>264.2f) {	fuelLabel.setText("264,2 G/h"); fuelConsumptionValue=264; fuelConsumptionValueDecimal=2; }
						else if (tot==0) { fuelLabel.setText("0,1 G/h"); fuelConsumptionValue=0; fuelConsumptionValueDecimal=1; }
						else {
							fuelLabel.setText( np.getCurrent() + "," + np2.getCurrent() + " G/h");
							fuelConsumptionValue = np.getCurrent(); fuelConsumptionValueDecimal = np2.getCurrent();
						}
						break;
					}
					}
					dialog.cancel();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			alert.show();
			break;
		}
		case 11: {
			Intent i = new Intent(this, AboutsActivity.class);
			// The result comes back to onActivityResult, which only calls through to the
			// superclass.
			this.startActivityForResult(i, ABOUTSACTIVITY);		
			break;
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Converts the current speed between distance units and rewrites both the fields and the
	 * label. It must run before distanceUnitValue changes, because the caller passes the old unit
	 * as from. A same-unit or unknown pair leaves the number unchanged and the unit empty.
	 */
	private void updateSpeed(int from, int to) {
		float speed = cruisingSpeedValue + (Float.valueOf(cruisingSpeedValueDecimal) / 10);
		String unit = "";
		switch (from) {
		case SettingsData.DiUunitKM:
			switch (to) {
			case SettingsData.DiUunitNM:
				// For example, 10,0 Km/h × 0.5398780945933315 = 5.3988 kts, which the split below
				// shows as 5,4 kts.
				speed = (float) (speed * 0.5398780945933315);
				unit = " kts";
				break;

			case SettingsData.DIUunitMI:
				speed = (float) (speed * 0.6215022866597162);
				unit = " mph";
				break;
			}
			break;

		case SettingsData.DiUunitNM:
			switch (to) {
			case SettingsData.DiUunitKM:
				speed = (float) (speed * 1.8522700032);
				unit = " Km/h";
				break;

			case SettingsData.DIUunitMI:
				speed = (float) (speed * 1.1511900425);
				unit = " mph";
				break;
			}
			break;

		case SettingsData.DIUunitMI:
			switch (to) {
			case SettingsData.DiUunitKM:
				speed = (float) (speed / 0.6215022866597162);
				unit = " Km/h";
				break;

			case SettingsData.DiUunitNM:
				speed = (float) (speed / 1.1511900425);
				unit = " kts";
				break;
			}
			break;
		}

		// The integer part ends up as speed truncated toward zero, and the tenths digit is the
		// rounded remainder: 5.3988 gives 5 and round(3.988) = 4.
		cruisingSpeedValue = (int) speed;
		if (cruisingSpeedValue < (int) speed)
			cruisingSpeedValue = ((int) speed) - 1;
		else
			cruisingSpeedValue = (int) speed;
		cruisingSpeedValueDecimal = Math.round((speed - Float.valueOf(cruisingSpeedValue)) * 10);
		// A remainder of .95 or more rounds to 10. It is held at 9 instead of being carried, so
		// 5.97 becomes 5,9.
		if (cruisingSpeedValueDecimal >= 10) cruisingSpeedValueDecimal = 9;
		cruisLabel.setText(cruisingSpeedValue + "," + cruisingSpeedValueDecimal + unit);
	}

	/**
	 * Uses the same conversion and split as updateSpeed, for consumption between litres and
	 * gallons per hour, with a factor of 3.78501. For example, 10,0 L/h / 3.78501 = 2.642, which
	 * gives 2,6 G/h.
	 */
	private void updateFuel(int from, int to) {
		float fuel = fuelConsumptionValue + (Float.valueOf(fuelConsumptionValueDecimal) / 10);
		String unit = "";
		switch (from) {
		case SettingsData.FUunitLiters:
			switch (to) {
			case SettingsData.FUunitGallons:
				fuel = (float) (fuel / 3.78501);
				unit = " G/h";
				break;
			}
			break;

		case SettingsData.FUunitGallons:
			switch (to) {
			case SettingsData.FUunitLiters:
				fuel = (float) (fuel * 3.78501);
				unit = " L/h";
				break;

			}
			break;
		}

		fuelConsumptionValue = (int) fuel;
		if (fuelConsumptionValue < (int) fuel)
			fuelConsumptionValue = ((int) fuel) - 1;
		else
			fuelConsumptionValue = (int) fuel;
		fuelConsumptionValueDecimal = Math.round((fuel - Float.valueOf(fuelConsumptionValue)) * 10);
		// Only exactly 10 needs clamping, because rounding a remainder below 1 times ten cannot
		// exceed 10.
		if (fuelConsumptionValueDecimal == 10)
			fuelConsumptionValueDecimal = 9;
		fuelLabel.setText(fuelConsumptionValue + "," + fuelConsumptionValueDecimal + unit);
	}

	/**
	 * Only picks the unit suffix and relabels. The depth index stays the same, so the shown value
	 * becomes the new unit's table entry at that index: 5 m turns into 18 ft rather than a
	 * converted depth. getValueOfIndex reads depthUnitValue, which the caller has already set to
	 * the new unit.
	 */
	private void updateDepth(int from, int to, int index) {
		String unit = "";
		switch (from) {
		case SettingsData.DUunitMeters:
			switch (to) {
			case SettingsData.DUunitFeet:
				unit = " ft";
				break;

			case SettingsData.DUunitFathoms:
				unit = " fa";
				break;
			}
			break;

		case SettingsData.DUunitFeet:
			switch (to) {
			case SettingsData.DUunitMeters:
				unit = " m";
				break;

			case SettingsData.DUunitFathoms:
				unit = " fa";
				break;

			}
			break;

		case SettingsData.DUunitFathoms:
			switch (to) {
			case SettingsData.DUunitMeters:
				unit = " m";
				break;

			case SettingsData.DUunitFeet:
				unit = " ft";
				break;
			}
			break;
		}

		if (getValueOfIndex(safetyDepth) == 0) {
			depthLabel.setText("OFF");
		} else {
			depthLabel.setText(getValueOfIndex(safetyDepth) + unit);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches on the radio group that changed. For distance and fuel, the converter gets the
	 * old unit before the field is overwritten. For depth, the new unit is stored first because
	 * updateDepth's label lookup reads it.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.equals(distance)) {
			switch (checkedId) {
			case R.id.kmetersSel:
				updateSpeed(distanceUnitValue, SettingsData.DiUunitKM);
				distanceUnitValue = SettingsData.DiUunitKM;
				break;

			case R.id.nauticaMsSel:
				updateSpeed(distanceUnitValue, SettingsData.DiUunitNM);
				distanceUnitValue = SettingsData.DiUunitNM;
				break;

			case R.id.MilesSel:
				updateSpeed(distanceUnitValue, SettingsData.DIUunitMI);
				distanceUnitValue = SettingsData.DIUunitMI;
				break;
			}
		} else if (group.equals(fuel)) {
			switch (checkedId) {
			case R.id.litersSel:
				updateFuel(fuelUnitValue, SettingsData.FUunitLiters);
				fuelUnitValue = SettingsData.FUunitLiters;
				break;

			case R.id.gallonsSel:
				updateFuel(fuelUnitValue, SettingsData.FUunitGallons);
				fuelUnitValue = SettingsData.FUunitGallons;
				break;
			}
		} else if (group.equals(depth)) {
			int old = depthUnitValue;
			switch (checkedId) {
			case R.id.meterSel:
				depthUnitValue = SettingsData.DUunitMeters;
				break;

			case R.id.feetSel:
				depthUnitValue = SettingsData.DUunitFeet;
				break;

			case R.id.fathomSel:
				depthUnitValue = SettingsData.DUunitFathoms;
				break;
			}
			updateDepth(old, depthUnitValue, safetyDepth);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single Save item. onOptionsItemSelected finishes for any item, and finish() saves.
		MenuItem item = menu.add(0, 0, 0, getResources().getString(R.string.save));
		item.setTitle(getResources().getString(R.string.save));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	/**
	 * Every close goes through here, including the back key's default finish and the checkbox
	 * shortcuts, so the fields are persisted each time.
	 */
	public void finish() {
		save();
		super.finish();
	}

	/**
	 * Required by DialogInterface.OnClickListener. The dialogs use their own anonymous listeners
	 * instead.
	 */
	public void onClick(DialogInterface dialog, int which) {

	}

	/**
	 * Maps a picker index to the depth in the current unit. The index must be 0 to 4 or the array
	 * access throws. An unknown unit gives 0, which callers show as OFF.
	 */
	private int getValueOfIndex(int index) {
		int val = 0;
		switch (depthUnitValue) {
		case SettingsData.DUunitMeters:
			val = DEPTHSELEMENTINMETERS[index];
			break;

		case SettingsData.DUunitFeet:
			val = DEPTHSELEMENTINFEETS[index];
			break;

		case SettingsData.DUunitFathoms:
			val = DEPTHSELEMENTINFATHOM[index];
			break;
		}

		return val;
	}


	/**
	 * Handles the two login buttons and three checkboxes by view id. The login checks are separate
	 * ifs, while the checkboxes form one chain.
	 */
	public void onClick(View v) {

		// FACEBOOK
		if (v.getId() == R.id.facebookConnectButton) {
			// A valid session means logout. The stored token is removed at once, the SDK logout
			// runs on a worker thread, and the view swap is posted back through mHandler.
			if (mFacebook != null && mFacebook.isSessionValid()) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove(FACEBOOK_ACCESS_TOKEN);
				editor.commit();
				facebookLL.removeView(loginFacebook);
				facebookLL.addView(pb);
				new Thread(new Runnable() {
					public void run() {
						try {
							mFacebook.logout(SettingsActivity.this);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						mHandler.post(new Runnable() {
							public void run() {
								mFacebook = null;
								facebookLL.removeView(pb);
								facebookLL.addView(loginFacebook);
								loginFacebook.setBackgroundResource(R.drawable.fblogin);
							}
						});
					}
				}).start();
			} else {
				// Login. The progress bar stays until FacebookDialogListener swaps the button back
				// on success, error or cancel.
				facebookLL.removeView(loginFacebook);
				facebookLL.addView(pb);
				mFacebook = new Facebook();
				mFacebook.authorize(SettingsActivity.this, "YOUR_FACEBOOK_APP_ID", new String[] { "publish_stream" },
						new FacebookDialogListener());
			}
		}

		// TWITTER
		if (v.getId() == R.id.twitterConnectButton) {
			//check for network

			ConnectivityManager connec =  (ConnectivityManager) SettingsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The device counts as connected if any network reports connected. With none
			// connected, an alert is shown unless the activity is already finishing, and the click
			// goes no further.
			NetworkInfo[] info=connec.getAllNetworkInfo();
			boolean connected=false;
			for(int i=0;i<info.length;i++){
				if(info[i].isConnected())
					connected=true;
			}

			if(!connected && !isFinishing())
			{	
				AlertDialog.Builder	alert = new AlertDialog.Builder(SettingsActivity.this);
				alert.setTitle(getResources().getString(R.string.alert_connection_err));
				alert.setMessage(getResources().getString(R.string.alert_no_internet_connection));
				alert.show();
				return;
			}

			// No client means login. The authorization URL is fetched on a worker thread and the
			// TwitterDialog is shown on the UI thread. This activity is the dialog's listener, so
			// its results arrive in the listener methods below.
			if (twt == null) {
				twitterLayout.removeView(loginTwitter);
				twitterLayout.addView(pb2);
				new Thread(new Runnable() {
					public void run() {
						// Kept in the field because onAccessTokenReceived finishes the token
						// exchange with this same client. The third argument is the callback URL
						// handed to the OAuth client.
						client = new OAuthScribeClient("YOUR_TWITTER_CONSUMER_KEY",
								"YOUR_TWITTER_CONSUMER_SECRET", "navApp://localhost");

						try {
							final String authUrl = client.authorizeUrl().toString();
							mHandler.post(new Runnable() {
								public void run() {
									TwitterDialog twd = new TwitterDialog(SettingsActivity.this, authUrl);
									twd.setTwitterDialogListener(SettingsActivity.this);
									twd.show();
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							// On any failure, onCancel runs on the UI thread, clears the stored
							// credentials and restores the button.
							mHandler.post(new Runnable() {
								public void run() {
									onCancel();
								}
							});
						}
					}
				}).start();
			} else {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove(TWITTER_ACCESS_TOKEN);
				editor.remove(TWITTER_ACCESS_SECRET);
				editor.commit();

				loginTwitter.setBackgroundResource(R.drawable.twitter_connect_button);
				twt = null;
			}
		}
		
		if(v.getId() == R.id.windForecastCheckBox){
			CheckBox cb = (CheckBox)v;
			if(cb.isChecked()){
				windForecast = true;
				// A ticked wind forecast closes the screen at once with WINDOVERLAY. finish() saves
				// windForecast as true.
				setResult(CommonBase.WINDOVERLAY);
				finish();
			}
			else windForecast = false;
		}
		else if (v.getId() == R.id.googleMapsOnOff){
			CheckBox cb = (CheckBox)v;
			// Ticking Google Maps closes the screen at once and saves googleMaps as true. The
			// result stays the one already set, which is SETTINGS_RESULT by default.
			if(cb.isChecked()){
				googleMaps = true;
				finish();
			}
			else
				googleMaps = false;
		}else if (v.getId() == R.id.ugcCheckBox){
			// The UGC flag goes straight to preferences on each click and is not part of save().
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(UGC_ON, ugcCheckBox.isChecked());
			editor.commit();
		}
	}

	/**
	 * Listener callback from TwitterDialog. On a worker thread, the verifier is exchanged for an
	 * access token using the client created by the login click, and twt is set there. The token
	 * and secret are then stored, and the button restored, on the UI thread.
	 */
	public void onAccessTokenReceived(String accessToken, String accessVerifier) {
		if (accessToken != null && accessVerifier != null) {
			final String access_verifier = accessVerifier;
			new Thread(new Runnable() {
				public void run() {
					final Token token;
					try {
						client.setAuthorizationCode(access_verifier);
						token = client.getAccessToken();
					} catch (Exception ex) {
						ex.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								onCancel();
							}
						});
						return;
					}
					twt = new Twitter(null, client);
					mHandler.post(new Runnable() {
						public void run() {
							SharedPreferences.Editor editor = mPreferences.edit();
							editor.putString(TWITTER_ACCESS_TOKEN, token.getToken());
							editor.putString(TWITTER_ACCESS_SECRET, token.getSecret());
							editor.commit();

							twitterLayout.removeView(pb2);
							// The button may already be back in the layout, and adding a view that
							// has a parent throws. So it is re-added only when it is detached.
							if (loginTwitter.getParent() == null)
							{ twitterLayout.addView(loginTwitter);}
							loginTwitter.setBackgroundResource(R.drawable.twitter_logout_button);
						}
					});
				}
			}).start();
		} else {
			// A missing token or verifier just restores the button, leaving stored credentials
			// untouched.
			twitterLayout.removeView(pb2);
			twitterLayout.addView(loginTwitter);
		}
	}
	
	/**
	 * Handles a cancelled or failed Twitter login: it forgets any stored credentials and puts the
	 * connect button back in place of the progress bar. The worker threads post it through
	 * mHandler, so it runs on the UI thread.
	 */
	public void onCancel() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(TWITTER_ACCESS_TOKEN);	editor.remove(TWITTER_ACCESS_SECRET);
		editor.commit();
		twitterLayout.removeView(pb2);
		twitterLayout.addView(loginTwitter);
		loginTwitter.setBackgroundResource(R.drawable.twitter_connect_button);
	}
	// Facebook

	private class FacebookDialogListener implements com.facebook.android.Facebook.DialogListener {
		/**
		 * Stores the session token under FACEBOOK_ACCESS_TOKEN so that onResume can recreate the
		 * session, then swaps the progress bar back for the button showing logout. The expiry is
		 * set to 0 before the token is read, and onResume restores only the token.
		 */
		public void onComplete(Bundle values) {
			mFacebook.setAccessExpires(0);
			final String token = mFacebook.getAccessToken();
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(FACEBOOK_ACCESS_TOKEN, token);
			editor.commit();
			facebookLL.removeView(pb);
			facebookLL.addView(loginFacebook);

			loginFacebook.setBackgroundDrawable(getResources().getDrawable(R.drawable.fblogout));
		}

		/**
		 * Error, and likewise cancel, only restore the button. No token is stored, and mFacebook
		 * keeps the object created for the attempt.
		 */
		public void onFacebookError(FacebookError e) {
			facebookLL.removeView(pb);
			facebookLL.addView(loginFacebook);
		}

		public void onError(DialogError e) {
			facebookLL.removeView(pb);
			facebookLL.addView(loginFacebook);
		}

		public void onCancel() {
			facebookLL.removeView(pb);
			facebookLL.addView(loginFacebook);

		}
	}

}
