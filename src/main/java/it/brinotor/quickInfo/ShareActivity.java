/*
 * The flow is driven entirely by the share button. onCreate reads the item identity from the
 * intent extras and wires the checkboxes. onClick first checks that at least one channel is chosen
 * and that the stored credentials for each chosen network exist. It then writes the KMZ and fires
 * the e-mail chooser on the UI thread. Facebook and Twitter posting happens on a worker thread,
 * which gathers one status line per network and shows them together in a single alert through
 * mHandler.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.MarkerExport;
import it.brinotor.common.Route;
import it.brinotor.common.RouteExport;
import it.brinotor.common.TrackExport;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.TrackPoint;

import org.scribe.oauth.Token;

import winterwell.jtwitter.OAuthScribeClient;
import winterwell.jtwitter.Twitter;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * Shares a route (ActivityId 0), track (1), marker (2) or photo (3) given by dbId. The item is
 * written as a KMZ by its export class (a photo is a marker carrying its image); the user picks
 * e-mail (the KMZ attached), Facebook and Twitter, and may add a comment. Facebook and Twitter use
 * the sessions stored by SettingsActivity.
 */
public class ShareActivity extends Activity implements OnClickListener {
	/**
	 * Indexed by activityId, so the order must stay route, track, marker, photo. onClick reads it
	 * with whatever ActivityId arrived, which means the extra has to be between 0 and 3.
	 */
	private static final int[] MADE_WITH = { R.string.r_made_nav_mob, R.string.t_made_nav_mob,
			R.string.m_made_nav_mob, R.string.p_made_nav_mob };

