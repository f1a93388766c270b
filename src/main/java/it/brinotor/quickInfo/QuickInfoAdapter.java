/*
 * Builds the rows of a list of map items, such as points of interest, photos, routes, tracks and
 * markers, and opens the matching detail screen when a row's arrow button is tapped. The
 * constructors take the caller's vector as the shared backing list. In normal mode they put two
 * shortcut rows at its front. In favourite mode they keep a checkbox listener instead. getView
 * builds a fresh CellView for each position. A CellView lays out one row and handles its own arrow
 * clicks in onClick. onClick packs the item's data into a Bundle and starts an activity, most of
 * them for a result under a QuickInfoActivity request code.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickInfoAdapter extends BaseAdapter {
	/**
	 * Points back to this adapter; the detail branch of onClick reads scale through it, which is
	 * the same field the other branches read directly.
	 */
	public QuickInfoAdapter ad;
	/**
	 * Shared with the caller: the constructors store and insert into the vector they are given,
	 * and substituteItem and removeItemWithId change it in place.
	 */
	private Vector<GeoItems> items;
	/**
	 * Once set, in favourite mode, plain GeoIcon rows also get a checkbox and the clickable arrow
	 * instead of the passive '>' marker.
	 */
	private boolean allEditable=false;
	/**
	 * Set only in favourite mode; when non-null it turns on the checkbox column, and it must be a
	 * FavouriteSearch because CellView casts it to read the checked state.
	 */
	private CompoundButton.OnCheckedChangeListener resp;
	private boolean isfavourite;
	private Activity activity;
	public String scale;
	
	public QuickInfoAdapter(Vector<GeoItems> items){
		this(items,false,null,null);		
	}
	
	/**
	 * In normal mode two GeoIcon rows go to index 0 one after the other, so the add-favourite row
	 * ends first and the distance-from-GPS row second, ahead of the original items. In that mode
	 * resp is ignored and a must not be null, because its resources give the labels.
	 */
	public QuickInfoAdapter(Vector<GeoItems> items,boolean isFavourite,CompoundButton.OnCheckedChangeListener resp,Activity a){
		this.isfavourite=isFavourite;
		activity=a;
		this.ad=this;
		if(!isFavourite){
			GeoIcon gi = new GeoIcon(0, 0, -1, R.drawable.navto_icon,activity.getResources().getString(R.string.dist_from_gps), "");
			GeoIcon gi2 = new GeoIcon(0, 0, -1, R.drawable.pin_new2,activity.getResources().getString( R.string.add_fav),"");
			items.add(0, gi);
			items.add(0, gi2);
			
		}
		else this.resp=resp;
		this.items=items;
	}
	
	/**
	 * Same as above, but it also sets scale. onClick reads it.
	 */
	public QuickInfoAdapter(Vector<GeoItems> items,boolean isFavourite,CompoundButton.OnCheckedChangeListener resp,Activity a,String scale){
		this.isfavourite=isFavourite;
		activity=a;
		this.ad=this;
		this.scale=scale;
		// Same insertion order as the four-argument form; here the labels come through the
		// application context.
		if(!isFavourite){
			GeoIcon gi = new GeoIcon(0, 0, -1, R.drawable.navto_icon,a.getApplicationContext().getResources().getString(R.string.dist_from_gps), "");
			GeoIcon gi2 = new GeoIcon(0, 0, -1, R.drawable.pin_new2,a.getApplicationContext().getResources().getString( R.string.add_fav),"");
			items.add(0, gi);
			items.add(0, gi2);
			
		}
		else this.resp=resp;
		this.items=items;
	}
	
	public void setAllEditable(){
		allEditable=true;
	}
	
	/**
	 * Puts toSubstitute in place of every element with the same dbId, at that element's index, so
	 * the list order is kept; with no match the list is left as it was.
	 */
	public void substituteItem(GeoItems toSubstitute){
		for(int i=0;i<items.size();i++){
			if(items.elementAt(i).dbId==toSubstitute.dbId){
			items.remove(i);
			items.insertElementAt(toSubstitute, i);
			}
		}
	}
	
	public void removeItemWithId(int id){
		for(int i=0;i<items.size();i++){
			if(items.elementAt(i).dbId==id){
			// Stepping i back re-checks the element that moved into slot i, so runs of matching
			// ids are all removed.
			items.remove(i--);
			}
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	
	/**
	 * Builds one row from left to right: an optional checkbox, the icon, the title and a weighted
	 * spacer. Some item types then get a trailing '>' marker or an arrow button, and the button's
	 * clicks reach onClick.
	 */
	public class CellView extends LinearLayout  implements View.OnClickListener {
		private ImageButton im; 
		private TextView title;
		
		
		
		public CellView(Context context, GeoItems infos,int width) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lp;
			title = new TextView(context);
			
			if(resp!=null){
				if(allEditable)
					Log.e("ALL EDITABLE", "TRUE");
				else Log.e("ALL EDITABLE","FALSE");
				// getClass().equals matches only the exact class, so only plain GeoIcon items skip
				// the checkbox, and only while setAllEditable has not been called.
				if(!infos.getClass().equals(GeoIcon.class) || allEditable){
					CheckBox cb=new CheckBox(context);
					cb.setGravity(Gravity.CENTER_VERTICAL);
					// The tag carries the item, so the single shared listener can tell which row
					// changed.
					cb.setTag(infos);
					boolean isCheck=((FavouriteSearch)resp).isItemChecker(infos);
					cb.setChecked(isCheck);
					 
					cb.setOnCheckedChangeListener(resp);
					addView(cb);
					
					// A focusable child would take focus from the list row, which would stop row
					// selection.
					cb.setFocusable(false);
				}
			}
			ImageView icon =new ImageView(context);
			int iconId=infos.getIconId();

			// Positive ids are drawables: the generic icon id is swapped for pin_new2, and photo
			// items always show the camera icon. A zero or negative id falls back to nil_icon.
			if(iconId>0 ){
				if(iconId==R.drawable.icon)
					iconId=R.drawable.pin_new2;
				if(activity!=null && activity.getClass().equals(FavouriteSearch.class)){}
				if(infos.getClass().equals(GeoPhoto.class))
					icon.setImageDrawable(context.getResources().getDrawable(R.drawable.camera_white_));
				else{	
				icon.setImageDrawable(context.getResources().getDrawable(iconId));
				}
				
			}
			else{
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nil_icon));
			}
			
			//QUI UGC
			if(infos!=null && infos instanceof NavItem && ((NavItem)infos).getUrls()!=null && ((NavItem)infos).getUrls().size()>0){
				String url=((NavItem)infos).getUrls().elementAt(0);
				
	        	SharedPreferences mPreferences = activity.getSharedPreferences("BRINOTOR_SETTINGS_"+this.getResources().getString(R.string.real_app_name), Context.MODE_PRIVATE);
	        	if(mPreferences.getBoolean("UGC_ON", true)){
	        		int icona=R.drawable.nil_icon;
	        		if(iconId>0){
	        			icona=iconId;
	        		}
	        		try {
						NavManager nav=NavManager.getInstance();
						String s=nav.ugcGetMetainfoForURL(url);
						JSONObject ugcStatus=new JSONObject(s);
						Bitmap bitm=BitmapFactory.decodeResource(this.getResources(), icona);
						Bitmap ugcStatusB=Utils.getBitmapForUGC(ugcStatus, activity);
						Bitmap toShow=(Utils.getUgcModBitmap(bitm, ugcStatusB, activity));
						icon.setImageBitmap(toShow);
						// Both source bitmaps are recycled as soon as the composite exists, so the
						// composite must not share their pixels.
						bitm.recycle();
						if(ugcStatusB!=null)
						ugcStatusB.recycle();
						
						
						    } catch (JSONException e) {
					
							// A metainfo string that does not parse as JSON leaves the plain icon
							// set earlier.
							e.printStackTrace();
						}
		        
	        	}
			}
			lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	         lp.gravity=Gravity.CENTER;
				icon.setLayoutParams(lp);
			
			title.setText(infos.getName());
			title.setTextSize(20);
			title.setPadding(10, 20, 0,20);
			title.setHorizontallyScrolling(false);
			// This local holds the display density and hides the adapter's scale string inside
			// this constructor.
			final float scale = getContext().getResources().getDisplayMetrics().density;
			// Room is left for the icon, the marker and, in favourite mode, the checkbox. With
			// density 2 and a 1080 px parent, favourite titles are capped at 1080 - 300 = 780 px
			// and the others at 880 px.
			if(isfavourite){
				title.setMaxWidth(   (int) (width-150*scale));
			}

			else {
				title.setMaxWidth(  (int) (width-100*scale));
			}
			
			lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight=2;
			lp.gravity=Gravity.LEFT;
			
			// The spacer's weight of 2 takes the spare width and pushes any trailing marker to the
			// right edge.
			View flatSpacer= new View(context);
			flatSpacer.setLayoutParams(lp);			
			addView(icon);
			
			addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(flatSpacer);
			
					// Only these exact classes get a trailing element, and a NavItem only when it
					// has more info, which matches isEnabled.
					if (infos.getClass().equals(Route.class)|| infos.getClass().equals(TrackItem.class) ||infos.getClass().equals(GeoIcon.class)
							||infos.getClass().equals(GeoPhoto.class)|| (infos.getClass().equals(NavItem.class) && ((NavItem)infos).hasMoreInfo())
							) {
						
						// In normal mode every such row gets a passive '>' with no click handler.
						// In favourite mode only tracks, routes and non-editable GeoIcons get it,
						// and the rest get the arrow button.
						if(!isfavourite ||(infos.getClass().equals(GeoIcon.class) && !allEditable ) || infos.getClass().equals(TrackItem.class)|| infos.getClass().equals(Route.class)){
							TextView ar=new TextView(context);
							ar.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
							ar.setText(">");
							lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.weight=0;
							lp.gravity=Gravity.CENTER;
							
							ar.setLayoutParams(lp);
							ar.setPadding(0, 0, 12, 0);
							addView(ar);
						}
					else {
						// The only view wired to onClick; the tag gives onClick its item, and the
						// button is unfocusable so the row stays clickable.
						im = new ImageButton(context);
						im.setFocusable(false);
						im.setBackgroundColor(0);
						im.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow));
						im.setTag(infos);
						lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.weight=0;
						lp.gravity=Gravity.CENTER;
						
						im.setLayoutParams(lp);
						im.setPadding(0, 0, 12, 0);
						im.setOnClickListener(this);
						
						addView(im);
						
					
						
					}
				}
			
			
		}
		
		

		@Override
		public void onClick(View v) {
		
			
			// Branches on the exact class of the tagged item; an item whose class matches no
			// branch does nothing.
			GeoItems item = (GeoItems) v.getTag();
			if(item.getClass().equals(NavItem.class)){
			
			// Category 258 opens the tide screen and 259 the current screen. Both get the first
			// URL, which must exist, and both start without waiting for a result.
			if(((NavItem)item).getCategoryId() == 258){
				final Intent i = new Intent(activity,TideActivity.class);
				Bundle qiBundle=new Bundle();
				qiBundle.putInt("X", item.getX());
				qiBundle.putInt("Y", item.getY());
				qiBundle.putString("scale", scale);
		    	String url=((NavItem)item).getUrls().elementAt(0);
				qiBundle.putString("TideURL", url);				
				i.putExtras(qiBundle);
				activity.startActivity(i);
			}
			else if(((NavItem)item).getCategoryId() == 259){
				final Intent i = new Intent(activity,CurrentActivity.class);
				Bundle qiBundle=new Bundle();
				qiBundle.putInt("X", item.getX());
				qiBundle.putInt("Y", item.getY());
				qiBundle.putString("scale", scale);
				String url=((NavItem)item).getUrls().elementAt(0);
				qiBundle.putString("CurrentURL", url);				
				i.putExtras(qiBundle);
				activity.startActivity(i);
			}
			else{
			

			
			NavItem nav=(NavItem)item;
			final Intent i = new Intent(activity,QuickInfoDetails.class);
			Bundle qiBundle=new Bundle();
			// One detail string per URL, fetched through NavManager with the UGC setting, which is
			// read again from preferences on each pass.
			String[] detInfos=new String[nav.getUrls().size()];
			for(int x=0;x<detInfos.length;x++)
			{SharedPreferences mPreferences;
						
			mPreferences = activity.getSharedPreferences("BRINOTOR_SETTINGS_"+this.getResources().getString(R.string.real_app_name), Context.MODE_PRIVATE);
        	boolean ugcOn=mPreferences.getBoolean("UGC_ON", true);
        	detInfos[x]=NavManager.getInstance().getDetailedInfoForUrl(nav.getUrls().elementAt(x),nav.getName(),nav.geoPoint.x,nav.geoPoint.y,ugcOn);
			}
			// A single URL is passed on directly; with more than one, the "url" key holds an empty
			// string.
			if(nav.getUrls().size()==1){
				qiBundle.putString("url", nav.getUrls().elementAt(0));
				
			}
			else{
				qiBundle.putString("url","");
			}
			qiBundle.putStringArray("detInfos", detInfos);
			qiBundle.putInt("x", nav.getX());
			qiBundle.putInt("y", nav.getY());
			// Index in the shared list, counting the shortcut rows when present, or -1 if the item
			// is no longer in it.
			qiBundle.putInt("Position",items.indexOf(nav));
			qiBundle.putString("scale", ad.scale);
			if(nav.getIconId()>0){
				qiBundle.putInt("iconId", nav.getIconId());
			}
			else{
			qiBundle.putInt("iconId",R.drawable.nil_icon);
			}
			qiBundle.putInt("subtype", nav.getSubType());
			qiBundle.putInt("categoryId", nav.getCategoryId());
			qiBundle.putString("name", nav.getName());
			i.putExtras(qiBundle);
			// The result comes back to the hosting activity under DETAILEDINFO; the later branches
			// use their own request codes.
			activity.startActivityForResult(i,QuickInfoActivity.DETAILEDINFO);
			
		}
			}
			else if(item.getClass().equals(GeoIcon.class)){		
				final Intent i = new Intent(activity,AddMarkerActivity.class);
				
				GeoIcon gi=(GeoIcon) item;
				Bundle qiBundle=new Bundle();
				qiBundle.putInt("dbId", ((GeoIcon)item).dbId);
				qiBundle.putInt("XCoord", gi.getX());
				qiBundle.putInt("YCoord", gi.getY());
				qiBundle.putString("scale", scale);
				i.putExtras(qiBundle);
				activity.startActivityForResult(i,QuickInfoActivity.ADDMARKERACTION);
		}
			else if(item.getClass().equals(GeoPhoto.class)){			
				final Intent i = new Intent(activity,PhotoActivity.class);
				Bundle qiBundle=new Bundle();
				qiBundle.putInt("dbId",item.dbId );
				qiBundle.putInt("XCoord", item.getX());
				qiBundle.putInt("YCoord", item.getY());
				qiBundle.putString("path", ((GeoPhoto)item).getPhotoPath());
				qiBundle.putString("Name", ((GeoPhoto)item).getName());
				qiBundle.putString("descr", ((GeoPhoto)item).getDescr());
				qiBundle.putString("Date", ((GeoPhoto)item).getDate());
				qiBundle.putString("scale", scale);
				i.putExtras(qiBundle);
				activity.startActivityForResult(i,QuickInfoActivity.PHOTO);
			}
			else if(item.getClass().equals(Route.class)){		
				final Intent i = new Intent(activity,RouteDetailsActivity.class);
				
				Bundle qiBundle=new Bundle();
				qiBundle.putInt("dbId", item.dbId);
				qiBundle.putString("scale", scale);

				i.putExtras(qiBundle);
				activity.startActivityForResult(i,QuickInfoActivity.ROUTE);
		}
			else if(item.getClass().equals(TrackItem.class)){		
				final Intent i = new Intent(activity,TrackDetailsActivity.class);				
				Bundle qiBundle=new Bundle();
				qiBundle.putInt("dbId", item.dbId);
				qiBundle.putString("scale", scale);
				i.putExtras(qiBundle);
				activity.startActivityForResult(i,QuickInfoActivity.TRACK);
		}
			
		}
	}
	

	@Override
	public boolean isEnabled(int position) {
		// Exact NavItem rows are enabled only when they have more info; every other row, the
		// shortcut rows included, is enabled.
		return items.elementAt(position).getClass().equals(NavItem.class)?((NavItem)items.elementAt(position)).hasMoreInfo():true;
	}
	@Override
	public Object getItem(int index) {
		return items.elementAt(index);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it shifts when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			// A new CellView is built on every call and convertView is never reused, so checkbox
			// state and the UGC icon are worked out again each time a row appears.
			return new CellView(parent.getContext(), items.elementAt(position),parent.getWidth());
	}
	
	
}
