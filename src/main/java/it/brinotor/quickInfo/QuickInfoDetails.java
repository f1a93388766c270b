/*
 * Shows the detail screen for one map item described by the launching intent's extras: a header
 * with icon and name, the adapter's detail rows, and optional footer rows for distance,
 * favourites, a Google Maps view and UGC edit, delete and move buttons. onCreate reads the extras,
 * fetches the UGC metainfo JSON for the url and queries the GeoItems provider to set alreadyOnFav
 * before building the header and footers, because shouldShowUGC and getHeaderView read that state.
 * Taps either start another activity or call setResult and finish. The results handed back are
 * AddToFav, NAVTO, RESULT_MOVE, POI_RESULT or RESULT_CANCELLED, with extras the caller acts on.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.ugc.UgcConstants;
import it.brinotor.quickInfo.ugc.UgcFinalLayout;
import it.brinotor.quickInfo.ugc.UgcNetManager;

import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List rows are handled in onListItemClick, and the UGC footer buttons in onClick through the
 * View.OnClickListener interface.
 */
public class QuickInfoDetails extends ListActivity implements View.OnClickListener {

	private static final int CALL_POSITION = 2;
	/**
	 * Result code set by addToFav.
	 */
	public static final int AddToFav = 1;
	private String name;
	/**
	 * The caller's "Position" extra, echoed back in the AddToFav and NAVTO results.
	 */
	private int position;
	private QuickInfoDetailAdapter ad;
	private String scale;
	/**
	 * Item coordinates from the "x" and "y" extras, used in the favourites query, the NAVTO result
	 * and the edit and move bundles.
	 */
	private Point geo;
	/**
	 * True when a GeoItems row has the same name and coordinates; it hides the UGC footer and
	 * disables the favourites row.
	 */
	private boolean alreadyOnFav;
	/**
	 * Stays null when the url is empty or the metainfo fails to parse, and every reader checks for
	 * null first.
	 */
	private JSONObject ugcStatus;
	private int iconId;
	private String url;
	/**
	 * Launch extras, kept so onListItemClick can reread "x" and "y".
	 */
	private Bundle b;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.url = getIntent().getExtras().getString("url");
		Log.e("URL", this.url);
		// An empty url means there is no UGC metainfo: ugcStatus stays null, the UGC footer is
		// never added and the favourites row is always offered.
		if (!this.url.equals("")) {
			try {
				String ugcStatusString = NavManager.getInstance()
						.ugcGetMetainfoForURL(this.url);

				// A parse failure is only printed, so the screen carries on exactly as with an
				// empty url.
				this.ugcStatus = new JSONObject(ugcStatusString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		int subtype = getIntent().getExtras().getInt("subtype");
		int categoryId = getIntent().getExtras().getInt("categoryId");
		String[] data = getIntent().getExtras().getStringArray("detInfos");
		this.iconId = getIntent().getExtras().getInt("iconId");
		int x = getIntent().getExtras().getInt("x");
		int y = getIntent().getExtras().getInt("y");
		geo = new Point(x, y);
		name = getIntent().getExtras().getString("name");
		String[] columns = new String[] { "_id",
				"NAME", "X", "Y", "EXTENDED_INFOS" };
		scale = getIntent().getExtras().getString("scale");
		String modifiedName = name;

		// Double the single quotes so the name can be used inside the SQL literal
		StringTokenizer st = new StringTokenizer(name, "'");
		// Doubling works by splitting on quotes, so "Joe's" becomes "Joe''s". A name that is empty
		// or made only of quotes has no token and is looked up as an empty name.
		modifiedName = st.hasMoreTokens() ? st.nextToken() : "";
		while (st.hasMoreTokens()) {
			modifiedName = modifiedName + "''" + st.nextToken();
		}

		Uri myUri = GeoItems.GeoItem.CONTENT_URI;
		// Only the existence of a match matters, so the cursor is checked for a first row and
		// closed straight away.
		Cursor cur = getContentResolver()
				.query(myUri,
						columns,
						"NAME='" + modifiedName + "' AND "
								+ "X=" + geo.x + " AND "
								+ "Y=" + geo.y, null, null);
		if (cur.moveToFirst()) {
			alreadyOnFav = true;
		} else {
			alreadyOnFav = false;
		}
		cur.close();
		position = getIntent().getExtras().getInt("Position");
		getListView().addHeaderView(getHeaderView());
		// Footer rows need a real icon (positive and not nil_icon) or an editable UGC item, plus
		// an allowed category. Their order fixes the list positions read in onListItemClick: the
		// header is 0 and adapter rows are 1..count, so with 5 adapter rows distance is position 6
		// and the favourites row is 7.
		if ((iconId > 0 && iconId != R.drawable.nil_icon)
				|| (ugcStatus != null && ugcStatus.optBoolean("isEditable",
						false))) {
			if (shouldShow(categoryId)) {
				String str = getResources().getString(R.string.dist_from_gps);
				GeoIcon ic = new GeoIcon(0, 0, -1, R.drawable.navto_icon, str,
						"");
				GeoIcon ic2;
				// Both variants use the same pin icon and differ only in label; when alreadyOnFav
				// is set the row is still shown but taps on it are ignored.
				if (alreadyOnFav) {
					str = getResources().getString(R.string.added_fav);
					ic2 = new GeoIcon(0, 0, -1, R.drawable.pin_new2, str, "");
				} else {
					str = getResources().getString(R.string.add_fav);
					ic2 = new GeoIcon(0, 0, -1, R.drawable.pin_new2, str, "");
				}
				getListView().addFooterView(getFooterView(ic));

				if (shouldHaveFav()) {
					getListView().addFooterView(getFooterView(ic2));
				}

				// This row is found by its "Show" tag, not by position, so it works whether or not
				// the favourites row was added before it.
				getListView().addFooterView(getFooterViewForGoogle());
			}
		}

		getListView().setHeaderDividersEnabled(true);

		ad = new QuickInfoDetailAdapter(name, iconId, data, geo, subtype);
		getListView().setAdapter(ad);
		b = getIntent().getExtras();
		// The UGC footer goes after all other rows; its buttons report to onClick, not
		// onListItemClick.
		if (shouldShowUGC()) {
			getListView().addFooterView(getFooterView());
		}
	}

	/**
	 * False for a fixed set of category ids, including 0, which getInt returns when the
	 * "categoryId" extra is missing.
	 */
	private boolean shouldShow(int categoryId) {
		return categoryId != 116 && categoryId != 71 && categoryId != 73
				&& categoryId != 72 && categoryId != 7 && categoryId != 14 &&
				categoryId != 11  && categoryId != 13&&
				categoryId != 15 && categoryId != 16 &&
				categoryId != 94 && categoryId != 6 && categoryId != 5 &&
				categoryId != 8 && categoryId != 9 && categoryId != 43 &&
				categoryId != 154 && categoryId != 96 && categoryId != 97 &&
				categoryId != 59 && categoryId != 108 && categoryId != 62 &&
				categoryId != 39 && categoryId != 205 && categoryId != 218 &&
				categoryId != 218 && categoryId != 136 &&
				categoryId != 157 && categoryId != 0;
	}
	
	/**
	 * Without metainfo the favourites row is always offered. Otherwise it is offered when UGC is
	 * switched off in the settings or the item is neither added nor deleted there. Example: UGC on
	 * and isAdded true gives false.
	 */
	private boolean shouldHaveFav() {
		boolean ugcOn;
		if(ugcStatus==null)
			return true;
		else
			ugcOn = getSharedPreferences("BRINOTOR_SETTINGS_" + getString(R.string.real_app_name), MODE_PRIVATE).getBoolean("UGC_ON", true);
		return (!ugcOn || (!ugcStatus.optBoolean("isAdded", false) &&
				!ugcStatus.optBoolean("isDeleted", false)));
	}
	
	/**
	 * True only with metainfo, isEditable set, UGC switched on and the item not already a
	 * favourite. The header icon and the UGC footer both call this, so they always agree.
	 */
	private boolean shouldShowUGC() {
		boolean res;
		if(ugcStatus==null){
			res=false;
		}else{
			boolean ugcOn = getSharedPreferences("BRINOTOR_SETTINGS_" + getString(R.string.real_app_name), MODE_PRIVATE).getBoolean("UGC_ON", true);
			boolean editable = ugcStatus.optBoolean("isEditable", false);
			res = (editable && ugcOn && !alreadyOnFav);
		}
		return res;
	}

	/**
	 * Inflates the UGC button row. onClick acts only on the tags "Delete", "Edit" and "Move", so
	 * these buttons work only when they carry those tags.
	 */
	private View getFooterView() {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.ugc_line, null);
		getIntent().getExtras().getInt("subtype");
		int categoryId = getIntent().getExtras().getInt("categoryId");
		ImageButton editButton = (ImageButton) v.findViewById(R.id.ugc_edit_btn);
		ImageButton deleteButton = (ImageButton) v.findViewById(R.id.ugc_delete_btn);
		ImageButton moveButton = (ImageButton) v.findViewById(R.id.ugc_move_btn);
		deleteButton.setOnClickListener(this);
		moveButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		if (ugcStatus != null) {
			// For a deleted item, only the delete button stays, showing the undelete image, and
			// onClick then undeletes because isDeleted is set.
			if (ugcStatus.optBoolean("isDeleted", false)) {
				editButton.setVisibility(View.GONE);
				deleteButton.setImageResource(R.drawable.ugc_undelete_button);
				moveButton.setVisibility(View.GONE);
			}
		}
		// Categories 126 and 158 never offer editing.
		if (categoryId == 126 || categoryId == 158) {
			editButton.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * Builds the "show on Google Maps" row as text, a spacer and a ">" arrow.
	 */
	private View getFooterViewForGoogle() {
		LinearLayout ret = new LinearLayout(this);
		TextView txt = new TextView(this);
		TextView space = new TextView(this);
		TextView arr = new TextView(this);
		arr.setText(">");
		arr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		arr.setPadding(0, 20, 10, 20);
		txt.setText(getString(R.string.show_on_google_maps));
		txt.setTextSize(20);
		txt.setPadding(75, 20, 0, 20);
		txt.setGravity(Gravity.CENTER_VERTICAL);
		// The weighted spacer takes the leftover width, pushing the arrow to the right edge.
		space.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.9f));

		ret.addView(txt);
		ret.addView(space);
		ret.addView(arr);
		ret.setTag("Show");
		return ret;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (v.getTag() != null && v.getTag().equals("Report")) {
			// Converts the item's stored x/y to a Location and formats it; the first two elements
			// go into the mail body as two lines.
			Vector<String> llS = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(b.getInt("x"), b.getInt("y"))));
	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	emailIntent.setType("plain/text");
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"reports@support.example"});   			
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.rep_point_prob));
	    	String applicationName = getResources().getString(R.string.real_app_name);
	    	String msg = getResources().getString(R.string.your_comment) + 
	    					":\n\n\n\n" + 
	    					getResources().getString(R.string.application_name) + ": " + 
	    					applicationName + "\n" + 
	    					getResources().getString(R.string.ver) + " " + 
	    					getString(R.string.version) + "\n" +
			    			"Zoom scale: " + scale + "\n\n\n" + 
			    			llS.elementAt(0) + "\n" +
			    			llS.elementAt(1) + "\n" +
			    			Utils.dateRepForNow() + "\n\n" +
	    					getResources().getString(R.string.sent_from);
	    	emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
	    	startActivity(emailIntent);
		} else if (v.getTag()!=null && v.getTag().equals("Show")){
			// check internet connection availability
			boolean isConnected = false;
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo [] ioInfo = conMgr.getAllNetworkInfo();
			// Counts as connected if any network reports a connection; with none, the alert below
			// is shown instead of the map.
			for (int i = 0; i < ioInfo.length; i++){
				if (ioInfo[i].isConnected()) {
					isConnected = true;
				}
			}
			
			if(isConnected){ 
				// start the google activity
				Point pos = new Point(b.getInt("x"), b.getInt("y"));
				Location latlon = NavManager.mMtoLatLong(pos);
				Intent mapsIntent = new Intent(this, NaviGoogleActivity.class);
				Bundle qiBundle = new Bundle();
				qiBundle.putInt("x", pos.x);
				qiBundle.putInt("y", pos.y);
				qiBundle.putDouble("itemLat", latlon.getLatitude());
				qiBundle.putDouble("itemLon", latlon.getLongitude());
				qiBundle.putInt("iconId", iconId);

				// The GPS extras are optional: they are added only when both the point and the
				// location are available, and an exception from the location manager just leaves
				// them out.
				Point p = null;
				Location loc = null;
				try {
					p = NLocationManager.getInstance().getLastGpsPoint();
					loc = NLocationManager.getInstance().getLastGpsLocation();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (p != null && loc != null) {
					qiBundle.putInt("gpsX", p.x);
					qiBundle.putInt("gpsY", p.y);
					qiBundle.putDouble("gpsLat", loc.getLatitude());
					qiBundle.putDouble("gpsLon", loc.getLongitude());
				}
				mapsIntent.putExtras(qiBundle);
				
				startActivity(mapsIntent);
			
			}else{
				// show need connection alert
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.alert_connection_err));
				alert.setMessage(getString(R.string.alert_connection_unavailable));
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});    			
				alert.show();
			}
			
		} else if (position == ad.getCount() + 1) {
			distance();
		} else if (position == ad.getCount() + 2 && !alreadyOnFav) {
			addToFav();
		} else if (ad.getPhonePosition() != -1
				&& position == ad.getPhonePosition() + 1) {
			// A field holding several numbers separated by "/" dials only the first; ACTION_CALL
			// places the call directly rather than opening the dialer.
			StringTokenizer st = new StringTokenizer(ad.getNumber(), "/");
			String number = "tel:" + st.nextToken();
			if (!number.equals("tel:")) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("" + number));
				startActivity(intent);
			}
		}

	}

	/**
	 * Builds a tappable footer row: the GeoIcon's icon and name, a weighted filler, then a right
	 * arrow; no other GeoIcon data is used.
	 */
	private View getFooterView(GeoIcon ic) {

		LinearLayout l = new LinearLayout(this);
		l.setBackgroundDrawable(getResources().getDrawable(R.drawable.cellflat));
		ImageView iV = new ImageView(this);
		iV.setImageDrawable(getResources().getDrawable(ic.getIconId()));
		l.setOrientation(LinearLayout.HORIZONTAL);
		TextView title = new TextView(this);
		LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpi.gravity = Gravity.CENTER;
		iV.setLayoutParams(lpi);
		title.setText(ic.getName());
		title.setTextSize(20);
		title.setPadding(10, 20, 0, 20);
		title.setHorizontallyScrolling(false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 2;
		lp.gravity = Gravity.LEFT;

		View fake = new View(this);
		fake.setLayoutParams(lp);

		l.addView(iV);
		l.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		l.addView(fake);

		ImageView im = new ImageView(this);
		im.setImageDrawable(getResources().getDrawable(R.drawable.arrow));

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.weight = 0;
		lp2.gravity = Gravity.CENTER;
		im.setLayoutParams(lp2);
		im.setPadding(0, 0, 7, 0);
		l.addView(im);
		return l;
	}

	/**
	 * With the UGC footer shown, the item icon is merged with a UGC status bitmap. The source
	 * bitmaps are recycled right after merging, so the merged bitmap must not depend on them.
	 */
	private View getHeaderView() {

		LinearLayout l = new LinearLayout(this);
		l.setBackgroundDrawable(getResources().getDrawable(R.drawable.cellflat));
		l.setOrientation(LinearLayout.HORIZONTAL);
		TextView title = new TextView(this);
		title.setText(name);
		ImageView iV = new ImageView(this);
		if (!shouldShowUGC()) {
			iV.setImageDrawable(getResources().getDrawable(iconId));
		} else {
			Bitmap bitm = BitmapFactory.decodeResource(getResources(), iconId);
			Bitmap ugcStatusB = Utils.getBitmapForUGC(ugcStatus, this);

			Bitmap toShow = Utils.getUgcModBitmap(bitm, ugcStatusB, this);
			iV.setImageBitmap(toShow);
			bitm.recycle();
			if (ugcStatusB != null) {
				ugcStatusB.recycle();
			}
		}
		LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpi.gravity = Gravity.CENTER;
		iV.setLayoutParams(lpi);
		title.setTextSize(20);
		title.setPadding(5, 20, 0, 20);
		title.setHorizontallyScrolling(false);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 2;
		lp.gravity = Gravity.CENTER_VERTICAL;
		title.setLayoutParams(lp);

		l.addView(iV);
		l.addView(title);

		iV.setPadding(0, 0, 10, 0);
		return l;
	}

	/**
	 * Only reports the request with the caller's position and closes; no favourite is stored here.
	 */
	public void addToFav() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("Position", position);
		i.putExtras(b);
		setResult(AddToFav, i);
		finish();
	}

	/**
	 * Returns result NAVTO with the position and coordinates so the caller can measure the distance.
	 * With location disabled, an alert is shown instead. Any exception is swallowed and the screen
	 * stays open.
	 */
	private void distance() {
		try {
			if (NLocationManager.getInstance().isEnabled()) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putInt("Position", position);
				b.putInt("X", geo.x);
				b.putInt("Y", geo.y);
				i.putExtras(b);
				setResult(CommonBase.NAVTO, i);
				finish();
			} else {
				// The OK button closes the dialog through the captured final reference di.
				final AlertDialog di = Utils.buildErrorForMessage(this,
						getResources().getString(R.string.alert_gps_not_enabled),
						getResources().getString(R.string.alert_gps_sett_ll_use));
				di.setButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								di.dismiss();
							}
						});
				di.show();
			}
		} catch (Exception e) {

		}

	}

	// RESULT_EDITED from a launched activity closes this one as well
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code leaves this screen open.
		if (resultCode == UgcConstants.RESULT_EDITED) {
			setResult(UgcConstants.POI_RESULT);
			finish();
		}
	}

	
	//UGC METHODS AND CLICK HANDLING 
	// *******************************
	@Override
	public void onClick(View v) {
		// The tag is cast to String, so any view routed here must carry a String tag or none.
		String vt =(String) v.getTag();
		if(vt!=null){
			if(vt.equals("Delete")){
				
				
				// Undelete needs no confirmation: it uploads the UGC data and returns POI_RESULT
				// at once.
				if (ugcStatus != null
						&& ugcStatus.optBoolean("isDeleted", false)) {
					NavManager.getInstance().ugcUndelete(
							this.url);
					UgcNetManager.uploadUgcData();
					setResult(UgcConstants.POI_RESULT);
					this.finish();
				} else {
					// Deleting asks first. OK deletes, uploads and returns RESULT_CANCELLED.
					// Cancel only closes the dialog and sets POI_RESULT, so the screen stays open
					// and that result is what a later back press returns.
					AlertDialog b = new AlertDialog.Builder(this).create();
					b.setTitle(getText(R.string.del));
					b.setMessage(getText(R.string.alert_delete_object));
					b.setButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							NavManager.getInstance().ugcDelete(
									QuickInfoDetails.this.url);
							UgcNetManager.uploadUgcData();
							QuickInfoDetails.this.setResult(UgcConstants.RESULT_CANCELLED);
							QuickInfoDetails.this.finish();
						}
					});
					b.setButton2(getText(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							QuickInfoDetails.this.setResult(UgcConstants.POI_RESULT);
						}
					});
					// If the activity's window is already gone, show throws BadTokenException and
					// the dialog is silently skipped.
					try {
						b.show();
					} catch (WindowManager.BadTokenException e) {
					}
				}
				
				
			}else if (vt.equals("Edit")){
				
				// The editor gets the url, coordinates, title and icon of this item.
				Bundle b = new Bundle();
				b.putString("url",this.url);
				b.putInt("CoordX", 	this.geo.x);
				b.putInt("CoordY", this.geo.y);
				b.putString("title", this.name);	
				b.putInt("iconId", iconId);


				Intent i = new Intent(this, UgcFinalLayout.class);
				i.putExtras(b);
				// A RESULT_EDITED from this editor also closes this screen, in
				// onActivityResult.
				startActivityForResult(i, UgcConstants.REQUEST_UGC);
				
			}else if(vt.equals("Move")){
				// No move happens here; the coordinates and url are passed back for it.
				Bundle res = new Bundle();
				res.putInt("CoordX", geo.x);
				res.putInt("CoordY", geo.y);
				res.putString("url", this.url);
				Intent i = new Intent();
				i.putExtras(res);
				// RESULT_MOVE hands the coordinates and url back so the caller performs the move.
				setResult(UgcConstants.RESULT_MOVE, i);
				finish();
			}
		}
	}

}
