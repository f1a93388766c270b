/*
 * Loads track rows from the GeoItems content provider into a Vector that feeds the inherited list
 * adapter, dropping temporary tracks, and shows a dialog that closes the screen when no row
 * matches. A tap on a row sends that track's database id back to the caller and finishes. Results
 * that come back under request code 6 either refresh one edited item in place or close this screen
 * too, passing result 1000 on to its own caller.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;

import java.util.Vector;

/**
 * Lists saved tracks (rows with TYPE=3), leaving out temporary ones. Picking a row returns its
 * database id to the caller under result code SETTRACK.
 */
public class TracksSearch extends FavouriteSearch {
	
	
	private TracksSearch searchActivity;
	private ListView listView;
	private LinearLayout pippo;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText(getResources().getString(R.string.tracks));
        title.setPadding(10, 0, 0, 0);
        title.setBackgroundDrawable(getResources().getDrawable(R.color.dark_gray));
        adapter.setAllEditable();
        // Kept so the anonymous OK listener in getObjects can finish this activity.
        searchActivity = this;	
    	
    	
    }
    

    
    @Override
    protected Vector<GeoItems> getObjects(){
    	String [] projection = new String [8];
    	projection[0] = "ICON_NAME";
    	projection[1] = "SUB_TYPE";
    	projection[2] = "TYPE";
        projection[3] = "_id";
        projection[4] = "NAME";
        projection[5] = "X";
        projection[6] = "Y";
        projection[7] = "EXTENDED_INFOS";
        TrackItem ic;
    	Uri myUri = GeoItems.GeoItem.CONTENT_URI;
    	Vector<GeoItems> v = new Vector<GeoItems>();
    	// No selection arguments or sort order are passed, so rows come in the provider's default
    	// order.
    	Cursor cur = getContentResolver().query(myUri, projection, "TYPE=3", null, null);
    	if (cur.moveToFirst()) {    		
            do { 
            	//non mostra il track attivo (temporaneo)
            	ic = Utils.buildTrackFromCursor(cur, this);
            	if(!ic.temp)
            	    v.add(ic);
            } while (cur.moveToNext()); 
    	}
    	else{
    		// The empty Vector is still returned at once, and the activity closes only when the
    		// user presses OK.
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setTitle(getResources().getString(R.string.search));
        	alert.setMessage(getResources().getString(R.string.alert_no_res_found));
        	alert.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.cancel();
    				searchActivity.finish();
    			}
    		});
        	alert.show();
    	}
    	// Closed on both branches, after every row has been read.
    	cur.close();
        return v;
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
        TrackItem track = (TrackItem) adapter.getItem(position);
        Intent i = new Intent();
        Bundle b = new Bundle();
        // The caller reads the chosen track back from the Bundle key ID.
        b.putInt("ID", track.dbId);
        i.putExtras(b);
        setResult(CommonBase.SETTRACK, i);
        finish();
    	
    }

//when the dialog returns, the changed marker replaces the old one in the adapter
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	int id;
    	GeoItems i;
    	// Any other request code or result code falls through with nothing done.
    	if (requestCode == 6){
    		if (resultCode == 1){
    			// Result code 1 needs data to carry a markerId extra, because getExtras returns
    			// null when there are no extras.
    			id = data.getExtras().getInt("markerId");
    			i = Utils.buildGenericItemFromId(this, id);
    			adapter.substituteItem(i);
        		adapter.notifyDataSetChanged();
    		}    
    		if(resultCode == 2){
    			// Result 1000 passes the close on to this activity's own caller before it
    			// finishes.
    			setResult(1000);
    			finish();
    		}
    	}
    	
    }
    

}
