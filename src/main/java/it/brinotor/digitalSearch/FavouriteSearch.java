/*
 * Builds a list screen entirely in code, with a gray title bar at the top, a ListView below it and
 * a bottom bar with a delete button that shows only while row checkboxes are ticked. getObjects
 * supplies the rows to a QuickInfoAdapter. In this base class it reads TYPE=4 rows from the
 * GeoItems content provider and puts four fixed category rows at the head. Tapping a category
 * opens the matching sub-list with startActivityForResult, and picked items or sub-list results
 * are passed to the hosting parent activity through getParent().setResult. checkedItems is shared
 * by onCheckedChanged, the delete onClick and isItemChecker.
 */
package it.brinotor.digitalSearch;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.QuickInfoAdapter;

import java.util.Vector;

/**
 * Base list activity of the digital search lists; subclasses override getObjects() to supply their items.
 */

public class FavouriteSearch extends ListActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	/**
	 * Request codes for the four sub-lists, passed by onListItemClick to startActivityForResult.
	 */
	public static final int MarkersSearchActivity = 1;
	public static final int RoutesSearchActivity = 2;
	public static final int TracksSearchActivity = 3;
	public static final int PhotosSearchActivity = 4;
    public int i = 0;
	/**
	 * Bottom bar holding the delete button. It is made INVISIBLE rather than GONE, so it is still
	 * measured, and hideDelButton and showDellButton use its measured height to resize the list.
	 */
	protected LinearLayout delLL;
	private ListView listView;
	protected QuickInfoAdapter adapter;
	protected TextView title;
	protected RelativeLayout outerRelLayout;
	/**
	 * Tags of the currently checked rows, in the order they were checked. onClick and
	 * isItemChecker cast each element to GeoItems, so every checkbox tag must be one.
	 */
	protected Vector<Object> checkedItems;
	/**
	 * Optional "scale" extra from the starting intent. It is null when there are no extras or the
	 * key is absent. When the extras exist it is passed to the five-argument QuickInfoAdapter
	 * constructor.
	 */
	private String scale;
	public Context context;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ON CREATE", "CALLED");
        checkedItems = new Vector<Object>();
        listView= new ListView(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        outerRelLayout = new RelativeLayout(this);
		
		LinearLayout titleLinLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        titleLinLayout.setLayoutParams(par);
        titleLinLayout.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        // outerRelLayout has no id set, so getId() returns View.NO_ID (-1), which equals
        // RelativeLayout.TRUE and turns the rule on. The rule still applies after setLayoutParams
        // because par is the same object.
        par.addRule(RelativeLayout.ALIGN_PARENT_TOP,outerRelLayout.getId());
        title= new TextView(this);
        title.setText("");
        title.setPadding(10, 0, 0, 0);
        title.bringToFront();
        title.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        titleLinLayout.addView(title);
        titleLinLayout.setGravity(Gravity.LEFT);
        titleLinLayout.setVerticalGravity(Gravity.CENTER);
        // Id 100 is the anchor of the list's BELOW rule a few lines down, so both must change
        // together.
        titleLinLayout.setId(100);
        
        outerRelLayout.addView(titleLinLayout);
        RelativeLayout.LayoutParams par1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        par1.addRule(RelativeLayout.BELOW, 100);
        outerRelLayout.addView(listView,par1);
        // ListActivity looks up its list by android.R.id.list when the content view is set, so
        // this id has to be in place before setContentView.
        listView.setId(android.R.id.list);
        
        delLL = new LinearLayout(this);
        RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        delLL.setLayoutParams(par2);
        // As with the title bar, the parent's unset id of -1 acts as TRUE for ALIGN_PARENT_BOTTOM.
        par2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, outerRelLayout.getId());
        delLL.setBackgroundColor(Color.GRAY);
        Button delete = new Button(this);
        // A click reaches onClick, which deletes every checked item.
        delete.setOnClickListener(this);
        delete.setText(getResources().getString(R.string.del));
        delLL.addView(delete);
        delLL.setGravity(Gravity.CENTER);
        delLL.setVerticalGravity(Gravity.CENTER);
        outerRelLayout.addView(delLL);
        
        outerRelLayout.setGravity(Gravity.BOTTOM);
        outerRelLayout.setVerticalGravity(Gravity.BOTTOM);
        
        setContentView(outerRelLayout);     
        
        // getObjects can be overridden, so a subclass's version runs here, before the rest of that
        // subclass's onCreate. Subclass fields assigned after super.onCreate are still unset
        // during that call.
        Bundle b = getIntent().getExtras();
        if(b != null){
        	scale = b.getString("scale");
        	adapter = new QuickInfoAdapter(getObjects(),true,this,this,scale);
        }else{
        	adapter= new QuickInfoAdapter(getObjects(),true,this,this);
        }
        
        setListAdapter(adapter);
        // The bar starts hidden, and onCheckedChanged shows it on the first ticked box.
        delLL.setVisibility(View.INVISIBLE);
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Checks do not survive leaving the screen. The list is emptied and the bar hidden, and
		// hiding the bar also gives the list back its height.
		if(checkedItems != null)
			checkedItems.removeAllElements();
		if (delLL.getVisibility() == View.VISIBLE)
			hideDelButton();
		// This is an exact class match, so only the base screen rebuilds its adapter on each
		// resume, in the same way as onCreate. Subclasses keep their adapter and patch single rows
		// in their own onActivityResult.
		if(getClass().equals(FavouriteSearch.class)){
	        if(scale != null)
	        	adapter = new QuickInfoAdapter(getObjects(),true,this,this,scale);
	        else
	        	adapter = new QuickInfoAdapter(getObjects(),true,this,this);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    protected Vector<GeoItems> getObjects(){
	    String[] columns = new String[] { "ICON_NAME","SUB_TYPE", "TYPE", "_id", "NAME", "X", "Y", "EXTENDED_INFOS"};
        Uri myUri = GeoItems.GeoItem.CONTENT_URI;
        Vector<GeoItems> v = new Vector<GeoItems>();
        
        Cursor cur;
        // Only rows with TYPE=4 are listed here. The subclasses query TYPE=0 and TYPE=1.
        cur = getContentResolver().query(myUri, columns,  "TYPE=4", null, null);
        
        if (cur.moveToFirst()) {
	        do{
	        	NavItem ic = Utils.buildNavItemFromCursor(cur);
	        	// Inserting at index 0 reverses the cursor order, so rows A then B end up as B, A.
	        	v.add(0, ic);	
	        } while (cur.moveToNext()); 
        }

        cur.close();
        
        GeoIcon route = new GeoIcon(0,0,-1,R.drawable.wp_col,getResources().getString(R.string.routes),"");
        GeoIcon track = new GeoIcon(0,0,-1,R.drawable.track_icon,getResources().getString(R.string.tracks),"");
        GeoIcon markers = new GeoIcon(0,0,-1,R.drawable.pin_new2,getResources().getString(R.string.markers),"");
        GeoIcon photos = new GeoIcon(0,0,-1,R.drawable.camera_white_,getResources().getString(R.string.photos),"");
        // Each insert goes to index 0, so the head ends up as track (0), route (1), photos (2),
        // markers (3), with stored rows from index 4 on. For rows A and B the list is [track,
        // route, photos, markers, B, A]. onListItemClick relies on this exact order.
        v.add(0,markers);
        v.add(0,photos);
        v.add(0,route);
        v.add(0,track);
        
	    return v;
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		Bundle b;
		// Positions 0 to 3 are the fixed category rows, and each one opens its sub-list with the
		// matching request code.
		if(position == 3){
			Intent i = new Intent(this, MarkersSearch.class);  
			startActivityForResult(i, MarkersSearchActivity); 
		} else if (position == 1) {
			Intent i = new Intent(this, RoutesSearch.class);  
			startActivityForResult(i, RoutesSearchActivity);
		}else if (position == 0) {
			Intent i = new Intent(this, TracksSearch.class);  
			startActivityForResult(i,TracksSearchActivity);
		} else if(position == 2){
			Intent i = new Intent(this, PhotosSearch.class);  
			startActivityForResult(i,PhotosSearchActivity);
		} else{
			// For a stored item, its first URL, category, coordinates and icon go to the parent
			// activity with MOVETO, and then this screen closes.
			int x = ((GeoItems)adapter.getItem(position)).getX();
			int y = ((GeoItems)adapter.getItem(position)).getY();
			GeoItems item = ((GeoItems)adapter.getItem(position));
			// Rows from position 4 on are NavItems built from the TYPE=4 query. The first URL is
			// read, so each of them needs at least one.
			String url = ((NavItem)adapter.getItem(position)).getUrls().get(0);
			String cat = ((NavItem)adapter.getItem(position)).getCategory();
			int catId = ((NavItem)adapter.getItem(position)).getCategoryId();
			b = new Bundle();
			b.putString("cat", cat);
			b.putString("url", url);
			b.putInt("catId", catId);
			b.putInt("X", x);
			b.putInt("Y", y);
			b.putInt("iconid", item.getIconId());
			b.putString("name", item.getName());
			Intent i = new Intent();
			i.putExtras(b);
			// The result is set on the hosting parent activity, and only this screen is closed.
			getParent().setResult(CommonBase.MOVETO,i);
        
			finish();			
		}	
	};
	
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only positive result codes are handled. Position defaults to 0, and the item there is
		// used only for NAVTO.
		if(resultCode > 0){
			// RESULT_CANCELED (0) and RESULT_OK (-1) both stop at the check above. The extras are
			// read without a null check, so every positive result must carry a Bundle.
			int position = data.getExtras().getInt("Position",0);
			GeoItems item = ((GeoItems)adapter.getItem(position));
			Intent i;
			Bundle b;
			switch(resultCode){
				// MOVETO and SETTRACK pass the sub-list's data straight to the parent and close the
				// parent as well.
				case CommonBase.MOVETO:
				case CommonBase.SETTRACK:
				getParent().setResult(resultCode,data);
				getParent().finish();
				break;
				// NAVTO sends back only the coordinates of the item at the returned position.
				case CommonBase.NAVTO:
				i  = new Intent();
				b = new Bundle();
				b.putInt("X", item.getX());
				b.putInt("Y", item.getY());
				i.putExtras(b);
				getParent().setResult(CommonBase.NAVTO,i);
        
				finish();			
				break;
				// SETROUTE is forwarded to the parent, but only this screen closes.
				case CommonBase.SETROUTE:
				getParent().setResult(resultCode,data);
				finish();
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			// The checkbox tag is the row's item. Unchecking removes it using equals, so the same
			// object has to be tagged both times.
			checkedItems.add(buttonView.getTag());
		}else{
			checkedItems.remove(buttonView.getTag());
		}
		if(checkedItems.size() > 0){
			// Only the first check shows the bar. Without this test, each further check would
			// shrink the list by the bar height again.
			if(delLL.getVisibility() ==  View.INVISIBLE){
				showDellButton();
			}
		}else {
			if(checkedItems.size() == 0)
				hideDelButton();
		}			
	}
	
	private void hideDelButton(){
		// Moves the list's bottom edge down by the bar's measured height, undoing showDellButton.
		// For example, a bottom of 620 with an 80-pixel bar becomes 700. Each call has to pair
		// with one earlier show, or the list grows past the bar.
		int lvl = listView.getLeft();
		int lvr = listView.getRight();
		int lvt = listView.getTop();
		int lvb = listView.getBottom() + delLL.getMeasuredHeight(); 
		listView.layout(lvl, lvt, lvr, lvb);
		delLL.setVisibility(View.INVISIBLE);
		outerRelLayout.invalidate();
	}
	
	private void showDellButton(){
		// Raises the list's bottom by the bar's height so the bar does not cover the last rows.
		// For example, a bottom of 700 with an 80-pixel bar becomes 620. The bounds are set
		// directly with layout(), not through layout params.
		int lvl = listView.getLeft();
		int lvr = listView.getRight();
		int lvt = listView.getTop();
		int lvb = listView.getBottom() - delLL.getMeasuredHeight(); 
		listView.layout(lvl, lvt, lvr, lvb);
		delLL.setVisibility(View.VISIBLE);
		outerRelLayout.invalidate();
	}
	
	@Override
	public void onClick(View v){
		// Each checked item is dropped from the adapter by its database id and is then deleted
		// from the database.
		for(int i = 0; i < checkedItems.size(); i++){
			GeoItems checkedItem = (GeoItems)checkedItems.elementAt(i);
			adapter.removeItemWithId(checkedItem.dbId);
			checkedItem.removeFromDb(this);
		}
		// Every checked item is now gone, so the bar is hidden without testing the count.
		checkedItems.removeAllElements();
		adapter.notifyDataSetChanged();
		hideDelButton();
	}

	/**
	 * Matches by name rather than identity, so two different items with the same name both count
	 * as checked. An empty checkedItems gives false.
	 */
	public boolean isItemChecker(GeoItems item) {
		boolean checked = false;
		for(int i = 0; i < checkedItems.size(); i++){
			GeoItems checkedItem = (GeoItems)checkedItems.elementAt(i);
			if(checkedItem.getName().equals(item.getName())){
				checked = true;
				break;
			}
		}
		return checked;
	}
}
