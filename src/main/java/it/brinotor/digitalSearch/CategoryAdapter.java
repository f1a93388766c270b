/*
 * Adapts a Vector of CategoryItems to a ListView. Each row is a CategoryCellView made of an icon
 * and a localized title picked by the item's sequence number, a weighted spacer and a ">" arrow.
 * getView builds a new cell, or refreshes a recycled one through updateCell, which applies the
 * same sequence-to-resource mapping as the constructor. The int constants serve as activity
 * request codes, CATEGORYSEARCH being the one CategoryActivity uses.
 */
package it.brinotor.digitalSearch;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;

import java.util.Vector;

public class CategoryAdapter extends BaseAdapter {

	public static final int ADDMARKERACTION= 1;
	public static final int SETDISTANCEACTION=2;
	public static final int DETAILEDINFO=3;
	public static final int CATEGORYSEARCH=4;

	
	private CategoryActivity activity;
	/**
	 * Holds the caller's Vector itself, not a copy.
	 */
	private Vector<CategoryItems> items;
	
	public class CategoryCellView extends LinearLayout implements View.OnClickListener
	{
		private TextView title;
		private Context context;
		private CategoryItems item;
		private NavManager manager;
		private ImageView icon;
		
		/**
		 * Reapplies icon and title for a reused cell. The default case sets only the icon, so an
		 * unknown sequence keeps the title of the cell's previous item.
		 */
		public void updateCell(Context context, CategoryItems item, int width) {
			this.context=context;
			this.item=item;
			int value=0;
			String sequence = item.getSequence();
			// The sequence must be a decimal integer, or a NumberFormatException is thrown.
			value = new Integer(sequence).intValue();
			
			// Sequences 1 to 8 select the marina, shop, repair, dealer, restaurant, tides,
			// currents and lakes resources; the title comes from string resources, not from the
			// item name.
			switch (value){
			case 1:{
				int id = R.drawable.marina;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.marina)); }
				break;
			case 2:{
				int id = R.drawable.shop;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.marine_outdoor_shop));}
				break;
			case 3:{
				int id = R.drawable.marine_repair;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.marine_repair));}
				break;
			case 4: {
				int id = R.drawable.boat_dealer;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.boat_builder));}
				break;
			case 5:{
				int id = R.drawable.waterfront_restaurant_icon;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.waterfront_rest));}
				break;
			case 6:{
				int id = R.drawable.tiden;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.tides));; }
				break;
			case 7:{
				int id = R.drawable.carrent;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.currents));}
				break;
			case 8:{
				int id = R.drawable.lakes;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.lakes));}
				break;
			default: {
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nil_icon));
				break;}
			}
			
			String name = item.getName(); 
		}
		
		/**
		 * Builds the row left to right as icon, title, spacer, arrow. For a sequence outside 1 to
		 * 8 the title stays empty.
		 */
		public CategoryCellView(Context context, CategoryItems item,int width) 
		{
			super(context);
			this.context=context;
			this.item=item;
			manager=NavManager.getInstance();
			setOrientation(HORIZONTAL);
			title= new TextView(context);
			icon=new ImageView(context);
			int value=0;
			// Same parsing as in updateCell: a non-numeric sequence throws.
			value = Integer.parseInt(item.getSequence());
			switch (value){
			case 1:{
				int id = R.drawable.marina;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.marina)); }
				break;
			case 2:{
				int id = R.drawable.shop;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.marine_outdoor_shop));}
				break;
			case 3:{
				int id = R.drawable.marine_repair;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.marine_repair));}
				break;
			case 4: {
				int id = R.drawable.boat_dealer;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.boat_builder));}
				break;
			case 5:{
				int id = R.drawable.waterfront_restaurant_icon;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.waterfront_rest));}
				break;
			case 6:{
				int id = R.drawable.tiden;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.tides)); }
				break;
			case 7:{
				int id = R.drawable.carrent;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.currents));}
				break;
			case 8:{
				int id = R.drawable.lakes;
				icon.setImageDrawable(context.getResources().getDrawable(id));
				this.title.setText(context.getResources().getString(R.string.lakes));}
				break;
			default: {
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nil_icon));
				break;}
				}
			
			
			LinearLayout.LayoutParams lpi= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// Centres the icon vertically within the horizontal row.
			lpi.gravity=Gravity.CENTER;
			icon.setLayoutParams(lpi);
			
			
			String name = item.getName(); 
			title.setTextSize(20.0F);
			title.setPadding(8,20,0,20);
			title.setHorizontallyScrolling(false);
			float density = getContext().getResources().getDisplayMetrics().density;
			// Leaves 100 dp for icon and arrow: a 480 px row at density 1.5 allows 480 - 150 = 330
			// px of title.
			title.setMaxWidth((int)(width-100.0f*density));
			
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// The spacer's weight takes up the leftover width, which pushes the arrow to the right
			// edge.
			lp.weight=2.0f;
			lp.gravity=Gravity.LEFT;
			View fake= new View(context);
			fake.setLayoutParams(lp);
			
			addView(icon);
			// The title gets fresh wrap-content params without weight, so it keeps the width of
			// its text.
			addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(fake);
			TextView arr= new TextView(context);
			arr.setText(">");
			arr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			
			LinearLayout.LayoutParams lp2= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 0 keeps the arrow at its natural width.
			lp2.weight=0f;
			lp2.gravity=Gravity.CENTER;
			arr.setLayoutParams(lp2);
			addView(arr);
		}

		/**
		 * Does nothing: row taps reach CategoryActivity.onListItemClick, and the cell is not
		 * registered as a listener here.
		 */
		@Override
		public void onClick(View v) {
			
		}
		
	}


	public CategoryAdapter(Vector<CategoryItems> infos,CategoryActivity activ) 
	{
		activity=activ;
		this.items=infos;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (this.items.size()==0){
			LinearLayout ll= new LinearLayout(parent.getContext());
			TextView title= new TextView(parent.getContext());
			String name = "No matches found!"; 
			title.setText(name);
			title.setTextSize(20.0F);
			title.setPadding(0,20,0,20);
			title.setHorizontallyScrolling(false);
			float density = parent.getContext().getResources().getDisplayMetrics().density;
			title.setMaxWidth((int)(parent.getWidth()-100.0f*density));
			ll.addView(ll);
			return ll;
		}
		else{
			// reuse an existing cell where possible
			if (convertView != null && (convertView.getClass().equals(CategoryCellView.class)))
			{
				((CategoryCellView)convertView).updateCell(parent.getContext(), items.elementAt(position),parent.getWidth());
				return convertView;
			}
			else
			{
				// A new cell is built when nothing is recycled or the recycled view is another
				// class; width is the parent's current width in pixels.
				return new CategoryCellView(parent.getContext(), items.elementAt(position),parent.getWidth());
			}
		}
	}

	
	
}
