/*
 * Free-text search over point data, with a search bar of a button and a text field above a list.
 * The list first shows recently chosen items read from a history file under the app's storage
 * path. Each edit that leaves at least two characters runs a local search on the UI thread and
 * shows its results, while fewer characters bring back the history. A newline or the button starts
 * a full search on a background thread behind a progress dialog, and the shared key field carries
 * the current text to both searches. Choosing a row records it in the history and sets a MOVETO
 * result on the parent activity before finishing.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.android.R;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.NavManager;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.ugc.UgcConstants;

import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONObject;

public class DigitalSearchActivity extends ListActivity implements TextWatcher, View.OnClickListener {


	/**
	 * Menu item id for clearing the history; onOptionsItemSelected does not check it, so any menu
	 * item clears.
	 */
	private static final int CLEARHISTORY=4;
	private SearchAdapter adpt;
	private Bundle b;
	private int counter;
	private NavManager manager;
	private LinearLayout searchBar;
	private Bundle qiBundle;
	private Intent result;
	private ListView lv;
	Button search;
	private EditText txt;
	/**
	 * Non-cancelable progress dialog shown while SearchThread runs; only the posted result
	 * runnable dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from SearchThread run there
	 * and may touch views.
	 */
	private Handler mHandler;
	/**
	 * Last text seen without a newline. It starts empty, so pressing Search before typing shows
	 * the two-character alert.
	 */
	private String key	;
	private Thread searchThread=null;
	/**
	 * History of chosen items, stored in recentSearch.ser and shown when the query has fewer than
	 * two characters.
	 */
	private RecentSearch rs;

	
    public static final int ADDMARKERACTION =1;
    public static final int SETDISTANCEACTION =2;
    public static final int DETAILEDINFO=3;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler=new Handler();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        counter = 0;
        manager = NavManager.getInstance();
        
        lv=new ListView(this);
        key=new String();
        RelativeLayout rl = new RelativeLayout(this);
        searchBar = new LinearLayout(this);
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
        searchBar.setLayoutParams(par);
        par.addRule(RelativeLayout.ALIGN_PARENT_TOP, rl.getId());
        
        
        
        search=new Button(this);
        search.setText(getResources().getString(R.string.search));
        search.setOnClickListener(this);
        search.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        txt = new EditText(this);
        
        txt.addTextChangedListener(this);
        txt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        searchBar.addView(search);
        searchBar.addView(txt);

        searchBar.setGravity(Gravity.CENTER);
        searchBar.setVerticalGravity(Gravity.CENTER);
        rl.setGravity(Gravity.BOTTOM);
        rl.setVerticalGravity(Gravity.BOTTOM);

        
        RelativeLayout.LayoutParams lvLay = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // Id 1 is the one given to searchBar below, which keeps the list under the search bar.
        lvLay.addRule(RelativeLayout.BELOW,1);
        lv.setLayoutParams(lvLay);

        
        // The list takes android.R.id.list so ListActivity binds the adapter to it.
        rl.addView(lv);
        rl.addView(searchBar);

		
        searchBar.setId(1);
        lv.setId(android.R.id.list);
        setContentView(rl);
        
        // The history file lives under ApplicationCommonPaths.rootPath, in a folder named by the
        // real_app_name string.
        rs = new RecentSearch(ApplicationCommonPaths.rootPath+"/"+getString(R.string.real_app_name)+"/recentSearch.ser");
        adpt = new SearchAdapter(rs.getItems(),this);
        // The launching intent must carry extras; a missing bundle throws here.
        adpt.scale = this.getIntent().getExtras().getString("scale");
        setListAdapter(adpt);
        
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }


	/**
	 * Returning true keeps the menu shown each time it is opened.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu )
	{
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			// Clears the history, refreshes the list and writes the now empty history back to the
			// file.
			rs.clearItems();
			adpt.notifyDataSetChanged();
			rs.saveItemsOnFile();
		
			return true;
	}
	
	
	@Override 
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuItem item=menu.add(Menu.NONE,CLEARHISTORY,Menu.NONE,"History");
		item.setTitle(getResources().getString(R.string.clear_hist));
        return true; 
		} 

	protected void onPause()
	{
		InputMethodManager imm =  
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    // Hides the keyboard so it does not stay up once the activity is paused.
	    imm.hideSoftInputFromWindow(txt.getWindowToken(), 0); 
	    super.onPause();
	}

	public void sendMessageToActivity(int x, int y) {
		Intent i = new Intent(this, SearchActivity.class);
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("x", x);
		qiBundle.putInt("y", y);
		i.putExtras(qiBundle);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		NavItem item =((NavItem) adpt.getItem(position));
		try
		{
			// The item is added to the history unless the metadata for its first url has isAdded
			// set to true. Any failure, such as no url or metadata that is not valid JSON,
			// silently skips the history step, and the click still proceeds.
			if(!(new JSONObject(NavManager.ugcGetMetainfoForURL(item.getUrls().elementAt(0)))).optBoolean("isAdded",false))
			{
				rs.addItem(item);
				rs.saveItemsOnFile();
			}
		}catch(Exception e){}
		
		int x = ((GeoItems) adpt.getItem(position)).getX();
		int y = ((GeoItems) adpt.getItem(position)).getY();
		Bundle b = new Bundle();
		int icId=((GeoItems)adpt.getItem(position)).getIconId();
		String name=((GeoItems)adpt.getItem(position)).getName();
		String url="";
		try{url = ((NavItem)adpt.getItem(position)).getUrls().get(0);}
		catch(Exception e){}
		String cat = ((NavItem)adpt.getItem(position)).getCategory();
		int catId = ((NavItem)adpt.getItem(position)).getCategoryId();
        b.putString("cat",cat);
        b.putString("url",url);
        b.putInt("catId",catId);
		b.putInt("iconid", icId);
		b.putString("name", name);
		b.putInt("X", x);
		b.putInt("Y", y);
		
		Intent i = new Intent();
		i.putExtras(b);
		// The result is set on the parent activity, not this one, so this activity must run
		// embedded in a parent. The bundle keys match those CategorySearchActivity sends with
		// MOVETO.
		this.getParent().setResult(CommonBase.MOVETO,i);
		finish();	
	}
	
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     
	    	// Same routing as CategorySearchActivity, with every result set on the parent.
	    	// RESULT_EDITED and POI_RESULT become POI_RESULT, RESULT_MOVE passes on with its data,
	    	// and RESULT_CANCELLED passes on without it.
	    	if(resultCode!=UgcConstants.RESULT_EDITED && resultCode!=UgcConstants.POI_RESULT)
			{ 
			        if(resultCode==UgcConstants.RESULT_MOVE)
			    	{
			    		this.getParent().setResult(UgcConstants.RESULT_MOVE,data);
				   		finish();
			    	}
			    	else if(resultCode==UgcConstants.RESULT_CANCELLED)
			    	{
					    this.getParent().setResult(UgcConstants.RESULT_CANCELLED);
				    	finish();
			    	}
			    	else if(requestCode==DETAILEDINFO && resultCode>0)		//Something has been selected
			    	{
			    		int position=data.getExtras().getInt("Position");
			    		GeoItems item=(GeoItems)getListView().getItemAtPosition(position);
			    		
			    		switch(resultCode)
				    	{
			    	    	case ADDMARKERACTION:
						    	item.commitOnDb(this);
						    	break;
			    	    	case CommonBase.NAVTO:
			    	    		Intent i=new Intent();
						    	Bundle b=new Bundle();
					    		b.putInt("X", item.getX());
					    		b.putInt("Y", item.getY());
				        	    i.putExtras(b);
				        	    this.getParent().setResult(CommonBase.NAVTO,i);
				        	    finish();
						        break;
			    	    }
			    	}
		}else
		{
			this.getParent().setResult(UgcConstants.POI_RESULT);
    		finish();
		}
			
		}
	 /**
	  * Parses each "|" piece of s into a NavItem with the same field layout as
	  * CategorySearchActivity's parser, but a malformed piece throws instead of being skipped.
	  * Callers use only the first element, and an empty s yields an empty vector, on which
	  * firstElement throws.
	  */
	 private Vector<NavItem> info(String s) {
	        StringTokenizer t = new StringTokenizer(s, "|");
	        String el;
	        Vector<NavItem> ret = new Vector<NavItem>(1);
	        int idx = 0;
	        while (t.hasMoreElements()) {
	 	        el = t.nextToken();
	 	        StringTokenizer element = new StringTokenizer(el, "^");
	 	        
	 	        // a name containing '|' was split; join it back with the following token
	 	        while(element.countTokens()<2)
	 	        	{
	 	       		// The next piece is appended without the "|" that split it, so "Ann" and
	 	       		// "Bay^MD^1^2^3^Cat" join into "AnnBay^MD^1^2^3^Cat". If no piece is left,
	 	       		// nextToken throws.
	 	       		el=el+t.nextToken();
	 	       		element = new StringTokenizer(el, "^");
	 	        	}
		        String name=element.nextToken();
		        boolean alreadyIn=false;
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
				int iconId = Utils.findIconIdForCat(catId,cat,Utils.getCodeFromURL(url));
	            if (!alreadyIn)
	            {	if(hasMore)
	             	ret.add(new NavItem(x, y, -1, name, cat, catId,url,iconId));
	             else
	            	 ret.add(new NavItem(x, y, -1, name, cat, catId,iconId));
	            }
	             idx++;
	        }
	        return ret;
	        
	    } 
	 
	public void afterTextChanged(Editable s) {
		
		
	}
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		
	}
	
	/**
	 * Must run on the UI thread, since it shows the dialog; the search itself is left to
	 * SearchThread.
	 */
	private void doTheSearch()
	{
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.show();
        // SearchThread serves only as the Runnable of a new named Thread, and its own thread
        // object is never started.
        searchThread= new Thread(new SearchThread(),"SearchThread");
       	searchThread.start();
	}
	
	private class SearchThread extends Thread
	{
		@Override
		public void run()
		{
			 Vector<NavItem> matches=new Vector<NavItem>();
			 // Full search with key as it is when the thread runs; counter is written from this
			 // background thread.
			 counter = manager.search(key,NavManager.fullSearch);
		        for (int i = 0; i < counter; i++) {
		            String entry = manager.getSearchNameAtIndex(i);
		            // Only the first parsed item of each entry is kept.
		            matches.add(info(entry).firstElement());
		        }
		        final Vector<NavItem> finalMatches=matches;
		        // Results go back through mHandler because the adapter, dialogs and button may
		        // only be touched on the UI thread.
		        mHandler.post(new Runnable() {

					public void run() {
				        // An empty result shows an alert but still clears the list through
				        // updateItems.
				        if(finalMatches.size()==0)
				        {
				            AlertDialog.Builder alert = new AlertDialog.Builder( DigitalSearchActivity.this );
				            alert.setTitle(getResources().getString(R.string.search));
				            alert.setMessage(getResources().getString(R.string.alert_no_res_found));
				            alert.setPositiveButton(getResources().getString(R.string.ok), null);
				            alert.show();

				        }
						adpt.updateItems(finalMatches);
			
						adpt.notifyDataSetChanged();
						 pd.dismiss();
						 // Re-enables the button that onClick disabled; the newline path never
						 // disables it.
						 search.setEnabled(true);
					}
		        	
		        });
		}
	}
	
	
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Enter in the field arrives as a newline: the first one is removed, the keyboard is
		// hidden and a full search is started.
		if(s.toString().contains("\n"))
		{
			int pos=s.toString().indexOf('\n',0);
			// setTextKeepState notifies this watcher again with the newline-free text, which runs
			// the else branch and updates key before the length check below.
			txt.setTextKeepState(s.subSequence(0, pos).toString()+s.subSequence(pos+1,s.length()).toString());
		    InputMethodManager imm =  
				(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(txt.getWindowToken(), 0); 
	
			// At least two characters are needed: "ab" starts the search, while "a" shows the
			// error alert.
			if(key.length()>=2)
		
				doTheSearch();
		
			else
			{
		            AlertDialog.Builder ad = new AlertDialog.Builder( this );
		            ad.setTitle(getResources().getString(R.string.error));
		            ad.setMessage(getResources().getString(R.string.alert_insert_at_least2char));
		            ad.setPositiveButton(getResources().getString(R.string.ok), null);
	
		            ad.show();
			}
		}
		else
		{
		     key = s.toString();
			 Vector<NavItem> matches=new Vector<NavItem>();
	    	// Two or more characters run a synchronous local search on every change; one or none
	    	// restores the history list.
	    	if(key.length()>1)
	        {
				counter = manager.search(key,NavManager.localSearch);
				for (int i = 0; i < counter; i++) {
				    String entry = manager.getSearchNameAtIndex(i);
				    matches.add(info(entry).firstElement());
				}
			adpt.updateItems(matches);
			adpt.notifyDataSetChanged();
	        }
	    	else
	    		{
		    		adpt.updateItems(rs.getItems());
		    		adpt.notifyDataSetChanged();
	    		}
    	
			
		}
	}
	/**
	 * Uses the same two-character rule as the newline path, but the button stays disabled until
	 * the background search posts its results.
	 */
	public void onClick(View v) {
		 InputMethodManager imm =  
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(txt.getWindowToken(), 0); 
		    if(key.length()>=2)
		    {	search.setEnabled(false);
				doTheSearch();}
			else
			{
		            AlertDialog.Builder ad = new AlertDialog.Builder( this );
		            ad.setTitle(getResources().getString(R.string.error));
		            ad.setMessage(getResources().getString(R.string.alert_insert_at_least2char));
		            ad.setPositiveButton(getResources().getString(R.string.ok), null);
	
		            ad.show();
			}

	}
}
