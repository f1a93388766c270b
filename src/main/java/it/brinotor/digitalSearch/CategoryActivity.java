/*
 * Shows the categories parsed from NavManager's category string as a list in a fixed order.
 * Picking one opens CategorySearchActivity with the chosen name, plus the map centre and scale
 * received in the launch extras. A positive result from that activity is handed to the parent
 * activity, and this one finishes.
 */
package it.brinotor.digitalSearch;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import it.brinotor.NavManager;

import java.util.StringTokenizer;
import java.util.Vector;

public class CategoryActivity extends ListActivity {

	private CategoryAdapter adapter;
	private NavManager manager;
	/**
	 * These are forwarded unchanged to CategorySearchActivity.
	 */
	private int mCenterX;
	private int mCenterY;
	private String scale;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		manager=NavManager.getInstance();
		String category=manager.getCategory();	

		Vector<CategoryItems> infos = info(category);
		
		adapter=new CategoryAdapter(infos,this);
		Bundle b=getIntent().getExtras();
		// The launching intent must carry extras, or b is null here.
		scale=b.getString("scale");
		mCenterX=b.getInt("mCenterX");
		mCenterY=b.getInt("mCenterY");
		setListAdapter(adapter);
		getListView().setTextFilterEnabled(false);
	}

	private View getHeaderView() {
		return null;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		Intent i= new Intent(this,CategorySearchActivity.class);
		Bundle qiBundle = new Bundle();
		Log.e("category",((CategoryItems)adapter.getItem(position)).getName().toString());	
		qiBundle.putString("categoria",((CategoryItems)adapter.getItem(position)).getName());
	    qiBundle.putInt("mCenterX", mCenterX);
		qiBundle.putInt("mCenterY", mCenterY);
		qiBundle.putString("scale",scale);
	    i.putExtras(qiBundle);
		// CATEGORYSEARCH is also the request code that onActivityResult checks.
		startActivityForResult(i,CategoryAdapter.CATEGORYSEARCH);
			
}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// RESULT_OK is -1 and RESULT_CANCELED is 0, so only codes from RESULT_FIRST_USER upward
		// are forwarded.
		if (requestCode==CategoryAdapter.CATEGORYSEARCH && resultCode>0){
			// The result is set on the parent, so this activity must be embedded in one.
			getParent().setResult(resultCode,data);
			finish();
		}
	}
	
	/**
	 * Records split on "|" and fields on "^", in the order name, description, image, sequence:
	 * "Porto^d^i^1|Lago^d^i^8" gives two items. A record with fewer than four non-empty fields
	 * throws NoSuchElementException, since StringTokenizer skips empty tokens.
	 */
	private Vector<CategoryItems> info(String category){
		StringTokenizer records = new StringTokenizer(category,"|");
		Vector<CategoryItems> ret=new Vector<CategoryItems>(records.countTokens());
		int i=0;
		while (records.hasMoreElements()){
			i++;
			String el = records.nextToken();
			StringTokenizer element = new StringTokenizer(el,"^");
			String name = element.nextToken();
			String descr = element.nextToken();
			String image = element.nextToken();
			String seq = element.nextToken();
			ret.add(new CategoryItems(name, descr, image, seq));
		}
		return orderVector(ret);
	}
	
	/**
	 * Groups items by fixed names in this order: Marina/Port/Porto, Sport Shop, Repair, Dealer,
	 * Restaurant, then the Tide, Current and Lake groups. Names that match none are dropped, so
	 * [Lago, Porto, Bar] becomes [Porto, Lago].
	 */
	private Vector<CategoryItems> orderVector(Vector<CategoryItems> cat){
		Vector<CategoryItems> ordered = new Vector<CategoryItems>();
		int i;
		
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Marina") || cat.elementAt(i).getName().equals("Port") || cat.elementAt(i).getName().equals("Porto")|| cat.elementAt(i).getName().equals("Marina")) ordered.add(cat.elementAt(i));
		for (i=0; i<cat.size(); i++) Log.e("CATE",cat.elementAt(i).getName());
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Sport Shop")) ordered.add(cat.elementAt(i));
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Repair")) ordered.add(cat.elementAt(i));
		
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Dealer")) ordered.add(cat.elementAt(i));
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Restaurant")) ordered.add(cat.elementAt(i));
		
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Tide") || cat.elementAt(i).getName().equals("Mar\ufffde")|| cat.elementAt(i).getName().equals("Marea")) ordered.add(cat.elementAt(i));
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Current")|| cat.elementAt(i).getName().equals("Corrente")) ordered.add(cat.elementAt(i));
		for (i=0; i<cat.size(); i++) if (cat.elementAt(i).getName().equals("Lake") || cat.elementAt(i).getName().equals("Lago")) ordered.add(cat.elementAt(i));
		
		return ordered;
	}
	
}