	private int dbId, activityId;
	private CheckBox email, facebook, twitter;
	private EditText comments;
	private SharedPreferences mPreferences;
	/**
	 * Created in onCreate on the UI thread, so Runnables that the worker thread posts here run on
	 * the main thread, where dialogs may be shown.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.shareactivity);
		mHandler = new Handler();
		// Bundle.getInt returns 0 for a missing key, so an intent without ActivityId is treated as
		// a route share.
		Bundle b = getIntent().getExtras();
		dbId = b.getInt("dbId");
		activityId = b.getInt("ActivityId");
		// The Facebook and Twitter tokens are read from this preferences file, keyed by the
		// settings prefix plus the app name.
		mPreferences = getSharedPreferences(SettingsActivity.BRINOTOR_SETTINGS
				+ getString(R.string.real_app_name), MODE_PRIVATE);
		email = (CheckBox) findViewById(R.id.CheckBoxEmailEnabled);
		facebook = (CheckBox) findViewById(R.id.CheckBoxFacebookEnabled);
		twitter = (CheckBox) findViewById(R.id.CheckBoxTwitterEnabled);
		comments = (EditText) findViewById(R.id.EditTextComments);
		Button share = (Button) findViewById(R.id.ButtonShare);
		share.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Captured as finals because the worker thread below reads them after onClick has
		// returned.
		final boolean fb = facebook.isChecked(), tw = twitter.isChecked();
		if (!email.isChecked() && !fb && !tw) {
			alert(getString(R.string.alert_select_share_opt));
			return;
		}
		final String fbToken = mPreferences.getString(SettingsActivity.FACEBOOK_ACCESS_TOKEN, null);
		final String twToken = mPreferences.getString(SettingsActivity.TWITTER_ACCESS_TOKEN, null);
		final String twSecret = mPreferences.getString(SettingsActivity.TWITTER_ACCESS_SECRET, null);
		// Only a chosen network without credentials blocks the share, and Twitter needs both token
		// and secret. Example: Facebook checked with no token and Twitter unchecked gives
		// alert_not_logged_fb.
		boolean fbOut = fb && fbToken == null, twOut = tw && (twToken == null || twSecret == null);
		if (fbOut || twOut) {
			alert(getString(fbOut && twOut ? R.string.alert_not_logged_tw_fb
					: fbOut ? R.string.alert_not_logged_fb : R.string.alert_not_logged_tw));
			return;
		}
		String comment = comments.getText().toString();
		String kmz;
		// The KMZ is written before anything is sent. If export throws, every channel is
		// abandoned, e-mail included.
		try {
			kmz = writeKmz(comment);
		} catch (Exception e) {
			e.printStackTrace();
			alert(getString(R.string.alert_cant_share_kmz));
			return;
		}
		// The made-with label, followed by a newline and the comment only when one was typed. An
		// empty comment leaves just the label.
		final String text = getString(MADE_WITH[activityId])
				+ (comment.length() > 0 ? "\n" + comment : "");
		if (email.isChecked()) {
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("application/vnd.google-earth.kmz");
			mail.putExtra(Intent.EXTRA_SUBJECT, getString(MADE_WITH[activityId]));
			mail.putExtra(Intent.EXTRA_TEXT, text);
			mail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(kmz)));
			startActivity(Intent.createChooser(mail, getString(R.string.send_mail)));
		}
		if (fb || tw) {
			// Posting runs off the UI thread; the outcome is shown through mHandler.
			new Thread(new Runnable() {
				public void run() {
					// Holds one line per chosen network. The Twitter line is preceded by a newline
					// only when a Facebook line comes first.
					final StringBuilder result = new StringBuilder();
					if (fb)
						result.append(getString(postFacebook(fbToken, text)
								? R.string.alert_sharing_fb : R.string.alert_fb_connection));
					if (tw) {
						boolean ok = true;
						try {
							// Any exception, whether building the client or posting the status,
							// marks the Twitter post as failed.
							OAuthScribeClient client = new OAuthScribeClient("YOUR_TWITTER_CONSUMER_KEY",
									"YOUR_TWITTER_CONSUMER_SECRET", new Token(twToken, twSecret));
							new Twitter(null, client).updateStatus(text);
						} catch (Exception e) {
							e.printStackTrace();
							ok = false;
						}
						result.append(fb ? "\n" : "").append(getString(ok
								? R.string.alert_tw_status : R.string.alert_tw_connection_error));
					}
					mHandler.post(new Runnable() {
						public void run() {
							// Skipped when the activity is closing, since a dialog cannot be
							// attached to a finishing window.
							if (!isFinishing())
								alert(result.toString());
						}
					});
				}
			}).start();
		}
	}

	/** A photo goes to the album (its small image, the text as caption); anything else to the wall. */
	private boolean postFacebook(String token, String text) {
		Facebook mFacebook = new Facebook();
		mFacebook.setAccessToken(token);
		Bundle params = new Bundle();
		try {
			// The photo branch needs the "path" extra. Any exception, in reading the small image
			// or in the request, makes the method return false.
			if (activityId == 3) {
				File small = new File(getIntent().getExtras().getString("path") + "_small.jpg");
				byte[] picture = new byte[(int) small.length()];
				FileInputStream in = new FileInputStream(small);
				in.read(picture);
				in.close();
				params.putByteArray("picture", picture);
				params.putString("caption", text);
				mFacebook.request("me/photos", params, "POST");
			} else {
				params.putString("message", text);
				mFacebook.request("me/feed", params, "POST");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Writes the item's KMZ with its export class and returns the file path. */
	private String writeKmz(String comment) throws Exception {
		String appName = getString(R.string.real_app_name);
		switch (activityId) {
		case 0: {
			// A missing or non-route row makes this throw, and onClick turns any exception here
			// into alert_cant_share_kmz.
			Route route = (Route) Utils.buildGenericItemFromId(this, dbId);
			SettingsData settings = new SettingsData(appName);
			Vector<String> info = new Vector<String>();
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			double dist = 0;
			// Two entries per leg, the distance and then the bearing, as RouteDetailsActivity
			// shows them.
			for (int i = 0; i < route.getPoints().size() - 1; i++) {
				Point p1 = route.getPoints().elementAt(i).getPoint();
				Point p2 = route.getPoints().elementAt(i + 1).getPoint();
				// The result is in nautical miles, the unit getDistanceText expects.
				float d = NavManager.getDistance(p1.x, p1.y, p2.x, p2.y);
				dist += d;
				info.add(Utils.getDistanceText(d, settings));
				info.add(nf.format(NavManager.getBearing(p1.x, p1.y, p2.x, p2.y)) + "\u00b0");
			}
			return RouteExport.routeExportKmz(route.getPoints(), info, Utils.getDistanceText(dist, settings));
		}
		case 1: {
			TrackItem track = Utils.getTrackFromDBID(dbId, this);
			TrackItem.TrackItemInfos infos = track.getInfos(appName);
			TrackPoint[] firstAndLast = track.getTrack().getFirstAndLast();
			Vector<GeoPhoto> photos = new Vector<GeoPhoto>();
			for (Integer id : track.getPhotosId()) {
				GeoIcon photo = Utils.buildGeoIconFromId(this, id);
				// Photo ids that no longer resolve to a photo row are skipped.
				if (photo instanceof GeoPhoto)
					photos.add((GeoPhoto) photo);
			}
			return TrackExport.trackExport(firstAndLast[0], firstAndLast[1], track.getTrack().retrieveTrack(),
					infos.startTime, track.getName(), infos.endTime, photos, infos.distance,
					infos.averageSpeed, infos.maxSpeed, infos.time, appName);
		}
		case 2:
			return MarkerExport.markerExportKmz(Utils.buildGeoIconFromId(this, dbId), null, comment);
		default: {
			// A photo is rebuilt from the intent extras (XCoord, YCoord, Name, Date, path, descr)
			// rather than from its stored row.
			Bundle b = getIntent().getExtras();
			String path = b.getString("path");
			GeoPhoto photo = new GeoPhoto(b.getInt("XCoord"), b.getInt("YCoord"), dbId, R.drawable.camera_black_,
					b.getString("Name"), b.getString("Date"), path, b.getString("descr"));
			return MarkerExport.markerExportKmz(photo, path, comment);
		}
		}
	}

	/**
	 * Every message on this screen, errors and results alike, goes through this one dialog titled
	 * with the share string.
	 */
	private void alert(String message) {
		Utils.buildErrorForMessage(this, getString(R.string.share), message).show();
	}
}
