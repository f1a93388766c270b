/*
 * Edit form for one photo marker, opened with its id, map coordinates, name, description, date and
 * path as extras. The coordinates are shown as latitude and longitude, and the user can rename,
 * re-describe, delete or share the photo. Each write first reloads the marker from the database by
 * dbId through Utils.buildGeoIconFromId, then applies the edited fields and calls commitOnDb; when
 * that returns false on a rename, an error alert appears. Outcomes reach the caller as ICONDELETED
 * or PHOTOMODIFIED, with the marker id under "markerId". Saving also runs on the back key and when
 * a hardware keyboard is hidden.
 */
package it.brinotor.photoManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.ShareActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PhotoDetailsActivity extends Activity implements
		View.OnClickListener {
	EditText text;
	EditText descr;
	TextView date;
	TextView latitude;
	TextView longitude;
	LinearLayout lon;
	
	Button save;
	Button share;
	Button del;
	Button email;
	int dbId;
	int x;
	int y;
	String name;
	String photoDate;
	
	private AlertDialog.Builder alert;
	private AlertDialog postDialog;
	GeoPhoto geoIcon;
	private static final int MENU_SAVE = 0;
	private static final int MENU_DELETE = 1;
	private static final int MENU_SHARE = 2; 
	private static final int MENU_EMAIL = 3;

	/* ids da restituire per la modifica della grafica della mappa */
	public static final int ICONDELETED = 20;
	/**
	 * PhotoActivity's result switch matches both this code and ICONDELETED, so they must stay
	 * distinct from each other and from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int PHOTOMODIFIED = 21;

	/**
	 * Set in initializeViews to the name first shown; onClick, onKeyDown and
	 * onConfigurationChanged declare locals with the same name and use those instead.
	 */
	private String originalName;
	Intent result;
	Bundle bundle;

	private Handler mHandler;
	Intent emailIntent=null;
	String path;
	String description;
	/**
	 * Lets the anonymous dialog listeners reach the activity, because inside them this refers to
	 * the listener.
	 */
	private PhotoDetailsActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It is created on the UI thread, so FBSender can post UI work back to that thread through
		// it.
		this.mHandler = new Handler();
		Bundle bundle = getIntent().getExtras();
		activity = this;
		dbId = bundle.getInt("dbId");
		x = bundle.getInt("XCoord");
		y = bundle.getInt("YCoord");
		name = bundle.getString("Name");
		description = bundle.getString("descr");
		photoDate= bundle.getString("Date");
		path= bundle.getString("path");
		setContentView(R.layout.photodetailsactivity);
		ImageView imv = (ImageView) this.findViewById(R.id.phImageView01);
		// The image view, and then the date view in createViews, take focus, so neither edit field
		// is focused when the screen opens.
		imv.setFocusableInTouchMode(true);
		imv.requestFocus();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// createViews must run first, because initializeViews writes into the views it looks up.
		createViews();
		initializeViews();
	}

	private void initializeViews() {
		// The map point is turned into a Location by NavManager and formatted by Utils.LatLongRep;
		// element 0 fills the latitude view and element 1 the longitude view.
		Point pos = new Point(x, y);
		NavManager.getInstance();
		Location latlon = NavManager.mMtoLatLong(pos);
		Vector<String> llS = Utils.LatLongRep(latlon);
		text.setText(this.name);
		date.setText(this.photoDate);
		originalName = name;
		latitude.setText( llS.elementAt(0) );
		longitude.setText( llS.elementAt(1) );
		descr.setText(description);
	}

	private void createViews() {
		text = (EditText) findViewById(R.id.phEditText01);
		date = (TextView) findViewById(R.id.phDateValue);
		date.setFocusableInTouchMode(true);
		date.requestFocus();
		latitude = (TextView) findViewById(R.id.phLatitudeValue);
		longitude = (TextView) findViewById(R.id.phLongitudeValue);
		descr = (EditText) findViewById(R.id.phDescr);
		save = (Button)findViewById(R.id.save);
		
		save.setOnClickListener(this);
		del = (Button)findViewById(R.id.delete);
		del.setOnClickListener(this);
		share=(Button)findViewById(R.id.share);
		share.setOnClickListener(this);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	/**
	 * Menu path with the same save and delete effects as the buttons, but delete has no
	 * confirmation here; the method returns true only when an item was handled, so an empty name
	 * returns false after the error.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		AlertDialog error;

		switch (item.getItemId()) {
		case MENU_DELETE:
				geoIcon = (GeoPhoto) Utils.buildGeoIconFromId(this, this.dbId);
				result = new Intent();
				bundle = new Bundle();
				// The id goes into the result before removeFromDb deletes the stored marker.
				bundle.putInt("markerId", geoIcon.dbId);
				result.putExtras(bundle);
				/* faccio la chiamata al metodo delete del db per eliminare i dati */
				geoIcon.removeFromDb(this);
				
				
				setResult(ICONDELETED, result);
				finish();
				handled=true;
			break;
		case MENU_SAVE:
			if (text.getText().toString() != null
						&& !text.getText().toString().equals("")){
					geoIcon = (GeoPhoto) Utils.buildGeoIconFromId(this, dbId);
					Log.e("salva",""+geoIcon.dbId);
					if (!text.getText().toString().equals(""))
						geoIcon.setName(text.getText().toString());					
					// Unlike the save button, a blank description here keeps the stored one: with
					// name "A" and an empty description field, only the name changes.
					if (!descr.getText().toString().equals(""))
						geoIcon.setDescr(descr.getText().toString());						
					
					geoIcon.commitOnDb(this);
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("markerId", geoIcon.dbId);
					result.putExtras(bundle);
					setResult(PHOTOMODIFIED, result);
					finish();
					handled = true;
				}
				
				else {
					error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
					error.show();
				}
				break;
		
			// This only marks the item as handled; no sharing starts from it.
			case MENU_SHARE:
				handled = true;
				break;
			case MENU_EMAIL:
				geoIcon = (GeoPhoto) Utils.buildGeoIconFromId(this, dbId);
				
				emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Photo");
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+path+".jpg"));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);

				this.startActivity(emailIntent);
				handled=true;
		}
			
		
		return handled;

	}

	/**
	 * Save and share apply the same three-way check as onKeyDown and onConfigurationChanged. An
	 * empty name shows an error. An unchanged name writes only the description. A new name is kept
	 * only if commitOnDb accepts it.
	 */
	public void onClick(View v) {
		String originalName;
		AlertDialog error;
		boolean done; 
		switch (v.getId()) {
		
			case R.id.save:
				geoIcon = (GeoPhoto) Utils.buildGeoIconFromId(this, dbId);
				// This is the name as stored in the database, not the one passed in the extras.
				originalName=geoIcon.getName();
				

				
				// controllo della validita' del nome
				if (text.getText().length() == 0) {
					error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
					error.show();
				}

				// se il nome non e' cambiato serve solo aggiornare anche gli
				// altri campi
				else if (text.getText().toString().equals(geoIcon.getName())) {
					
					// The name is unchanged, so setName stores the same value again and only the
					// description really changes; on this path the screen finishes whatever
					// commitOnDb returns.
					geoIcon.setName(originalName);							
					geoIcon.setDescr(descr.getText().toString());
					geoIcon.commitOnDb(this);
					
					Intent result=new Intent();
					Bundle bundle= new Bundle();
					bundle.putInt("markerId", geoIcon.dbId);
					result.putExtras(bundle);
					setResult(PhotoDetailsActivity.PHOTOMODIFIED,result);
					finish();
					
				}
				// se oltre agli altri campi e' cambiato anche il nome verifico
				// che sia lecito e nel caso accetto i cambiamenti
				else {
					geoIcon.setName(text.getText().toString());
					geoIcon.setDescr(descr.getText().toString());
					
					// For a new name, a false result keeps the screen open with the error, so the
					// user can enter another name.
					done = geoIcon.commitOnDb(this);
					// done valutera' true se andra' tutto ok in caso contrario valutera' false
					if (done) {
						Intent result=new Intent();
						Bundle bundle= new Bundle();
						bundle.putInt("markerId", geoIcon.dbId);
						result.putExtras(bundle);
						setResult(PhotoDetailsActivity.PHOTOMODIFIED,result);
						finish();
					}
					//altrimenti lancio un alert per informare l'utente			
					else {
						error = Utils.buildErrorForMessage(this, 
								getResources().getString(R.string.error), 
								getResources().getString(R.string.alert_photo_already_exists));
						error.show();
					}			
				}
		
			break;

		case R.id.delete: {
			// Deletion waits for confirmation; if the user cancels, nothing is removed and the
			// screen stays open.
			AlertDialog.Builder alertS=new AlertDialog.Builder(this);
			alertS.setTitle(getResources().getString(R.string.photo));
			alertS.setMessage(getResources().getString(R.string.alert_sure_del_photo));
		
			alertS.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
				
				geoIcon = (GeoPhoto) Utils.buildGeoIconFromId(activity, dbId);
				
				result = new Intent();
				bundle = new Bundle();
				int gid = geoIcon.dbId;
				
				// The id is read before removeFromDb, so the result names the deleted marker.
				bundle.putInt("markerId", geoIcon.dbId);
				result.putExtras(bundle);
				/* faccio la chiamata al metodo delete del db per eliminare i dati */
				geoIcon.removeFromDb(activity);
				
				
				setResult(ICONDELETED, result);
				dialog.cancel();
				finish();
				}
			});
			alertS.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		         dialog.cancel();
		      }
			});			
			alertS.show();
			 
			break;
		}
			
		case R.id.share:
				// Share first saves the edits with the save rules and only then starts
				// ShareActivity; each break inside the checks below stops the share.
				geoIcon=(GeoPhoto)Utils.buildGeoIconFromId(this, this.dbId);
				originalName = geoIcon.getName();
				if (text.getText().length()==0){
					AlertDialog.Builder alertS=new AlertDialog.Builder(this);
					alertS.setTitle(getResources().getString(R.string.error));
			
					alertS.setMessage(getResources().getString(R.string.alert_insert_name));
			
					alertS.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
				
							dialog.cancel();
						}
					});
					alertS.show();
					geoIcon.getName();
					break;
				}
				else if (text.getText().toString().equals(geoIcon.getName())){
					
					// With an unchanged name, the description is written and sharing goes ahead
					// whatever commitOnDb returns, and no result is set.
					geoIcon.setName(originalName);
					geoIcon.setDescr(descr.getText().toString());
					geoIcon.commitOnDb(this);
				
				}
				else {
					geoIcon.setName(text.getText().toString());
					geoIcon.setDescr(descr.getText().toString());
					done = geoIcon.commitOnDb(this);
					// On success the result is set now, but the screen stays open under
					// ShareActivity and delivers it when it later finishes.
					if (done){
							Intent result=new Intent();
							Bundle bundle= new Bundle();
							bundle.putInt("markerId", geoIcon.dbId);
							result.putExtras(bundle);
							setResult(PhotoDetailsActivity.PHOTOMODIFIED,result);
					}
				else {
			
						AlertDialog.Builder alertS=new AlertDialog.Builder(this);
						alertS.setTitle(getResources().getString(R.string.error));
			
						alertS.setMessage(getResources().getString(R.string.alert_photo_already_exists));
			
						alertS.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
				
								dialog.cancel();
					
							}
						});
						alertS.show();
						geoIcon.getName();
						// Leaves the switch, so a rejected name is never shared.
						break;
				}
		}
				
				// The name and the description sent are those of the edit fields.
				Bundle qiBundle= new Bundle();
				
				Intent intent=new Intent(getApplicationContext(),ShareActivity.class);
				qiBundle.putInt("dbId", this.dbId);
				qiBundle.putInt("XCoord", this.x);
				qiBundle.putInt("YCoord", this.y);
				qiBundle.putString("Name", text.getText().toString());
				qiBundle.putString("descr", descr.getText().toString());
				qiBundle.putString("Date", photoDate);
				qiBundle.putString("path", path);
				qiBundle.putInt("ActivityId", 3); 
				intent.putExtras(qiBundle);
				
				// It is started with startActivity rather than for a result, so ShareActivity
				// returns nothing to this screen.
				startActivity(intent);
				break;
		}
	}

	/**
	 * Starts emailIntent as built in the MENU_EMAIL branch, so that branch must have run first.
	 */
	private void startMail() {
		this.startActivity(emailIntent);
		
	}
	
	
	/**
	 * A back press runs the same save rules. The method returns true on every path, so each key
	 * that reaches it is consumed unless reallyBack passes the back press on to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done; 
		if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_BACK)){
			
			geoIcon = (GeoPhoto) Utils.buildGeoIconFromId(this, dbId);
			String originalName = geoIcon.getName();

			// controllo della validita' del nome
			if (text.getText().length() == 0) {
				AlertDialog.Builder alertS=new AlertDialog.Builder(this);
				alertS.setTitle(getResources().getString(R.string.error));
			
				alertS.setMessage(getResources().getString(R.string.alert_insert_name));
			
				alertS.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
						
					}
				});
				alertS.show();				
			}

			// se il nome non e' cambiato serve solo aggiornare anche gli
			// altri campi
			else if (text.getText().toString().equals(geoIcon.getName())) {
				
				
				geoIcon.setName(originalName);
				geoIcon.setDescr(descr.getText().toString());
					
				geoIcon.commitOnDb(this);
				// Only this path passes the press on to the default back handling, which closes
				// the screen; an empty name or a new name leaves it open.
				reallyBack(keyCode, event);
			}
			// se oltre agli altri campi e' cambiato anche il nome verifico
			// che sia lecito e nel caso accetto i cambiamenti
			else {
				geoIcon.setName(text.getText().toString());
				geoIcon.setDescr(descr.getText().toString());
				
				done = geoIcon.commitOnDb(this);
				// done valutera' true se andra' tutto ok in caso contrario
				// valutera' false
				if (done){
					
					Intent result=new Intent();
					Bundle bundle= new Bundle();
					bundle.putInt("markerId", geoIcon.dbId);
					result.putExtras(bundle);
					// The result is stored now and delivered whenever the screen later finishes.
					setResult(PhotoDetailsActivity.PHOTOMODIFIED,result);
					
				}
				//altrimenti lancio un alert per informare l'utente			
				else {
					AlertDialog.Builder alertS=new AlertDialog.Builder(this);
					alertS.setTitle(getResources().getString(R.string.error));
			
					alertS.setMessage(getResources().getString(R.string.alert_photo_already_exists));
			
					alertS.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						}
					});
					alertS.show();
					
				}			
			}	
			
				
		}
		
		return true;
	}

	/**
	 * Calls Activity.onKeyDown directly, skipping this class's override, which consumes keys.
	 */
	private void reallyBack(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		boolean done; 
		// Runs the save logic when a hardware keyboard is hidden; the base call at the end runs in
		// every case.
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
			geoIcon = (GeoPhoto) Utils.buildGeoIconFromId(this, dbId);
			String originalName = geoIcon.getName();
			
			if (text.getText().length() == 0) {
			
				AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
				error.show();
						
			}

			// se il nome non e' cambiato serve solo aggiornare anche gli
			// altri campi
			else if (text.getText().toString().equals(geoIcon.getName())) {
				geoIcon.setName(originalName);			
				geoIcon.setDescr(descr.getText().toString());
				geoIcon.commitOnDb(this);
				
			}
			// se oltre agli altri campi e' cambiato anche il nome verifico
			// che sia lecito e nel caso accetto i cambiamenti
			else {
				geoIcon.setName(text.getText().toString());
				geoIcon.setDescr(descr.getText().toString());

				done = geoIcon.commitOnDb(this);
				// done valutera' true se andra' tutto ok in caso contrario
				// valutera' false
				if (done) {
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("markerId", geoIcon.dbId);
					result.putExtras(bundle);
					setResult(PhotoDetailsActivity.PHOTOMODIFIED,result);
				}
				// altrimenti lancio un alert per informare l'utente
				else {
					AlertDialog error = Utils.buildErrorForMessage(this,
							getResources().getString(R.string.error),
							getResources().getString(R.string.alert_route_already_exist));
					error.show();
				}
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	

	/**
	 * Background worker: it decodes the thumbnail off the UI thread, then posts the cancel of
	 * postDialog through mHandler, because dialogs must be changed on the UI thread.
	 */
	private class FBSender extends Thread {
		
		@Override
		public void run() {
			Log.e("THREAD START","START");
			
			Map<String,String> args = new HashMap<String,String>();		
			args.put("caption", getResources().getString(R.string.alert_posted));
			
			BitmapFactory.decodeFile(path+"_small.jpg");
			Log.e("THREAD END","END");
			mHandler.post(new Runnable(){
				public void run(){
					postDialog.cancel();
				}
			});
		}				
	}

}
