/*
 * Lists stored markers, which are the TYPE=0 rows from the GeoItems provider, each shown with the
 * pin icon and all made editable. When the query finds nothing, an alert is shown and its OK
 * button closes the screen. Tapping a marker returns its icon, name, coordinates and database id
 * to the caller with MOVETO. onActivityResult replaces or removes single rows after request code 1
 * comes back.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.AddMarkerActivity;

import java.util.Vector;

public class MarkersSearch extends FavouriteSearch{
	/**
	 * Used by the empty-result dialog's OK button to finish the screen. It is assigned only after
	 * super.onCreate has already run getObjects, which is before any tap can reach that button.
	 */
	private MarkersSearch searchActivity;
	private ListView lv;
	private LinearLayout pippo;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText(getResources().getString(R.string.markers));
        title.setBackgroundDrawable(getResources().getDrawable(R.color.dark_gray));
        title.setPadding(10,0,0,0);
        // The adapter exists here because super.onCreate built it from this class's getObjects.
        adapter.setAllEditable();
        searchActivity=this;
    }
	
	@Override
    protected Vector<GeoItems> getObjects(){
	    String[] columns = new String[] { "ICON_NAME","SUB_TYPE", "TYPE", "_id", "NAME", "X", "Y", "EXTENDED_INFOS"};
        Uri myUri = GeoItems.GeoItem.CONTENT_URI;
        Vector<GeoItems> v = new Vector<GeoItems>();
        
        Cursor cur;
        cur = getContentResolver().query(myUri, columns,  "TYPE=0", null, null);
        
        if (cur.moveToFirst()) {
	        do{
	        	GeoIcon ic = Utils.buildGeoIconFromCursor(cur); //crea una nuova geoicon dal record del cursore
	        	// Every marker gets the same pin icon, whatever its stored ICON_NAME.
	        	ic.setIconId(R.drawable.pin_new2);
	        	v.add(ic);	
	        } while (cur.moveToNext()); 
        }
        else{
            // No TYPE=0 rows were found. The alert is shown from inside getObjects, and the base
            // onResume does not reload this subclass, so it appears once per onCreate.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getResources().getString(R.string.search));
            alert.setMessage(getResources().getString(R.string.alert_no_res_found));

            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                   dialog.cancel();
                   searchActivity.finish();
                }
            });
            alert.show();
        }
        cur.close();
	    return v;
    }
	   
    /**
     * Replaces the base click handling entirely. There are no category rows here, so the position
     * maps straight to a marker.
     */
    protected void onListItemClick(ListView l, View v, int position, long id){
		Intent i = new Intent();
		GeoIcon marker = (GeoIcon)adapter.getItem(position);
		Bundle b = new Bundle();
		b.putInt("iconid", marker.getIconId());
		b.putString("name", marker.getName());
		b.putInt("X", marker.getX());
		b.putInt("Y", marker.getY());
		b.putInt("dbId", marker.dbId);
		i.putExtras(b);
		// MOVETO goes to this screen's caller. FavouriteSearch forwards it to its own parent.
		setResult(CommonBase.MOVETO,i);
	    finish();
    }
	
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
		// This replaces FavouriteSearch.onActivityResult. RESULT_OK reloads the edited marker from
		// the database, and ICONDELETED removes it from the list.
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				// The "markerId" extra is the database id that substituteItem and removeItemWithId
				// match against.
				int id = data.getExtras().getInt("markerId");
				GeoIcon i = Utils.buildGeoIconFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			if(resultCode == AddMarkerActivity.ICONDELETED){
				int id = data.getExtras().getInt("markerId");
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		// The orientation is forced to portrait before being passed on, in line with the portrait
		// lock set in the base onCreate.
		newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
		super.onConfigurationChanged(newConfig);
	}
}
