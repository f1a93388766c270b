/*
 * Lists the points of one category, ordered by distance from a center point passed in the
 * launching intent, and returns the chosen point to the caller. onCreate builds the layout in code
 * and titles it with a localized label for known category keys. It then runs the category search
 * through the NavManager singleton, parses each result string with info and inserts it in distance
 * order. A tap on a row ends the activity with a MOVETO result carrying the point's coordinates,
 * category, url, icon and name. onActivityResult passes on, or acts on, the results of activities
 * started from here.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.NavManager;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.ugc.UgcConstants;

import java.util.StringTokenizer;
import java.util.Vector;

public class CategorySearchActivity extends ListActivity {


	
	 /**
	  * ADDMARKERACTION is a result code handled in onActivityResult, and DETAILEDINFO is the
	  * request code that enables that handling.
	  */
	 public static final int ADDMARKERACTION =1;
	    public static final int SETDISTANCEACTION =2;
	    public static final int DETAILEDINFO=3;


	private SearchAdapter adpt;
	private int counter;
	private NavManager manager;
	private LinearLayout header;
	private Bundle qiBundle;
	private Intent result;
	

	/**
	 * Center that results are sorted around, read from the "mCenterX" and "mCenterY" extras.
	 */
	public int mCenterX, mCenterY;
	/**
	 * Map scale from the "scale" extra, handed to the adapter as is.
	 */
	public String scale;
	/**
	 * Self reference so the anonymous dialog listener can finish this activity.
	 */
	private CategorySearchActivity cSA;
	
	private View lv;
	private Bundle b;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with "categoria"; a missing category makes the
        // equals calls below throw.
        b = getIntent().getExtras();
    	String categoria = b.getString("categoria");
        mCenterX = b.getInt("mCenterX");
        mCenterY = b.getInt("mCenterY");
        lv = new ListView(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        RelativeLayout rl = new RelativeLayout(this);
        header = new LinearLayout(this);
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(par);
        par.addRule(RelativeLayout.ALIGN_PARENT_TOP, rl.getId());
        
        TextView t = new TextView(this);
        t.setLayoutParams(par);
        Log.e("CATE",categoria);
        // Known category keys get a localized title, and any other key is shown as it came. The
        // if/else sets the fallback and each later match overwrites it, so "Repair" first gets the
        // raw text and then the marine_repair string.
        if(categoria.equals("Marina"))
        {        t.setText(getResources().getString(R.string.marina));
        }else        t.setText(categoria);

        if(categoria.equals("Sport Shop"))
        {        t.setText(getResources().getString(R.string.marine_outdoor_shop));
        }
        if(categoria.equals("Repair"))
        {        t.setText(getResources().getString(R.string.marine_repair));
        }
        if(categoria.equals("Dealer"))
        {        t.setText(getResources().getString(R.string.boat_builder));
        }
        if(categoria.equals("Restaurant"))
        {        t.setText(getResources().getString(R.string.waterfront_rest));
        }
        if(categoria.equals("Tide"))
        {        t.setText(getResources().getString(R.string.tides));
        }
        if(categoria.equals("Current"))
        {        t.setText(getResources().getString(R.string.currents));
        }
        
        t.setPadding(10,0,0,0);
        t.bringToFront();
        header.addView(t);
        t.setBackgroundDrawable(getResources().getDrawable(R.color.dark_gray));

        header.setGravity(Gravity.LEFT);
        header.setVerticalGravity(Gravity.CENTER);
        rl.setGravity(Gravity.BOTTOM);
        rl.setVerticalGravity(Gravity.BOTTOM);
        
        
        RelativeLayout.LayoutParams lvLay = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // The rule refers to id 1, which is set on header further down. The two must stay equal for
        // the list to sit under the header.
        lvLay.addRule(RelativeLayout.BELOW,1);
        lv.setLayoutParams(lvLay);
        
        // The list is added before the header and takes android.R.id.list, which ListActivity
        // needs in order to find its list view after setContentView.
        rl.addView(lv);
        rl.addView(header);
        header.setId(1);
        lv.setId(android.R.id.list);
        setContentView(rl);
        cSA=this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        counter = 0;
        manager = NavManager.getInstance();
        // Runs the category search with an empty text; the returned count bounds the indexes read
        // through getSearchNameAtIndex.
        counter = manager.searchInCategoryFrom("", categoria);

	
        // infos feeds the adapter and inf holds the same items with their distances; each insert
        // goes to the same index in both, so they stay parallel and sorted.
        Vector<NavItem> infos = new Vector<NavItem>();
        Vector<CategoryArrayElement> inf= new Vector<CategoryArrayElement>();
        for (int i = 0; i < counter; i++) {
            String entry = manager.getSearchNameAtIndex(i);
            NavItem item = info(entry);
            // Entries where no piece parses are dropped, so the list can be shorter than counter.
            if (item == null)
            	continue;
            float dist=NavManager.getDistance(item.getX(), item.getY(), mCenterX, mCenterY);
            // keep the list sorted by distance from the center
            int count=0;
            for (count = 0; count < inf.size(); count++) 
            {
            	// Stops at the first stored distance not smaller than dist, so a new item goes
            	// before any equal ones. Example: stored distances 3, 5, 8 and dist 5 give count
            	// 1, and the list becomes 3, 5 (new), 5, 8.
            	if(dist<=inf.elementAt(count).getDistance()) break;
            	
            }
            inf.add(count,new CategoryArrayElement(item, dist));
            infos.add(count,item);
        }
        // With no result, an alert tells the user, and its OK button closes the dialog and
        // finishes the activity. The adapter is still set below, with an empty list.
        if(infos.size()==0)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder( this );
            alert.setTitle(getResources().getString(R.string.search));
            alert.setMessage(getResources().getString(R.string.alert_no_point_selected));
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					cSA.finish();
					
					
					
				}} );
            alert.show();

        }
        scale = b.getString("scale");
        adpt = new SearchAdapter(infos,this);
        adpt.scale = scale;
        setListAdapter(adpt);
        
    }
 
    
    

    // Returns the first entry that parses; malformed entries are skipped.
    private NavItem info(String s) {

        // s holds pieces split by "|". Each piece is split by "^" into name, a second token that
        // only counts when it equals "MD", x, y, category id, category name and an optional url.
        // That second token is always consumed: "A^10^20^3^Marina" reads "10" as the flag, then
        // fails to parse "Marina" as the category id, so the piece is skipped.
        StringTokenizer t = new StringTokenizer(s, "|");
        String el;
        NavItem item;
        while (t.hasMoreElements()) {
        	try
        	{
	        // Any failure inside a piece, such as a missing token or a non-numeric coordinate or
	        // id, is caught below, and parsing moves on to the next piece.
	        el = t.nextToken();
	        StringTokenizer element = new StringTokenizer(el, "^");
	        String name=element.nextToken();
	        boolean hasMore=false;
	        if(element.hasMoreTokens())
	        	hasMore=(element.nextToken()).equals("MD");
	        int x =Integer.parseInt(element.nextToken());
			int y =Integer.parseInt(element.nextToken());
			int catId =Integer.parseInt(element.nextToken());
			String cat =element.nextToken();
	        String url="";
			if(element.hasMoreTokens())
				url =element.nextToken();
			// The icon is chosen from the category id, the category name and a code taken from the
			// url, which is empty when the piece has none.
			int iconId = Utils.findIconIdForCat(catId,cat,Utils.getCodeFromURL(url));
            // Only the "MD" flag makes the NavItem store the url; otherwise the url is used for
            // the icon alone.
            if(hasMore)
            	item = new NavItem(x, y, -1, name, cat, catId,url,iconId);
	        else
	        	item = new NavItem(x, y, -1, name, cat, catId,iconId);
            return item;
		} catch (Exception e) {
			
		}
        }
        // Null when s is empty or no piece parses; onCreate skips such entries.
        return null;
        
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Each value is read from the adapter and cast to both GeoItems and NavItem, matching the
        // NavItems given to it in onCreate.
        int x = ((GeoItems) adpt.getItem(position)).getX();
        int y = ((GeoItems) adpt.getItem(position)).getY();
        GeoItems item = ((GeoItems) adpt.getItem(position));
        String url="";
        // If reading the first url throws for any reason, the empty default is sent.
        try{url = ((NavItem)adpt.getItem(position)).getUrls().get(0);}
        catch(Exception e){}
        String cat = ((NavItem)adpt.getItem(position)).getCategory();
        int catId = ((NavItem)adpt.getItem(position)).getCategoryId();
        Bundle b = new Bundle();
        b.putString("cat",cat);
        b.putString("url",url);
        b.putInt("catId",catId);
        b.putInt("X", x);
        b.putInt("Y", y);
        b.putInt("iconid", item.getIconId());
        b.putString("name", item.getName());
        Intent i = new Intent();
        i.putExtras(b);
        // MOVETO with these extras is how the caller receives the chosen point; the activity
        // closes right after.
        setResult(CommonBase.MOVETO,i);        
        finish();
    }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		// RESULT_EDITED and POI_RESULT are both passed on as POI_RESULT. RESULT_MOVE is passed on
    		// with its data, and RESULT_CANCELLED without data.
    		if(resultCode!=UgcConstants.RESULT_EDITED && resultCode!=UgcConstants.POI_RESULT)
    		{ 
		        if(resultCode==UgcConstants.RESULT_MOVE)
		    	{
		    	   	setResult(UgcConstants.RESULT_MOVE,data);
		    		finish();
		    	}
		    	else if(resultCode==UgcConstants.RESULT_CANCELLED)
		    	{
		    	 	setResult(UgcConstants.RESULT_CANCELLED);
		    		finish();
		    	}
		    	else if(requestCode==DETAILEDINFO && resultCode>0)		//Something has been selected
		    	{
		    		// The started activity must return the list position under "Position", and the
		    		// item is read from the list view at that index.
		    		int position=data.getExtras().getInt("Position");
		    		GeoItems item=(GeoItems)getListView().getItemAtPosition(position);
		    		
		    		switch(resultCode)
			    	{
		    	    	// Stores the item through commitOnDb and leaves this activity open.
		    	    	case ADDMARKERACTION:
					    	item.commitOnDb(this);
					    	break;
		    	    	// Returns only the item's coordinates and closes this activity; any other
		    	    	// positive code is ignored.
		    	    	case CommonBase.NAVTO:
		    	    		Intent i=new Intent();
				    		Bundle b=new Bundle();
			    			b.putInt("X", item.getX());
			    			b.putInt("Y", item.getY());
						    i.putExtras(b);
						    setResult(CommonBase.NAVTO,i);
						    finish();
						    break;
			    	}
		    	}
    		}else
    		{
    			setResult(UgcConstants.POI_RESULT);
	    		finish();
    		}
    }

}
