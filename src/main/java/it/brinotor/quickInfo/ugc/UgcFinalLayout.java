/*
 * A form screen for one user-made map item: either a blank template for a new item at map
 * coordinates x,y, or an existing item loaded by URL. onCreate chooses the layout and JSON source
 * from the intent extras, inflates the layout, then replaceNames fills every tagged view from
 * ugcInfo. The add button's listener runs createJSon to copy the views back into that same ugcInfo
 * object, then passes it to NavManager and finishes with RESULT_EDITED. parseContent and its parse
 * helpers take a separate path: they read fixed view ids into formValues, and formatUgcString
 * returns that data as the activity result. inflateSeabed opens another instance of this screen,
 * and onActivityResult passes its edit result up.
 */
package it.brinotor.quickInfo.ugc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.settings.SettingsData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UgcFinalLayout extends Activity {
	
	/**
	 * Read in onCreate and again by parseContent and formatUgcString; it stays null until onCreate
	 * runs.
	 */
	Bundle extras = null;
	/**
	 * Filled by the parse helpers under label keys, with String or Boolean values, and serialised
	 * by formatUgcString.
	 */
	final Map<String,Object> formValues = new HashMap<String,Object>();
	/**
	 * Map position from CoordX/CoordY, and Bundle.getInt gives 0 when a key is absent. It is sent
	 * on submit unless the current-position checkbox overrides it, and inflateSeabed forwards it
	 * to the child screen.
	 */
	private int x,y;
	SettingsData settings = null;
	/**
	 * Keyed by view tag. Each entry is read for a "name" label, used by plain TextViews, and a
	 * "value", used by inputs.
	 */
	private JSONObject ugcInfo;
	/**
	 * Null means a new item. Non-null means editing, which also renames the button and hides the
	 * current-position option.
	 */
	private String url;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DEBUG","UgcFinalLayoutS");
        extras = getIntent().getExtras();        
        x = extras.getInt("CoordX");
        y = extras.getInt("CoordY");
        
        url = extras.getString("url");
		int layoutId;
		String title;
		int iconId;
		if (url == null) {
			layoutId = extras.getInt("layoutId");
			
			Short cat = UgcConstants.category.get(extras.getInt("layoutCategory"));
			Short code = UgcConstants.code.get(new Integer(extras.getInt("layoutCategory")));
	        // The blank template for this category and code comes back as a JSON string.
	        String res = NavManager.ugcGetEmptyInfos(cat.shortValue(), code.shortValue());
	        try {
	        	// If parsing fails ugcInfo stays null, and replaceNames and createJSon then do
	        	// nothing.
	        	ugcInfo = new JSONObject(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        Log.e("RES", res);
			
			title = this.getString(UgcConstants.titleLayout.get(extras.getInt("layoutCategory")));
	        iconId = UgcConstants.iconLayout.get(extras.getInt("layoutCategory"));
		}
		else {			
	        // Editing: the existing item's JSON is fetched by its URL.
	        String res = NavManager.ugcGetInfosForURL(url);
	        try {
	        	ugcInfo = new JSONObject(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        // The layout comes from the item's own "id", so the extras need no layoutId when
	        // editing. Data that does not parse, or an id with no layout, closes the screen.
	        Integer layout = ugcInfo == null ? null : UgcConstants.layoutForCategory.get(ugcInfo.optInt("id", -1));
	        if (layout == null) {
	        	finish();
	        	return;
	        }
	        layoutId = layout;
			
			title = extras.getString("title");
			// Maps the caller's list icon to the header drawable. Any other icon gives -1, which
			// later falls back to nil_icon.
			switch (extras.getInt("iconId")) {
			case R.drawable.marine_repair:
				iconId = R.drawable.poi_shops_repa01o;
				break;
			case R.drawable.boat_dealer:
				iconId = R.drawable.poi_shops_anch01o;
				break;
			case R.drawable.shop:
				iconId = R.drawable.poi_shops_chandler;
				break;
			case R.drawable.waterfront_restaurant_icon:
				iconId = R.drawable.poi_shops_restaurant;
				break;
			default:
				iconId = -1;
			}
		}
        
        // The root v is kept because replaceNames and createJSon walk it, and so does the click
        // listener.
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        setContentView(v);
        // This has to run after setContentView, because it fills the inflated views from ugcInfo by
        // their tags.
        replaceNames((ViewGroup) v);
        
        // The title and icon header is set for every layout except seabed_layout.
        if (layoutId != R.layout.seabed_layout) {
        	((TextView)findViewById(R.id.titleLayout)).setText(title);
        	if (iconId > 0)
        		((ImageView)findViewById(R.id.iconLayout)).setImageResource(iconId);
        	else
        		((ImageView)findViewById(R.id.iconLayout)).setImageResource(R.drawable.nil_icon);
        }
        
        // Both layouts use the fishingSpot radio ids. The unit comes from settings.depthUnits: 1
        // is meters, 2 feet, 3 fathoms. Because this runs after replaceNames, the setting replaces
        // any unit loaded from ugcInfo. Any other setting leaves -1, and RadioGroup.check(-1)
        // clears the selection.
        if (layoutId == R.layout.sounding_layout || layoutId == R.layout.fishingspot_layout) {
        	settings = new SettingsData(getResources().getString(R.string.real_app_name));
        	int depthUnitId = -1;
        	switch(settings.depthUnits) {
        	case 1:
        		depthUnitId = R.id.fishingSpotMeters;
        		break;
        	case 2:
        		depthUnitId = R.id.fishingSpotFeet;
        		break;
        	case 3:
        		depthUnitId = R.id.fishingSpotFathom;
        		break;
        	}
        	((RadioGroup)findViewById(R.id.fishingSpotDepthGroup)).check(depthUnitId);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Log.e("layoutId", "  "+layoutId);
        
        // Not every layout has addButton, so the listener is attached only when it exists.
        Button b = (Button)findViewById(R.id.addButton);
        if (b != null) {
        	if (url != null)
        		b.setText("Edit");
        	b.setOnClickListener(new View.OnClickListener() {
        		public void onClick( View vi ) {
		        	// By default the item keeps the coordinates passed in the extras.
		        	int xtoUse = x, ytoUse = y;
		        	
		        	// Copies the form into ugcInfo before it is serialised and sent.
		        	createJSon((ViewGroup) v);
		        	if (ugcInfo == null)
		        		return;
		        	
		        	Log.e("obj", ugcInfo.toString());
		        	
		        	// If currentPositionId is absent or the GPS lookup fails, the empty catch
		        	// keeps the extras coordinates.
		        	try {
		        		View t = findViewById(R.id.currentPositionId);
			        	if (t.getVisibility() == View.VISIBLE) {
			        		CheckBox cb = (CheckBox)findViewById(R.id.currentPositionIdCB);
			        		if (cb!= null && cb.isChecked()) {
					        	Point gpsPoint = new Point();
						        // The last GPS fix is converted into map units, which are written
						        // into gpsPoint's x and y.
						        NavManager.latLongToMm(NLocationManager.getInstance().getLastGpsLocation(), gpsPoint);
						        xtoUse = gpsPoint.x;
						        ytoUse = gpsPoint.y;
					        }
			        	}
		        	} catch (Exception e) {}
		            
		        	// For a new item url is null. The position and the serialised ugcInfo are
		        	// stored first, then uploadUgcData pushes pending data.
		        	NavManager.ugcUpdateInfos(url, xtoUse, ytoUse, ugcInfo.toString());
		        	UgcNetManager.uploadUgcData();
		            
		    		// RESULT_EDITED is passed up by onActivityResult, so a chain of these screens
		    		// closes together.
		    		setResult(UgcConstants.RESULT_EDITED);
					finish();
        		}
			});
        }
        
        addCurrentLocation();
    }
	
	/**
	 * Only RESULT_EDITED is passed up. Any other result, such as a cancelled child, leaves this
	 * screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == UgcConstants.RESULT_EDITED) {
			setResult(resultCode, data);
			finish();
		}
	 }
	
	/**
	 * Walks the view tree, writing each tagged input into the "value" of the ugcInfo entry named by
	 * its tag. Tags must be numeric strings: parseInt runs before the write, and a failure skips
	 * that field.
	 */
	private void createJSon(ViewGroup viewGroup) {
		// With no parsed ugcInfo the tree is not walked at all.
		if (ugcInfo != null) {
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				View child = viewGroup.getChildAt(i);
				
				if (child.getTag() != null) {
					try {
						// A tag that is not a String, or that is missing from ugcInfo, throws here
						// and is caught below, so that view is left out.
						JSONObject	localObj = ugcInfo.getJSONObject((String)child.getTag());
						
						Log.e("FOUND TAG", ""+Integer.parseInt((String)child.getTag()));
						if (child instanceof CheckBox) {
							Log.e("FOUND TAG", "CHECKBOX");
							boolean val = ((CheckBox)child).isChecked();
		   					localObj.put("value", val);
						} else if (child instanceof EditText) {
							Log.e("FOUND TAG", "EDIT TEXT");
		   					localObj.put("value", ((EditText)child).getText());
		   				} else if (child instanceof RadioGroup) {
							// Turns the checked button back into "1", "2" or "3", the same codes
							// replaceNames reads. With nothing checked the stored value stays as
							// it was.
							int selectedId = ((RadioGroup)child).getCheckedRadioButtonId();
		   					switch(selectedId) {  
		   					case R.id.fishingSpotMeters:  
		   						localObj.put("value", "1");
		   	    			break;
		   					case R.id.fishingSpotFeet:  
		   						localObj.put("value", "2");
		   						break;  
		   					case R.id.fishingSpotFathom:  
		   						localObj.put("value", "3");
		   						break;  
		   					}
		   				}
		   			} catch (Exception e) {}
	   			}

				// Every child is tried as a ViewGroup. Leaf views throw ClassCastException, which
				// is swallowed, so the walk only descends into containers. A tagged container is
				// both written and walked.
				try {
        			ViewGroup childGroup = (ViewGroup) child;
        			createJSon(childGroup);
        		} catch (Exception e) {}
   			}
   		}
   	}
	
	/**
	 * Mirror of createJSon, filling views from ugcInfo. CheckBox and EditText are subclasses of
	 * TextView, so the TextView branch must stay last.
	 */
	private void replaceNames(ViewGroup viewGroup) {
		if (ugcInfo != null) {
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				View child = viewGroup.getChildAt(i);
				
				if (child.getTag() != null) {
					try {
						// Same lookup as in createJSon: missing tags or non-String tags are caught
						// and that view keeps its inflated content.
						JSONObject localObj = ugcInfo.getJSONObject((String)child.getTag());
						Log.e("FOUND TAG", ""+Integer.parseInt((String)child.getTag()));
						if (child instanceof CheckBox) {
							Log.e("FOUND TAG", "CHECKBOX");
							boolean val = localObj.optBoolean("value", false);
							((CheckBox)child).setChecked(val);
						} else if (child instanceof EditText) {
							Log.e("FOUND TAG", "EDIT TEXT");
							String val = localObj.optString("value", "");
		   					((EditText)child).setText(val);
		   				} else if (child instanceof RadioGroup) {
							Log.e("FOUND TAG", "TEXTVIEW");
		   					String val = localObj.optString("value", "");
		   					// A value that is not an integer, for example "" from a missing value,
		   					// throws NumberFormatException. The exception is caught and the group
		   					// keeps its current check.
		   					int check = Integer.parseInt(val);
		   					switch(check) {  
		   					case 1:
								((RadioButton)child.findViewById(R.id.fishingSpotMeters)).setChecked(true);
		   	    			break;
		   					case 2:
								((RadioButton)child.findViewById(R.id.fishingSpotFeet)).setChecked(true);
		   						break;  
		   					case 3:
								((RadioButton)child.findViewById(R.id.fishingSpotFathom)).setChecked(true);
		   						break;  
		   					}
		   				} else if (child instanceof TextView) {
							Log.e("FOUND TAG", "TEXTVIEW");
		   					String val = localObj.optString("name", "");
		   					((TextView)child).setText(val);
		   				}
		   			} catch (Exception e) {}
	   			}

				try {
        			ViewGroup childGroup = (ViewGroup) child;
        			replaceNames(childGroup);
        		} catch (Exception e) {}
   			}
   		}
   	}
	
	/**
	 * Dispatches on the extras layoutId, not the layout actually shown. Any other id still reaches
	 * formatUgcString with whatever formValues already holds.
	 */
	private void parseContent(View v) {
		switch (extras.getInt("layoutId")) {
		case R.layout.buoys_layout:
			parseBuoysTemplate();
			break;
		case R.layout.fishingspot_layout:
			parseFishingSpotTemplate();
			break;
		case R.layout.marina_layout:
			parseMarinaTemplate();
			break;
		case R.layout.restaurant_layout:
			parseResturantTemplate();
			break;
		case R.layout.sounding_layout:
			parseSoudingTemplate();
			break;
		case R.layout.textnode_layout:
			parseTextNodeTemplate();
			break;
		}
		formatUgcString();
	}
	
	private void getCheckedUnitDepth() {
		RadioGroup depthGroup = (RadioGroup)findViewById(R.id.fishingSpotDepthGroup);
		int checkedId = depthGroup.getCheckedRadioButtonId();
		// Stores the checked button's visible text, not a numeric unit code.
		formValues.put("dephUnit",((RadioButton)findViewById(checkedId)).getText().toString() );
	}
	
	private void parseValueOfSounding() {
		formValues.put("valueOfSouding",((EditText)findViewById(R.id.fishingSpotValueOfSounding)).getText().toString() );
	}
	
	private void parseTextNodeTemplate() {
		formValues.put("name",((EditText)findViewById(R.id.textNodeName)).getText().toString() );
		formValues.put("information",((EditText)findViewById(R.id.textNodeInformation)).getText().toString() );
	}
	
	private void parseRepairsCheckBox() {
		formValues.put("propellor",((CheckBox)findViewById(R.id.marinaPropellor)).isChecked() );
		formValues.put("sail",((CheckBox)findViewById(R.id.marinaSail)).isChecked() );
		formValues.put("gas",((CheckBox)findViewById(R.id.marinaGas)).isChecked() );
		formValues.put("disel",((CheckBox)findViewById(R.id.marinaDisel)).isChecked() );
		formValues.put("wood",((CheckBox)findViewById(R.id.marinaWood)).isChecked() );
		formValues.put("fiber glass",((CheckBox)findViewById(R.id.marinaFiberGlass)).isChecked() );
		formValues.put("electrics",((CheckBox)findViewById(R.id.marinaElectrics)).isChecked() );
	}
	
	
	private void parseFuelCheckBox() {
		formValues.put("gasoline",((CheckBox)findViewById(R.id.marinaGasoline)).isChecked() );
		formValues.put("disel (fuel)",((CheckBox)findViewById(R.id.marinaDiselFuel)).isChecked() );
	}
	
	private void parseSignalCheckBox() {
		formValues.put("fog",((CheckBox)findViewById(R.id.buoysFogSignal)).isChecked() );
		formValues.put("light",((CheckBox)findViewById(R.id.buoysLight)).isChecked() );
	}
	
	/**
	 * The restaurant form reads the marina field ids after the shared name and information fields.
	 */
	private void parseResturantTemplate() {
		parseTextNodeTemplate();
		formValues.put("telephone",((EditText)findViewById(R.id.marinaTelephone)).getText().toString() );
		formValues.put("vhf",((EditText)findViewById(R.id.marinaVhf)).getText().toString() );
		formValues.put("transient berths",((EditText)findViewById(R.id.marinaTransientBerths)).getText().toString() );
		formValues.put("maximum length",((EditText)findViewById(R.id.marinaMaximumLength)).getText().toString() );
		formValues.put("street",((EditText)findViewById(R.id.marinaStreet)).getText().toString() );
		formValues.put("city",((EditText)findViewById(R.id.marinaCity)).getText().toString() );
		formValues.put("zip code",((EditText)findViewById(R.id.marinaZipCode)).getText().toString() );
		formValues.put("website",((EditText)findViewById(R.id.marinaWebSite)).getText().toString() );
	}
	
	private void parseBuoysTemplate() {
		parseTextNodeTemplate();
		parseSignalCheckBox();
	}
	
	private void parseFishingSpotTemplate() {
		parseTextNodeTemplate();
		parseValueOfSounding();
		getCheckedUnitDepth();
	}
	
	private void parseSoudingTemplate() {
		
		parseValueOfSounding();
		getCheckedUnitDepth();
	}
	
	/**
	 * A marina is the restaurant fields plus the repair and fuel checkboxes.
	 */
	private void parseMarinaTemplate() {
		parseResturantTemplate();
		parseRepairsCheckBox();
		parseFuelCheckBox();
	}
	
	/**
	 * Nothing is displayed here; the caller must create or show the returned builder.
	 */
	private AlertDialog.Builder generateAlertDialog(String title, String message) {
		return new AlertDialog.Builder(this)
	  		.setMessage( message )
	  		.setTitle( title );
	}
	
	/**
	 * The clicked view's id becomes the child's layoutCategory. A RESULT_EDITED from the child also
	 * finishes this screen.
	 */
	public void inflateSeabed(View v) {
		
    	// The child gets no url, so it takes the new-item path: it loads the empty template for
    	// the category taken from the clicked view's id, using the same coordinates.
    	Bundle b = new Bundle();
    	b.putInt("layoutCategory", v.getId());
    	b.putInt("CoordX", x);
    	b.putInt("CoordY", y);
    	b.putInt("layoutId", R.layout.ugc_seabed);
    	Intent i = new Intent(this, UgcFinalLayout.class);
    	i.putExtras(b);
    	startActivityForResult(i, 1);
	}
	
	/**
	 * Hides the current-position option when editing, when there is no GPS fix, or when the fix is
	 * exactly 0,0. Failures, such as a layout without currentPositionId, are only printed.
	 */
	public void addCurrentLocation() {
		Log.d("DEBUG","addCurrentLocation()");
		try {
			Log.d("DEBUG","vALID POSITION");
			if ((url != null) || (NLocationManager.getInstance().getLastGpsLocation() == null) || ((NLocationManager.getInstance().getLastGpsLocation().getLatitude() == 0) && (NLocationManager.getInstance().getLastGpsLocation().getLongitude() == 0) ) ) {
				Log.d("DEBUG","setting visibility.. ");
				findViewById(R.id.currentPositionId).setVisibility(View.GONE);

			}
		} catch(Exception e) {e.printStackTrace(); }
		
	}

	/**
	 * Copies formValues into a JSON object, then adds XCoord, YCoord, category and code, which
	 * overwrite any form key with the same name. For example, {"name":"A"} with CoordX 10 gives
	 * {"name":"A","XCoord":10,...}. The string goes to addUGCitem and back to the caller, and then
	 * the screen finishes.
	 */
	public void formatUgcString() {
		org.json.JSONObject jSon = new org.json.JSONObject();
		Iterator it = formValues.entrySet().iterator();
		try {
			while(it.hasNext()) {
				Map.Entry<String,Object> entry = (Map.Entry<String, Object>) it.next();
				jSon.put(entry.getKey(), entry.getValue());
			}
			jSon.put("XCoord",extras.getInt("CoordX"));
			jSon.put("YCoord",extras.getInt("CoordY"));
			// If layoutCategory is missing from the tables, the lookup gives null, and org.json's
			// put with a null value drops the key instead of storing it.
			jSon.put("category",UgcConstants.category.get(extras.getInt("layoutCategory")));
			jSon.put("code",UgcConstants.code.get(extras.getInt("layoutCategory")));
		} catch(JSONException e) {
			e.printStackTrace();
		}
		Log.d("DEBUG","IN formatUgcString "+jSon.toString());
		Bundle results = new Bundle();
		Intent result = new Intent();
		results.putString("result", jSon.toString());
		NavManager.getInstance().addUGCitem(jSon.toString());
		result.putExtras(results);
		// POI_RESULT is the result code the caller receives together with the JSON under "result".
		setResult(UgcConstants.POI_RESULT, result);
		finish();
	}
}
