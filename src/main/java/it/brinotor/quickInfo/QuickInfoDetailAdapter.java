/*
 * Turns the detail strings of one place into list rows. buildData runs once in the constructor and
 * splits each string into name and value pairs, and getView styles each pair by its name. Phone
 * rows (T, WN) show a call icon and record their position and number, which callers read through
 * the getters after rendering. FUEL and REP groups show a dark header row followed by one indented
 * row per entry.
 */
package it.brinotor.quickInfo;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import java.util.StringTokenizer;
import java.util.Vector;

public class QuickInfoDetailAdapter extends BaseAdapter {
	
	/**
	 * name is the place name, which buildData compares with DI values; number holds the whole
	 * value of the last phone row rendered.
	 */
	private String name,number;
	private Vector<InfoElement> data;
	private Point geoPoint;
	private boolean isPsg;
	private int iconId,subtype;
	/**
	 * -1 until getView renders a T or WN row, then the position of the most recent one.
	 */
	private int phonePosition;
	
	/**
	 * name must be set before buildData runs, because the DI filter reads it; subtype stays 0
	 * here, so a leading DI element is always dropped.
	 */
	public QuickInfoDetailAdapter(String name,int iconId,String[] infos,Point p){
		this.name=name;
		geoPoint=p;
		this.iconId=iconId;
		isPsg= (iconId==R.drawable.boat_dealer)|(iconId==R.drawable.marine_repair)|(iconId==R.drawable.shop)|(iconId==R.drawable.waterfront_restaurant_icon);  
		                   
		data=buildData(infos);
		phonePosition=-1;
	}
	
	public QuickInfoDetailAdapter(String name,int iconId,String[] infos,Point p,int subtype){
		this.subtype=subtype;
		this.name=name;
		geoPoint=p;
		this.iconId=iconId;
		isPsg= (iconId==R.drawable.boat_dealer)|(iconId==R.drawable.marine_repair)|(iconId==R.drawable.shop)|(iconId==R.drawable.waterfront_restaurant_icon);  
		                   
		data=buildData(infos);
		phonePosition=-1;
	}
	
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		
		return data.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout l=new LinearLayout(parent.getContext());
		l.setOrientation(LinearLayout.HORIZONTAL);
		TextView title = new TextView(parent.getContext());
		
			// Only the part before the first '/' is shown, while setNumber stores the whole value:
			// "5551234/office" shows "5551234".
			if(data.elementAt(position).name.equals("T") || data.elementAt(position).name.equals("WN")){
				
				l.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.cellflat));	
				l.setPadding(0, 10, 0, 10);
				StringTokenizer st=new StringTokenizer(data.elementAt(position).value, "/");
				title.setText(st.nextToken());
				title.setPadding(20, 0, 0, 0);
				title.setGravity(Gravity.CENTER_VERTICAL);
				 LinearLayout.LayoutParams lpi;
				 ImageView iV= new ImageView(parent.getContext());
				 iV.setImageDrawable(parent.getContext().getResources().getDrawable(android.R.drawable.sym_action_call));

				
					
			        lpi=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        setPhonePosition(position);
			        setNumber(data.elementAt(position).value);			         
			         lpi.gravity=Gravity.CENTER;
			         iV.setLayoutParams(lpi);
			         l.addView(iV);				
				
				
				title.setTextSize(20);
			}
			else if(data.elementAt(position).name.equals("FUEL") || data.elementAt(position).name.equals("REP")){
				// An empty value marks the group header that buildData inserts before the FUEL and
				// REP entries.
				if (!data.elementAt(position).value.equals("")) {
					
					title.setText(data.elementAt(position).value);
					title.setPadding(75, 20, 0, 20);
					title.setTextSize(20);
				} 
				else {
					l.setBackgroundColor(parent.getResources().getColor(R.color.dark_gray));
					l.setPadding(0, 0, 0, 0);
					if (data.elementAt(position).name.equals("FUEL"))
						title.setText("Fuel:");
					else
						title.setText("Repairs:");
					title.setTextColor(Color.WHITE);
					title.setPadding(20, 0, 0, 0);
					title.setGravity(Gravity.CENTER_VERTICAL);
					title.setTextSize(12);
				}
				
				
			}
			
			else 			 {
				title.setText(data.elementAt(position).value);
				title.setPadding(75, 20, 0, 20);
				title.setTextSize(20);
			}
				
			

			title.setHorizontallyScrolling(false);
			
			
			 LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 lp.weight=2;
			 lp.gravity=Gravity.LEFT;
			 title.setLayoutParams(lp);
			 l.addView(title);			 
			return l;
	}
	
	/**
	 * Reads each string as '|'-separated tokens, taken as a name then a value. StringTokenizer
	 * skips empty fields, so an empty value makes the next name be read as a value. END and a
	 * trailing name with no token after it are skipped on their own. A name of one space is
	 * skipped without taking a value, so the token after it is read as a name.
	 */
	private Vector<InfoElement> buildData(String[] infos){
		Vector<InfoElement> dat=new Vector<InfoElement>();
		
		for(int i=0;i<infos.length;i++){
			
			StringTokenizer st=new StringTokenizer(infos[i],"|");
			
			while (st.hasMoreTokens()){
				String name=st.nextToken();
				
				Log.e("DETAILED",infos[i]);
				if(!name.equals("END") && st.hasMoreTokens()){
					if(!name.equals(" ")){
						String value=st.nextToken();
						// FUEL and REP expand into a header with an empty value plus one element
						// per ';'-separated entry: FUEL|Diesel;Petrol gives ('FUEL',''),
						// ('FUEL','Diesel'), ('FUEL','Petrol').
						if(name.equals("FUEL") )
						{
							dat.add(new InfoElement(name, ""));
							StringTokenizer token= new StringTokenizer(value,";");
							while (token.hasMoreTokens()){
								dat.add(new InfoElement(name, token.nextToken()));
							}
						}
						else if(name.equals("REP")){
							dat.add(new InfoElement(name, ""));
							StringTokenizer tk= new StringTokenizer(value,";");
							while(tk.hasMoreTokens())
								dat.add(new InfoElement(name, tk.nextToken()));
						}
						else if(name.equals("I")){
							dat.add(new InfoElement(name,  "Info: \n"+value));
						}
						else if(name.equals("MAXL")){
							dat.add(new InfoElement(name,  "Max length: "+value));
						}
						else if(!value.trim().equals("")){
							// A DI value containing the place name, ignoring case and outer
							// spaces, is dropped unless it would be the first element; blank
							// values of other names are dropped as well.
							if(!( name.equals("DI") &&value.toLowerCase().trim().contains(this.name.toLowerCase().trim())&& dat.size()!=0 ))
								dat.add(new InfoElement(name, value));
						}
					}
				}
				
			}
		}
		
		
		// For subtypes 0 and 214, a DI element in first place, the one case the filter above lets
		// through, is removed as well.
		if((subtype==0 ||subtype==214 ) && dat.size()>0){
			if(dat.get(0).name.trim().equalsIgnoreCase("di")){
				dat.remove(0);
			}
		}
		return dat;
	}
	
	private class InfoElement{
		public String name;
		public String value;
		
		public InfoElement(String n,String v){
			name=n;
			value=v;
		}
	}


	public void setNumber(String number) {
		this.number = number;
	}


	public String getNumber() {
		return number;
	}


	public void setPhonePosition(int phonePosition) {
		this.phonePosition = phonePosition;
	}


	public int getPhonePosition() {
		return phonePosition;
	}

	
}
