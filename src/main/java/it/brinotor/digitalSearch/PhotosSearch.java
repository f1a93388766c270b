/*
 * Lists stored photos, which are the TYPE=1 rows from the GeoItems provider, each built as a
 * GeoPhoto and all made editable. When the query finds nothing, an alert is shown and its OK
 * button closes the screen. Tapping a photo returns its icon, name, coordinates and database id to
 * the caller with MOVETO. onActivityResult refreshes or removes single rows after request code 4
 * comes back.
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
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoDetailsActivity;

import java.util.Vector;

public class PhotosSearch extends FavouriteSearch{
	/**
	 * Used by the empty-result dialog to finish the screen. It is set after super.onCreate has run
	 * getObjects, which is before the OK button can be tapped.
	 */
	private PhotosSearch searchActivity;
	private ListView lv;
	private LinearLayout pippo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setText(getResources().getString(R.string.photos));
		title.setPadding(10, 0, 0, 0);
		title.setBackgroundDrawable(getResources().getDrawable(R.color.dark_gray));
		// The adapter was built in super.onCreate from this class's getObjects.
		adapter.setAllEditable();
		searchActivity = this;
	}
	
	@Override
    protected Vector<GeoItems> getObjects(){
	    String[] columns = new String[] { "ICON_NAME","SUB_TYPE", "TYPE", "_id", "NAME", "X", "Y", "EXTENDED_INFOS"};
        Uri myUri = GeoItems.GeoItem.CONTENT_URI;
        Vector<GeoItems> v = new Vector<GeoItems>();
        
        Cursor cur;
        cur = getContentResolver().query(myUri, columns,  "TYPE=1", null, null);
        
        if (cur.moveToFirst()) {
	        do{
	        	// Each row keeps the icon that Utils.buildPhotoFromCursor gives it, with no
	        	// override here.
	        	GeoPhoto ic = Utils.buildPhotoFromCursor(cur);
	        	v.add(ic);	
	        } while (cur.moveToNext()); 
        }
        else{
            // No TYPE=1 rows were found. The alert is shown once per onCreate, since the base
            // onResume does not reload subclasses.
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
     * Replaces the base click handling, so the position maps straight to a photo with no category
     * rows in front.
     */
    protected void onListItemClick(ListView l, View v, int position, long id){
		Intent i = new Intent();
		GeoPhoto photo = (GeoPhoto)adapter.getItem(position);
		Bundle b = new Bundle();
		b.putInt("iconid", photo.getIconId());
		b.putString("name", photo.getName());
		b.putInt("X", photo.getX());
		b.putInt("Y", photo.getY());
		b.putInt("dbId", photo.dbId);
		i.putExtras(b);
		// MOVETO goes to this screen's caller. FavouriteSearch passes it on to its parent and
		// closes the parent.
		setResult(CommonBase.MOVETO,i);
	    finish();
    }
	
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
		// This replaces FavouriteSearch.onActivityResult, and only request 4 is handled.
		// PHOTOMODIFIED reloads the item from the database by id, and ICONDELETED removes it from
		// the list.
		if(requestCode == 4){
			if(resultCode == PhotoDetailsActivity.PHOTOMODIFIED){
				// The modified row is rebuilt from the database with Utils.buildGeoIconFromId and
				// replaces the adapter's matching item.
				int id = data.getExtras().getInt("markerId");
				GeoIcon i = Utils.buildGeoIconFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			if(resultCode == PhotoDetailsActivity.ICONDELETED){
				// The id of the deleted photo is read under the "MarkerId" key here.
				int id = data.getExtras().getInt("MarkerId");
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
			}
		}
	}

}
