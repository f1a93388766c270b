/*
 * Feeds a ListView of NavItems, drawing each row as a SearchCellView with a category icon, the
 * name, an optional distance and an arrow button. getView builds a new cell only when the recycled
 * view is absent or of another class; otherwise it refills that view through updateCell. The arrow
 * button carries its NavItem as its tag, and clicking it opens a detail screen chosen by category
 * id: current, tide or quick info. Icons get a user-content status overlay when the UGC_ON
 * preference is set, which is the default.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.settings.SettingsData;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter
{
	/**
	 * The backing list, shared by reference with whoever passed it in; row positions are indices
	 * into it.
	 */
	private Vector<NavItem> items;
	private Activity activity;
	private boolean notFound;
	private AlertDialog.Builder alert;
	private SearchAdapter adpt;
	
	public final static int ADDMARKERACTION 	= 1;
	public final static int SETDISTANCEACTION 	= 2;
	/**
	 * DETAILEDINFO is the request code used when opening QuickInfoDetails, so the hosting activity
	 * can tell that result apart.
	 */
	public final static int DETAILEDINFO 		= 3;
	/**
	 * Set from outside and forwarded as the "scale" extra to every detail screen opened from a
	 * row.
	 */
	public String scale;
	
	public SearchAdapter(Vector<NavItem> infos,Activity activity)
	{
		this.activity = activity;
		this.adpt = this;
		this.items = infos;
		
	}
	
	/**
	 * Only swaps the reference and does not call notifyDataSetChanged.
	 */
	public void updateItems(Vector<NavItem> infos){
		this.items = infos;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.elementAt(position);
	}

	/**
	 * The id is the position, so it does not stay with an item when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v;
		
		
		// A recycled view of any other class cannot be refilled, so a new cell is built.
		if(convertView == null||!(convertView.getClass().equals(SearchCellView.class))) 
		{
			v = new SearchCellView(parent.getContext(),items.elementAt(position),parent.getWidth());
		}
		else
		{
			((SearchCellView)convertView).updateCell(parent.getContext(),items.elementAt(position),parent.getWidth());
			v = convertView; 
		}
		return v;
	}
	
	
	/**
	 * A list row laid out horizontally: icon, title, a weighted spacer, a distance label (only
	 * under CategorySearchActivity) and the arrow button. The constructor builds the views, and
	 * updateCell refreshes them for a reused row.
	 */
	private class SearchCellView extends LinearLayout implements View.OnClickListener
	{
		
		private Context context;
		private TextView title;
		private TextView distance;
		private ImageView icon;
		private ImageButton arrowButton;
		private NavItem navItem;
		private NavManager manager;
		
		
		/**
		 * Repeats the constructor's icon and UGC logic on the existing views and tags the arrow
		 * with the new item. The distance label is refreshed only if the cell was built with one,
		 * which happens only under CategorySearchActivity, so the casts below hold.
		 */
		void updateCell(Context context, NavItem item, int width) {
			this.context = context;
			this.navItem = item;
			
			String url = "";
			if (this.navItem.getUrls()!=null && this.navItem.getUrls().size()>0)
				url = this.navItem.getUrls().elementAt(0); 
			int iconId = Utils.findIconIdForCat(this.navItem.getCategoryId(), this.navItem.getCategory(), Utils.getCodeFromURL(url));
			
			
			if(iconId > 0) {
				if (iconId == R.drawable.icon)
					iconId = R.drawable.pin_new2;
				this.icon.setImageDrawable(context.getResources().getDrawable(iconId));
			} else {
				this.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nil_icon));
			}
			
			SharedPreferences mPreferences = activity.getSharedPreferences("BRINOTOR_SETTINGS_"+activity.getString(R.string.real_app_name), Context.MODE_PRIVATE);
			boolean ugcOn = mPreferences.getBoolean("UGC_ON", true);
			if (ugcOn) {
				if (iconId <= 0)
					iconId = R.drawable.nil_icon;
				try {
					NavManager manager = NavManager.getInstance();
					String ugcMetainfo = manager.ugcGetMetainfoForURL(url);
					JSONObject ugcStatus = new JSONObject(ugcMetainfo);
					
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconId);
					Bitmap ugcStatusB = Utils.getBitmapForUGC(ugcStatus, activity);
					Bitmap toShow = Utils.getUgcModBitmap(bitmap,ugcStatusB, activity); 
					
					this.icon.setImageBitmap(toShow);
					bitmap.recycle();
					if (ugcStatusB!=null)
						ugcStatusB.recycle();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			String name = this.navItem.getName();
			this.title.setText(name);
			this.arrowButton.setTag(this.navItem);
			if(this.distance!=null)
			{
				int centerX = ((CategorySearchActivity)activity).mCenterX;
				int centerY = ((CategorySearchActivity)activity).mCenterY;
				String appName = activity.getString(R.string.real_app_name);
				SettingsData settingsData = new SettingsData(appName);
				this.distance.setText(Utils.getDistanceText(manager.getDistance(centerX,centerY, item.getX(), item.getY()),settingsData));
			}	
		}

		public SearchCellView (Context context,NavItem item,int width) 
		{	
			super(context);
			this.context = context;
			this.navItem = item;
			this.manager = NavManager.getInstance();
			this.setOrientation(HORIZONTAL);
			this.title = new TextView(context);
			this.icon = new ImageView(context);
			
			// The first URL, or "" when the item has none, drives both the icon lookup and the UGC
			// metainfo lookup.
			String url = "";
			if (this.navItem.getUrls()!=null && this.navItem.getUrls().size()>0)
				url = this.navItem.getUrls().elementAt(0); 
			int iconId = Utils.findIconIdForCat(this.navItem.getCategoryId(), this.navItem.getCategory(), Utils.getCodeFromURL(url));
			
			// The generic R.drawable.icon is shown as pin_new2. A non-positive id means no icon
			// was found, so nil_icon is used.
			if(iconId > 0) {
				if (iconId == R.drawable.icon)
					iconId = R.drawable.pin_new2;
				this.icon.setImageDrawable(context.getResources().getDrawable(iconId));
			} else {
				this.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nil_icon));
			}
			
			SharedPreferences mPreferences = activity.getSharedPreferences("BRINOTOR_SETTINGS_"+activity.getString(R.string.real_app_name), Context.MODE_PRIVATE);
			boolean ugcOn = mPreferences.getBoolean("UGC_ON", true);
			// With UGC on, the icon bitmap is combined with a status bitmap built from the URL's
			// metainfo JSON, and the source bitmaps are recycled once the result is set. A
			// JSONException leaves the plain icon set just above.
			if (ugcOn) {
				if (iconId <= 0)
					iconId = R.drawable.nil_icon;
				try {
					NavManager manager = NavManager.getInstance();
					String ugcMetainfo = manager.ugcGetMetainfoForURL(url);
					JSONObject ugcStatus = new JSONObject(ugcMetainfo);
					
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconId);
					Bitmap ugcStatusB = Utils.getBitmapForUGC(ugcStatus, activity);
					Bitmap toShow = Utils.getUgcModBitmap(bitmap,ugcStatusB, activity); 
					
					this.icon.setImageBitmap(toShow);
					bitmap.recycle();
					if (ugcStatusB!=null)
						ugcStatusB.recycle();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			iconParams.gravity = Gravity.CENTER;
			this.icon.setLayoutParams(iconParams);
			
			String name = this.navItem.getName();
			this.title.setText(name);
			this.title.setTextSize(20);
			this.title.setPadding(0, 20, 0, 20);
			this.title.setHorizontallyScrolling(false);
			float density = getContext().getResources().getDisplayMetrics().density;
			// Leaves room for the icon and the arrow. For example, width 480 at density 1.5 gives
			// 480 - 130*1.5 = 285 pixels.
			this.title.setMaxWidth((int)(width - (50 + 80) * density));
			
			LayoutParams fakeParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// This is the only weighted child, so it takes the spare width and pushes the distance
			// and arrow to the right edge.
			fakeParams.weight = 0.5f;
			fakeParams.gravity = Gravity.LEFT;
			View fake = new View(context);
			fake.setLayoutParams(fakeParams);
			
			this.addView(this.icon,iconParams); 
			this.addView(this.title);
			this.addView(fake);
			
			// This is an exact class check, so subclasses of CategorySearchActivity get no
			// distance label. The label is also left out if NLocationManager.getInstance throws.
			if(activity.getClass().equals(CategorySearchActivity.class))
			{
				NLocationManager locationManager = null;
				try
				{
					locationManager = NLocationManager.getInstance();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
					
				if(locationManager!=null)
				{
					String appName = activity.getString(R.string.real_app_name);
					SettingsData settingsData = new SettingsData(appName);
					this.distance = new TextView(context);
					
					locationManager.getLastGpsPoint();
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    			LayoutParams distanceParams = new LayoutParams((ViewGroup.MarginLayoutParams)params);
	    			distanceParams.gravity = Gravity.CENTER;
	    			distanceParams.setMargins(0, 0, 5, 0);
	    			
	    			int centerX = ((CategorySearchActivity)activity).mCenterX;
					int centerY = ((CategorySearchActivity)activity).mCenterY;
					
					// The distance runs from the activity's map centre to the item and is
					// formatted according to SettingsData.
					this.distance.setText(Utils.getDistanceText(manager.getDistance(centerX, centerY, item.getX(), item.getY()), settingsData));
					
					this.distance.setGravity(Gravity.CENTER);
					this.addView(this.distance,distanceParams); 
				}
			}
			this.arrowButton = new ImageButton(context);
			// A focusable button inside a ListView row would stop the row itself from receiving
			// clicks.
			this.arrowButton.setFocusable(false);
			this.arrowButton.setBackgroundColor(0);
			this.arrowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow));
			this.arrowButton.setTag(this.navItem);
			
			LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			buttonParams.gravity = Gravity.CENTER;
			this.arrowButton.setLayoutParams(buttonParams);
			this.arrowButton.setPadding(0, 0, 7, 0);
			this.arrowButton.setOnClickListener(this);
		
			this.addView(this.arrowButton); 
			
		}
		
		/**
		 * Only the arrow button registers this listener, and its tag is the row's NavItem. The
		 * tag's class must be exactly NavItem. Category id 0x103 opens CurrentActivity, 0x102
		 * opens TideActivity, and any other id opens QuickInfoDetails, or shows a warning when
		 * getUrls is null.
		 */
		public void onClick(View v) 
		{
			if(!v.getClass().equals(LinearLayout.class))
			{
				GeoItems geoItem = (GeoItems)v.getTag();
				if(geoItem.getClass().equals(NavItem.class)&&(((NavItem)geoItem).getCategoryId()!= 0x103)&&(((NavItem)geoItem).getCategoryId()!=0x102))
				{
					NavItem nav = (NavItem)geoItem;
					Intent intent = new Intent(context,QuickInfoDetails.class);
					Bundle qiBundle = new Bundle();
					
					if(nav.getUrls()!=null)
					{
						// One detailed-info string is fetched per URL, using the current UGC_ON
						// preference.
						String[] detInfos = new String[nav.getUrls().size()];
						Log.e("PROVA", "PROVA");
						for(int x=0;x<detInfos.length;x++)
						{
							SharedPreferences mPreferences = activity.getSharedPreferences("BRINOTOR_SETTINGS_"+activity.getString(R.string.real_app_name), Context.MODE_PRIVATE);
							boolean ugcOn = mPreferences.getBoolean("UGC_ON", true);
							detInfos[x] = NavManager.getInstance().getDetailedInfoForUrl(nav.getUrls().elementAt(x),nav.getName(),nav.geoPoint.x,nav.geoPoint.y, ugcOn);
						}
						// A single URL is passed as "url"; with several URLs or none, "url" is
						// empty.
						if(nav.getUrls().size()==1)
						{
							qiBundle.putString("url",nav.getUrls().elementAt(0));
						}
						else
						{
							qiBundle.putString("url","");
						}	
						qiBundle.putStringArray("detInfos", detInfos);
						qiBundle.putInt("x", nav.getX());
						qiBundle.putInt("y", nav.getY());
						if(nav.getIconId()>0)
						{
							qiBundle.putInt("iconId",nav.getIconId());
						}
						else
						{
							qiBundle.putInt("iconId",R.drawable.nil_icon);
						}	
						qiBundle.putString("name", nav.getName());
						// The item's index in the adapter's list, or -1 if it is not there.
						qiBundle.putInt("Position", items.indexOf(nav));
						qiBundle.putString("scale", scale);
						qiBundle.putInt("categoryId", nav.getCategoryId());
						qiBundle.putInt("subtype", nav.getSubType());
						intent.putExtras(qiBundle);
						// Started for a result with DETAILEDINFO so the hosting activity receives
						// the answer.
						activity.startActivityForResult(intent,DETAILEDINFO);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				    	final AlertDialog alert = builder.create();
				    	alert.setTitle(getResources().getString(R.string.alert_warning)); 
				    	alert.setMessage(getResources().getString(R.string.alert_no_detailed_info));
				    	alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) 
				    		{
				    			dialog.cancel();
				    		}
				    	});
				    	alert.show();
					}		
				}
				else if(geoItem.getClass().equals(NavItem.class)&&(((NavItem)geoItem).getCategoryId()==0x103))
				{
					Bundle qiBundle = new Bundle();
					// Only the first URL is passed, so the item must have at least one.
					qiBundle.putString("CurrentURL", ((NavItem)geoItem).getUrls().elementAt(0));
					qiBundle.putInt("X", geoItem.getX());
					qiBundle.putInt("Y", geoItem.getY());
					qiBundle.putString("scale",scale);
					Intent myIntent = new Intent(getContext(), CurrentActivity.class);
			        myIntent.putExtras(qiBundle);
			        activity.startActivity(myIntent);
				}
				else if(geoItem.getClass().equals(NavItem.class)&&(((NavItem)geoItem).getCategoryId()==0x102))
				{
					Bundle qiBundle = new Bundle();
					qiBundle.putString("TideURL", ((NavItem)geoItem).getUrls().elementAt(0));
					qiBundle.putInt("X", geoItem.getX());
					qiBundle.putInt("Y", geoItem.getY());
					qiBundle.putString("scale",scale);
					Intent myIntent = new Intent(getContext(), TideActivity.class);
			        myIntent.putExtras(qiBundle);
			        activity.startActivity(myIntent);
				}
					
			}
		}
	}

}
