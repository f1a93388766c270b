package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoDetailsActivity;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.ugc.UgcConstants;
import it.brinotor.quickInfo.ugc.UgcPreferences;

import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickInfoActivity extends ListActivity  implements View.OnCreateContextMenuListener{
	  private QuickInfoAdapter adapter;
	  private Bundle extras;
	  private Vector<String> latLongParts;
	  private int x;
	  private int y;
	  private String scale;
	  private Bundle qiBundle;
	  private Intent result;
	  public static final int ADDMARKERACTION=1;
	  public static final int SETDISTANCEACTION=2;
	  public static final int DETAILEDINFO = 3;
	  public static final int PHOTO = 4;
	  public static final int ROUTE = 5;
	  public static final int TRACK = 6;
	  int id;
	  /** Called when the activity is first created. */
	  @SuppressWarnings("unchecked")
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		Log.e("QUICK INFO","CREATE");
	    super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    extras=getIntent().getExtras();
	    // The intent must carry both strings; a null one makes the tokenizer in info() throw.
	    String quickInfo=extras.getString("QuickInfo");
	    String overInfo=extras.getString("OverInfo");
	    Vector<GeoItems> infos=info(quickInfo, overInfo);
	    // Add the position header to the list
	    getListView().addHeaderView(getHeaderView());
	    //if ugc are on add UGCI footer
	    if(shouldShowUGC()){
	    	// Header and footer are added before setListAdapter, as older platform versions reject
	    	// them once an adapter is set.
	    	getListView().addFooterView(getFooterView());
	    }
	    adapter = new QuickInfoAdapter(infos,false,null,this);
		setListAdapter(adapter);
		// Set the text filter to false
		getListView().setTextFilterEnabled(false);
		x=extras.getInt("XCoord");
		y=extras.getInt("YCoord");
		scale=extras.getString("scale");
	  }
	  
	  /**
	   * returns true if the app should show ugc preferences or false otherwise.
	   * @return boolean
	   */
	  private boolean shouldShowUGC(){
		  SharedPreferences mPreferences = getSharedPreferences(  
				  "BRINOTOR_SETTINGS_"+getString(R.string.real_app_name), MODE_PRIVATE);  
		  // ugc are on by default
		  return mPreferences.getBoolean("UGC_ON", true);
	  }
	  
	  @Override
	  public void onConfigurationChanged(Configuration c)
	  {
		  super.onConfigurationChanged(c);
		  return;
	  }
	  
	  /**
	   * Builds the header showing latitude and longitude of the clicked point.
	   * @return the header view
	   */
	  private View getHeaderView()
	  {
			Point pos=new Point(extras.getInt("XCoord"),extras.getInt("YCoord"));
			Location latlon= NavManager.mMtoLatLong(pos);
			latLongParts= Utils.LatLongRep(latlon);
			LinearLayout ret=new LinearLayout(this);
			ret.setOrientation(LinearLayout.VERTICAL);
			TextView latitude=new TextView(this);
			latitude.setText(latLongParts.elementAt(0));
			TextView longitude=new TextView(this);
			longitude.setText(latLongParts.elementAt(1));
			latitude.setTextSize(20);
			longitude.setTextSize(20);
			latitude.setGravity(Gravity.CENTER);
			longitude.setGravity(Gravity.CENTER);
			ret.addView(latitude);
			ret.addView(longitude);
		return ret;
	  }
	  
	  private View getFooterView(){
		  // a view with the title, a spacer and an arrow
		  LinearLayout ret=new LinearLayout(this);
		  TextView txt=new TextView(this);
		  TextView space=new TextView(this);
		  TextView arr=new TextView(this);
		  arr.setText(">");
		  arr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		  arr.setPadding(0,20,10,20);
		  txt.setText(getResources().getString(R.string.ugci_prefes));
		  txt.setTextSize(20);
		  txt.setPadding(75, 20, 6, 20);
		  // Converts 300 dp to pixels, e.g. density 2.0 gives 600 px; this local hides the field
		  // scale.
		  final float scale = getResources().getDisplayMetrics().density;
		  txt.setMaxWidth( (int) (300 * scale));
		  txt.setGravity(Gravity.CENTER_VERTICAL);
		  // The weighted spacer takes the free width, pushing the arrow to the right of the
		  // horizontal row.
		  space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.9f));
		  ret.addView(txt);
		  ret.addView(space);
		  ret.addView(arr);
		  return ret;
	  }
	  
	  
	  protected void onListItemClick(ListView l, View v, int position, long id) {

			// See if the view clicked is the footer
			if (position==adapter.getCount()+1){
				Intent ugcPrefs=new Intent(this,UgcPreferences.class);
				// Set up the bundle for the comming function
				Bundle footerBundle = new Bundle();
				// Put the data we have as basic in the bundle
				footerBundle.putInt("XCoord", x);
				footerBundle.putInt("YCoord", y);
				// Set the extras as the intent extras
				ugcPrefs.putExtras(footerBundle);
				// Start the UGC preferences activity for a result
				startActivityForResult(ugcPrefs,UgcConstants.REQUEST_RESULT);
			}
			// Header and footer are both plain LinearLayouts, so the footer click also ends here
			// and never reaches the item cast below; item rows must not be exactly LinearLayout or
			// they would be ignored.
			if (v.getClass().equals(LinearLayout.class)){
				// Header or footer clicked: nothing more to do
			} else {
				// Because a header is present, the list's own lookup uses the header-inclusive
				// position, unlike indexing the adapter directly.
				GeoItems item =(GeoItems)getListView().getItemAtPosition(position);
				// If it's a Geoicon it means something already in the db
				if (item.getClass().equals(GeoIcon.class)) {
					if (item.getName().equals(getResources().getString(R.string.dist_from_gps))) {
						// First I want to be sure that GPS is enabled
						try{
						if (NLocationManager.getInstance().isEnabled()){
						// If I press on the set distance option and the first position in list is the one from gps
						Intent i=new Intent();	
						// Set up the bundle for the comming
						Bundle setGpsBundle = new Bundle();
						// Put the data we have as basic in the bundle
						setGpsBundle.putInt("X", x);
						setGpsBundle.putInt("Y", y);
						// Set the extras as the intent extras
						i.putExtras(setGpsBundle);
						// Set the result using the Intent and the Bundle
						setResult(CommonBase.NAVTO,i);
						finish();
						}else
						{
							final AlertDialog di = Utils.buildErrorForMessage(this,getResources().getString(R.string.alert_gps_not_enabled),getResources().getString(R.string.alert_gps_sett_ll_use));
							di.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									di.dismiss();
								}
							});
							di.show();
							
						}
						}catch(Exception e){
						}
					} 
					// If the position that we are looking is 
					else if (item.getClass().equals(GeoIcon.class)) {
						Intent i=new Intent(this,AddMarkerActivity.class);
						// Set up the bundle for the comming
						Bundle qiBundle = new Bundle();
						// Put the data we have as basic in the bundle
						qiBundle.putInt("dbId", item.dbId);
						qiBundle.putInt("XCoord", extras.getInt("XCoord"));
						qiBundle.putInt("YCoord",extras.getInt("YCoord"));
						i.putExtras(qiBundle);
						// Start the AddMarker activity for a result
						startActivityForResult(i, ADDMARKERACTION);
					}
				}else if (item.getClass().equals(NavItem.class)) {
					// If it's a NavItem so get the details
					NavItem nav=(NavItem)item;
					Intent i=new Intent(this,QuickInfoDetails.class);
					Bundle qiBundle = new Bundle();
					// Now get all details for a position. 
					//if it's only one there is only one string in the array
					String[] detInfos=new String[nav.getUrls().size()];
					// Got all the detailed infos
					for (int x=0;x<detInfos.length;x++)
					{
						SharedPreferences mPreferences = getSharedPreferences(  
								  "BRINOTOR_SETTINGS_"+getResources().getString(R.string.real_app_name), MODE_PRIVATE);  
						boolean ugcOn=mPreferences.getBoolean("UGC_ON", true) ;// ugc are on by default!
						detInfos[x]=NavManager.getInstance().getDetailedInfoForUrl( nav.getUrls().elementAt(x),nav.getName(),nav.geoPoint.x,nav.geoPoint.y,ugcOn);
					}
					// The URL is passed only when there is exactly one; with zero or several URLs
					// the receiver gets an empty string.
					if (nav.getUrls().size()==1){
						qiBundle.putString("url", nav.getUrls().elementAt(0));
					} else {
						qiBundle.putString("url", "");
					}
					qiBundle.putStringArray("detInfos", detInfos);
					qiBundle.putInt("Position", position);
					// Put infos needed later on to decide what text to show.
					Location loc=NavManager.mMtoLatLong(nav.geoPoint);
					qiBundle.putDouble("lat", loc.getLatitude());
					qiBundle.putDouble("lon", loc.getLongitude());
					qiBundle.putInt("x",nav.getX());
					qiBundle.putInt("y",nav.getY());		
					qiBundle.putString("scale", scale);
					qiBundle.putInt("subtype", nav.getSubType());
					qiBundle.putInt("categoryId", nav.getCategoryId());
					// Non-positive icon ids are replaced by the empty placeholder icon.
					if (nav.getIconId()>0){
						qiBundle.putInt("iconId", nav.getIconId());
					} else {
						qiBundle.putInt("iconId", R.drawable.nil_icon); // no icon
					}
	
					qiBundle.putString("name", nav.getName());
					// Add the bundle to the extras of the current intent
					i.putExtras(qiBundle);
					// Start the details activity for a result
					startActivityForResult(i,DETAILEDINFO);
				} else if(item.getClass().equals(GeoPhoto.class)){
					Intent i=new Intent(this,PhotoActivity.class);
					Bundle qiBundle = new Bundle();
					qiBundle.putInt("dbId", item.dbId);
					qiBundle.putInt("XCoord", item.getX());
					qiBundle.putInt("YCoord", item.getY());
					qiBundle.putString("path", ((GeoPhoto)item).getPhotoPath());
					qiBundle.putString("Name", ((GeoPhoto)item).getName());
					qiBundle.putString("descr", ((GeoPhoto)item).getDescr());
					qiBundle.putString("Date", ((GeoPhoto)item).getDate());
					i.putExtras(qiBundle);
					// Start the photo activity for a result
					startActivityForResult(i,PHOTO);					
				} else if (item.getClass().equals(Route.class)){
					Intent i=new Intent(this,RouteDetailsActivity.class);
					Bundle qiBundle = new Bundle();
					qiBundle.putInt("dbId", item.dbId);
					i.putExtras(qiBundle);
					startActivityForResult(i,ROUTE);
				} else if (item.getClass().equals(TrackItem.class)){
					Intent i=new Intent(this,TrackDetailsActivity.class);
					Bundle qiBundle = new Bundle();
					qiBundle.putInt("dbId", item.dbId);
					i.putExtras(qiBundle);
					startActivityForResult(i,TRACK);
				}
			}
		}
	  
	  protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		  Log.d("deBUg","code  "+resultCode+" reuqest "+requestCode);
		  // These result codes are checked before the request code, so they close this screen
		  // whichever child activity returned them.
		  if (resultCode == UgcConstants.POI_RESULT) {
				finish();
		 } else if (resultCode == UgcConstants.RESULT_MOVE) {
					// pass the result on and exit
					setResult(UgcConstants.RESULT_MOVE,data);
					finish();
		 } else if (resultCode == UgcConstants.RESULT_CANCELLED) {
					// pass the result on and exit
					setResult(UgcConstants.RESULT_CANCELLED,data);
					finish();
		 } else {
		  // Code 0 refreshes the edited route in place; code 1 asks the caller to close as well,
		  // through 1000.
		  if(requestCode==ROUTE){
			  if(resultCode==RouteDetailsActivity.ROUTEMODIFIED){
				  int id=data.getExtras().getInt("routeId");
				  GeoItems i=Utils.buildGenericItemFromId(this, id);
				  adapter.substituteItem(i);
				  adapter.notifyDataSetChanged();
			  }
			  if(resultCode==RouteDetailsActivity.ROUTEDELETED){
				  setResult(1000);
				  finish();
			  }
		  }
		  if(requestCode==TRACK){
			  if(resultCode==TrackDetailsActivity.TRACKMODIFIED){
				  int id=data.getExtras().getInt("markerId");
				  GeoItems i=Utils.buildGenericItemFromId(this, id);
				  adapter.substituteItem(i);
				  adapter.notifyDataSetChanged();
			  }
			  else if(resultCode==TrackDetailsActivity.TRACKDELETED){
				  setResult(1000);
				  finish();
			  }
		  }
		  if(requestCode==ADDMARKERACTION){
			  if(resultCode==4){
				// Now I have to step back to the main page
					finish();
			  } 
			  // A new marker's id comes in "markerId" and is passed up as "MarkerId".
			  else if (resultCode > 0) {
				// If the request was satisfied and here is an id ( > than 0)
				// Initialize the intent
					result = new Intent();
				// Initialize the bundle
					qiBundle = new Bundle();
					qiBundle.putInt("MarkerId", data.getExtras().getInt("markerId"));
				// Set up the intent with the bundle
					result.putExtras(qiBundle);
				// Set the result for the activity
					setResult(ADDMARKERACTION,result);
				// Now I have to step back to the main page
					finish();
			  }
			  // The edited marker has to be refreshed in the list
			  if(resultCode==AddMarkerActivity.ICONMODIFIED){
					int id=data.getExtras().getInt("markerId");
					GeoIcon i = Utils.buildGeoIconFromId(this, id);
					adapter.substituteItem(i);
					adapter.notifyDataSetChanged();
			  }
			  if(resultCode==AddMarkerActivity.ICONDELETED){
					// We need to remove it from our list.
					result = new Intent();
					int id=data.getExtras().getInt("markerId");
					adapter.removeItemWithId(id);
					adapter.notifyDataSetChanged();
					// Now replace with new values
					qiBundle = new Bundle();
					qiBundle.putInt("MarkerId", id);
					// Set up the intent with the bundle
					result.putExtras(qiBundle);
					setResult(AddMarkerActivity.ICONDELETED,result);
					finish();
			  }
			} else if(resultCode==PhotoDetailsActivity.ICONDELETED){
					// We need to remove it from our list.
					result = new Intent();
					id=data.getExtras().getInt("MarkerId");
					adapter.removeItemWithId(id);
					adapter.notifyDataSetChanged();
					// Now replace with new values
					qiBundle = new Bundle();
					qiBundle.putInt("MarkerId", id);
					// Set up the intent with the bundle
					result.putExtras(qiBundle);
					setResult(PhotoDetailsActivity.ICONDELETED,result);
					finish();
			} else if (resultCode==PhotoDetailsActivity.PHOTOMODIFIED){
					id=data.getExtras().getInt("markerId");
					// The cast assumes the id refers to a photo.
					GeoPhoto i = (GeoPhoto)Utils.buildGeoIconFromId(this, id);
					adapter.substituteItem(i);
					adapter.notifyDataSetChanged();
			} else if(requestCode==DETAILEDINFO){
			if (resultCode > 0){
				int position=data.getExtras().getInt("Position");
				// This is the list position sent out with the request, header included, so it is
				// valid only while the list has not changed meanwhile.
				GeoItems item =(GeoItems)getListView().getItemAtPosition(position);
				switch (resultCode){
				// If the result is 1 we have to update the user informed site
				case QuickInfoDetails.AddToFav:
					item.commitOnDb(this);
					break;
				case CommonBase.NAVTO:
					// return the position of the item
					Intent i=new Intent();	
					Bundle b = new Bundle();
					// Put the data we have as basic in the bundle
					b.putInt("X", item.getX());
					b.putInt("Y", item.getY());
					// Set the extras as the intent extras
					i.putExtras(b);
					// Set the result using the Intent and the Bundle
					setResult(CommonBase.NAVTO,i);
					finish();
					break;
				}
					
			}
			
		}
		 }
	  }
	  
	  /**
	   * Builds the list items from the user informed ids and the quick info string.
	   * @param quickinfo items separated by "|", their fields separated by "^"
	   * @param overinfo ids separated by "|"
	   * @return the list items
	   */
	  private Vector<GeoItems> info(String quickinfo, String overinfo){
		  // Non-numeric ids make parseInt throw; ids of zero or below are skipped. Capacity is the
		  // token count of both strings plus one.
		  StringTokenizer idTokens=new StringTokenizer(overinfo,"|");
		  StringTokenizer itemTokens=new StringTokenizer(quickinfo,"|");
		  Vector<GeoItems> ret=new Vector<GeoItems>(idTokens.countTokens()+itemTokens.countTokens()+1);
		  GeoItems item;
		  // get the user informed points. 
		  while (idTokens.hasMoreElements()) {
			  int id=Integer.parseInt(idTokens.nextToken());
			  if (id>0){
				  item=Utils.buildGenericItemFromId(this, id);
				  ret.add(item);
			  }
		}
		  int idx=0;
		while(itemTokens.hasMoreElements()){
				String el=itemTokens.nextToken();
				StringTokenizer element=new StringTokenizer(el,"^");
					//get the name
					String  name = element.nextToken();
					boolean alreadyIn=false;
					boolean hasMore=false;
					if (element.hasMoreTokens()){
						hasMore=element.nextToken().equals("MD");
					}
					int x=-1;
					int y=-1;
					int catId=-1;
					if (element.hasMoreTokens()){
						x=Integer.parseInt(element.nextToken());
					}
					if (element.hasMoreTokens()){
						y=Integer.parseInt(element.nextToken());
					}
					if (element.hasMoreTokens()){
						catId=Integer.parseInt(element.nextToken());
					}
					String cat="";
					if (element.hasMoreTokens()){
						cat=element.nextToken();
					}
					String url="";
					if (element.hasMoreTokens()){
						url=element.nextToken();
					}
					Log.e("URL",url);
					int iconId=Utils.findIconIdForCat( catId,cat,Utils.getCodeFromURL(url));
					
					boolean editable = false;
					// Retrive metainfo associated with point.
					if (!url.equals("")) {
						// We get back a JSON string with all the metainformations.
						
						JSONObject metainfo;
						// A reply that is not valid JSON leaves editable false, so the item is
						// treated as mergeable.
						try {
							// Get the JSONObject from the string I have retrieved.
							metainfo = new JSONObject(NavManager.ugcGetMetainfoForURL(url));
							// Now from the JSON object get if it's editable and store it.
							editable = metainfo.optBoolean("isEditable", false);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					
					// Editable items are always added separately; others with a name already in
					// the list, including items from overinfo, only add their URL to that entry.
					// Only same-named NavItems merge, and with no break every match gets the URL.
					if (!editable) {
						// Check if it's already in the list, we do not want to have duplicates
						for (int i = 0; i < ret.size(); i++) {
							if (ret.elementAt(i) instanceof NavItem && ret.elementAt(i).getName().equals(name)) {
								// Add the new Url to the list
								if (!url.equals(""))
									((NavItem)ret.elementAt(i)).addURL(url);
								alreadyIn = true;
								
							}
						}
					}
					// If it's not already in I add it to the list  
					if (!alreadyIn){
						// Only items flagged "MD" keep their URL; for the others it is used just
						// to pick the icon.
						if (hasMore) {
							item = new NavItem(x, y,-1, name, cat, catId,url, iconId);
						}
						else {
							item = new NavItem(x, y, -1,name, cat, catId,iconId);
						}	
						ret.add(item);
					} 
				idx++;
		  }
		  return ret;
	  }
	 
}
