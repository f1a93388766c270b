/*
 * Lists saved routes (rows with TYPE=2, excluding temporary ones) in the favourite-search list
 * screen and returns the tapped route's database id to the caller. When a child screen reports
 * back for request 5, the matching row is refreshed or removed in place.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;

import java.util.Vector;

public class RoutesSearch extends FavouriteSearch
{
	/**
	 * Holds this activity so the anonymous dialog listener can finish it.
	 */
	private RoutesSearch owner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		title.setText(getResources().getString(R.string.routes));
		title.setBackgroundDrawable(getResources().getDrawable(R.color.dark_gray));
		title.setPadding(10, 0, 0, 0);
		adapter.setAllEditable();
		owner = this;
	}
	
	@Override
	protected Vector<GeoItems> getObjects() 
	{
		final String[] columns = new String[] { "ICON_NAME", "SUB_TYPE", "TYPE",
				"_id", "NAME", "X", "Y", "EXTENDED_INFOS"};
		Uri myUri = GeoItems.GeoItem.CONTENT_URI;
		Vector<GeoItems> v = new Vector<GeoItems>();
		// Each row becomes a Route; temporary routes are not listed.
		Cursor cur = getContentResolver().query(myUri, columns, "TYPE=2",null,null);
		if(cur.moveToFirst())
		{
			Route ic;
			do
			{
				ic = Utils.buildRouteFromCursor(cur,this);
				if(!ic.temp)
					v.add(ic);
			}
			while (cur.moveToNext());
		}
		// With no routes, an alert is shown and pressing OK closes the screen; the empty vector is
		// still returned.
		if(v.size()==0)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(getResources().getString(R.string.search));
			alert.setMessage(getResources().getString(R.string.alert_no_res_found));
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
					owner.finish();
					
				}
			});
			alert.show();
		}
		cur.close();
		return v;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Route route = (Route)adapter.getItem(position);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("ID", route.dbId);
		i.putExtras(b);
		// SETROUTE tells the caller that the "ID" extra holds the chosen route's database id.
		setResult(CommonBase.SETROUTE, i);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Result code 0 reloads the route named by the "routeId" extra and swaps it into the list,
		// while 1 removes it. Both need data with extras; other codes change nothing.
		if(requestCode==5)
		{
			if(resultCode==0)
			{
				int id = data.getExtras().getInt("routeId");
				GeoItems i = Utils.buildGenericItemFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			if(resultCode==1)
			{
				int id = data.getExtras().getInt("routeId");
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
