/*
 * Shows one stored track's details and lets the user rename, delete or share it, reporting the
 * outcome to the caller through the activity result. onCreate loads the track named by the "dbId"
 * extra and fills the views. onClick, the back key and the hiding of a hardware keyboard all
 * commit an edited name the same way: a failed commit puts the old name back on the in-memory
 * track and shows an error. The shared `track` field is replaced by a fresh database copy before
 * saving from the save button and before deleting.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.settings.SettingsData;

import java.util.Vector;

public class TrackDetailsActivity extends Activity implements View.OnClickListener {

	/**
	 * Result code set after a name is committed; the result intent carries the track's dbId under
	 * "markerId".
	 */
	public final static int TRACKMODIFIED = 1;
	/**
	 * Result code set after the track is removed from the database, also with its dbId under
	 * "markerId".
	 */
	public final static int TRACKDELETED = 2;

	private SettingsData settings;
	/**
	 * Lets the anonymous dialog listeners call methods of this activity.
	 */
	private TrackDetailsActivity activity;

	private TrackItem track;
	private EditText trackName;
	private Vector<GeoPhoto> photos; 
	private Button save, del, share;
	private AlertDialog ad;
	private AlertDialog.Builder alert;
	private String fbString; 
	private Handler mHandler;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity = this;
		mHandler = new Handler();
		
		setContentView(R.layout.trackdetailslayout);
		

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.settings = new SettingsData(getResources().getString(
				R.string.real_app_name));

		// The caller must put the track's database id in the "dbId" int extra; if the intent has
		// no extras at all, getExtras() returns null and this line throws.
		int trackId = this.getIntent().getExtras().getInt("dbId");

		/**
		 * Populate the track reference variable...
		 * From now on will always refer to this object 
		 * in order to refer to datas on track database.
		 */
		track = (TrackItem) Utils.buildGenericItemFromId(this, trackId);

		this.trackName = (EditText) findViewById(R.id.trackNameET);
		this.trackName.setText(track.getName());

		String appName = this.getResources().getString(
				R.string.real_app_name);

		TextView start = (TextView) findViewById(R.id.trackStartValue);
		// The info strings are computed once from the track and shown as they are, with no further
		// formatting.
		TrackItem.TrackItemInfos infos = track.getInfos(appName);
		start.setText(infos.startTime);
		
		ImageView imv = (ImageView) findViewById(R.id.TrackIcon);
		// Gives the icon the initial focus, so the name field does not take it when the screen
		// opens.
		imv.setFocusableInTouchMode(true);
		imv.requestFocus();
		
		TextView end = (TextView) findViewById(R.id.trackEndValue);
		end.setText(infos.endTime);

		TextView dist = (TextView) findViewById(R.id.trackDistValue);
		dist.setText(infos.distance);

		TextView time = (TextView) findViewById(R.id.trackTimeValue);
		time.setText(infos.time);

		TextView avgS = (TextView) findViewById(R.id.trackAvgSpeesValue);
		avgS.setText(infos.averageSpeed);

		TextView maxS = (TextView) findViewById(R.id.trackMaxSpeedValue);
		maxS.setText(infos.maxSpeed);

		save = (Button) findViewById(R.id.tracksave);
		save.setOnClickListener(this);

		del = (Button) findViewById(R.id.trackdelete);
		del.setOnClickListener(this);

		share = (Button) findViewById(R.id.trackshare);
		share.setOnClickListener(this);
	}

	/**
	 * Dispatches on the id of the clicked button; each of the three buttons has its own branch.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tracksave:
			// Saving needs a non-empty name; otherwise an error dialog asks for one and nothing is
			// written.
			if (trackName.getText().toString() != null
					&& !trackName.getText().toString().equals("")) {

				/**
				 * When operate in DB, is preferred to work on a reference
				 * just got to make some substitution.
				 */
				String originalName = track.getName();
				// The field is replaced by a copy reloaded by dbId, and the new name is set on
				// that copy. The name read just before comes from the old object and is what gets
				// restored on failure.
				track = Utils.getTrackFromDBID(
						track.dbId, this);
				track.temp = false;
				Log.e("salva", "" + track.dbId);
				track.setName(trackName.getText().toString());
				// A false result is reported as a track that already exists; the in-memory name is
				// reset and the activity stays open.
				boolean done = track.commitOnDb(this);
				if (done) {
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("markerId", track.dbId);
					result.putExtras(bundle);
					this.setResult(TRACKMODIFIED, result);
					finish();
				} else {
					track.setName(originalName);
					AlertDialog error = Utils.buildErrorForMessage(this,
							getResources().getString(R.string.error),
							getResources().getString(R.string.alert_track_already_exist));
					error.show();
				}
			} else {
				AlertDialog error = Utils.buildErrorForMessage(this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.alert_insert_name));
				error.show();
			}
			break;
		case R.id.trackdelete:
			// Deletion waits for the positive button of a confirmation dialog; cancelling removes
			// nothing.
			AlertDialog.Builder alertS = new AlertDialog.Builder(this);
			alertS.setTitle(getResources().getString(R.string.track));
			alertS
			.setMessage(getResources().getString(
					R.string.alert_sure_del_track));
			alertS.setPositiveButton((getResources().getString(R.string.ok)),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					/**
					 * Reload the track from the database before removing it.
					 */
					track = Utils.getTrackFromDBID(
							track.dbId, activity);
					// The result is built before removal, using the dbId of the reloaded copy.
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("markerId", track.dbId);
					result.putExtras(bundle);
					track.removeFromDb(activity);
					
					activity.setResult(TRACKDELETED, result);
					dialog.cancel();
					activity.finish();
					
				}
			});
			alertS.setNegativeButton(
					(getResources().getString(R.string.cancel)),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alertS.show();
			break;
		// Sharing first commits an edited name, then always opens ShareActivity unless a check or
		// the commit fails.
		case R.id.trackshare: {
			String originalName = track.getName();
			if (trackName.getText().length() == 0) {
				AlertDialog error = Utils.buildErrorForMessage(this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.alert_insert_name));
				error.show();
				break;
			}
			// With the name unchanged, nothing is committed and no result is set; sharing goes
			// ahead directly.
			if (trackName.getText().toString().equals(track.getName())) {
				Log.e("IN HERE", "IN");
			} else {
				track.setName(trackName.getText().toString());
				track.temp = false;
				boolean done = track.commitOnDb(this);
				if (!done) {
					track.setName(originalName);
					AlertDialog error = Utils.buildErrorForMessage(this,
							getResources().getString(R.string.error),
							getResources().getString(R.string.alert_track_already_exist));
					error.show();
					// Leaves the switch so ShareActivity is not started after a failed rename.
					break;
				}
				Intent result = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("markerId", track.dbId);
				result.putExtras(bundle);
				this.setResult(TRACKMODIFIED, result);
			}
			Bundle extras = new Bundle();
			Intent shareIntent = new Intent(getApplicationContext(),
					ShareActivity.class);
			// The id comes from the launching intent, the same value that loaded the track in
			// onCreate.
			int trackId = this.getIntent().getExtras().getInt("dbId");
			extras.putInt("dbId", trackId);
			// ShareActivity receives the fixed value 1 under "ActivityId" alongside the track id.
			extras.putInt("ActivityId", 1);
			shareIntent.putExtras(extras);
			startActivity(shareIntent);
			break;
		}
		}
	}

	/**
	 * Handles only the back key. It saves an edited name first and calls the default handling only
	 * once the name is saved or unchanged. An empty name or a failed commit keeps the user on this
	 * screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				String originalName = track.getName();
				if (trackName.getText().length() == 0) {
					AlertDialog.Builder alertS = new AlertDialog.Builder(this);
					alertS.setTitle(getResources().getString(R.string.error));
					alertS.setMessage(getResources().getString(R.string.alert_insert_name));
					alertS.setPositiveButton((getResources()
							.getString(R.string.ok)),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
					alertS.show();
					break;
				}
				// Example: the stored name is "Walk" and the field holds "Run". The track is
				// renamed and committed; on success TRACKMODIFIED is set before going back, and on
				// failure the name reverts to "Walk".
				if (!trackName.getText().toString().equals(track.getName())) {
					originalName = track.getName();
					track.setName(trackName.getText().toString());
					track.temp = false;
					boolean done = track.commitOnDb(this);
					if (done) {
						Intent result = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("markerId", track.dbId);
						result.putExtras(bundle);
						this.setResult(TRACKMODIFIED, result);
						reallyBack(keyCode, event);
					} else {
						track.setName(originalName);
						AlertDialog.Builder alertS = new AlertDialog.Builder(this);
						alertS.setTitle(getResources().getString(R.string.error));
						alertS.setMessage(getResources().getString(R.string.alert_track_already_exist));
						alertS.setPositiveButton((getResources()
								.getString(R.string.ok)),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
						alertS.show();
					}
				} else {
					// With an unchanged name the same name is written again and the commit result
					// is not checked, then the default back handling runs. Unlike the other
					// branches, temp is left as it is.
					originalName = track.getName();
					track.setName(originalName);
					track.commitOnDb(this);
					reallyBack(keyCode, event);
				}
			}
		}
		// True is returned for every key reaching this method, so no key press here is passed to
		// the default handling except through reallyBack.
		return true;
	}

	/** Hands the key event to the default activity handling. */
	private void reallyBack(int keyCode, KeyEvent event) {
		// Calls the base Activity key handling, which this class's override otherwise bypasses.
		super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			String originalName = track.getName();
			if (trackName.getText().length() == 0) {
				AlertDialog error = Utils.buildErrorForMessage(
						this, getResources().getString(R.string.error),
						getResources().getString(R.string.alert_insert_name));
				error.show();
			} else if (!trackName.getText().toString().equals(track.getName())) {
				track.setName(trackName.getText().toString());
				track.temp = false;
				boolean done = track.commitOnDb(this);
				if (done) {
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("markerId", track.dbId);
					result.putExtras(bundle);
					this.setResult(TRACKMODIFIED, result);
				} else {
					track.setName(originalName);
					AlertDialog error = Utils.buildErrorForMessage(this,
							getResources().getString(R.string.error),
							getResources().getString(R.string.alert_track_already_exist));
					error.show();
				}
			} else {
				// The unchanged name is committed again, without checking the result.
				originalName = track.getName();
				track.setName(originalName);
				track.commitOnDb(this);
			}
		}
		super.onConfigurationChanged(config);
	}
}
