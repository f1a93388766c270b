/*
 * Lets the user create a new map marker or rename or delete an existing one; a negative "dbId"
 * extra means a new marker. onCreate fills the name, date and latitude/longitude labels, and for a
 * new marker removes the delete button and the second button row. onClick confirms and deletes,
 * validates and saves through GeoIcon.commitOnDb, or saves a rename and then opens ShareActivity.
 * Every finished save or delete returns the marker's dbId in the "markerId" extra, with a result
 * code telling the caller what happened. The back key and hiding the hardware keyboard run the
 * same rename-and-save steps for an existing marker.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.Utils;

import java.util.Vector;

public class AddMarkerActivity extends Activity implements View.OnClickListener
{
    /**
     * Negative result codes telling the caller that an existing marker was renamed or deleted;
     * each comes with the marker id in the "markerId" extra.
     */
    public static final int ICONMODIFIED = -1;
    public static final int ICONDELETED = -2;

    /**
     * Lets the anonymous dialog listeners reach the activity, since inside them "this" is the
     * listener.
     */
    private AddMarkerActivity activity;
    private Button share;
    private Button add;
    private Button delete;
    private Button mail;
    private GeoIcon ic;
    private Intent emailIntent;
    private EditText name;
    private String nomeMarker;
    private TextView date;
    private String originalName;
    private AlertDialog.Builder alertD;
    private AlertDialog.Builder alert;
    private Object uploadPhotoRequest;
    private int dbId;
    private Handler mHandler;
    private AlertDialog adD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.addmarker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = this;
        mHandler = new Handler();
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras() returns null otherwise and
        // getInt would throw here.
        dbId = b.getInt("dbId");
        
        date = (TextView) findViewById(R.id.DateValue);
        delete = (Button) findViewById(R.id.Delete);
        ImageView imv = (ImageView) findViewById(R.id.markerImageView01);
        imv.setFocusableInTouchMode(true);
        // The image takes the initial focus, so the name field is not focused when the screen
        // opens.
        imv.requestFocus();

        TextView latitude = (TextView) findViewById(R.id.LatitudeValue);
        TextView longitude = (TextView) findViewById(R.id.LongitudeValue);
        add = (Button) findViewById(R.id.AddMarker);
        name = (EditText) findViewById(R.id.EditText01);
        share = (Button) findViewById(R.id.share);
        share.setOnClickListener(this);

        add.setOnClickListener(this);
        Point pos;
        // A new marker takes its position from the XCoord/YCoord extras and today's date; an
        // existing one loads position, name and date from the database by dbId.
        if(dbId < 0)//new
        {
            date.setText(Utils.dateRepForNow());
            pos = new Point(b.getInt("XCoord"),b.getInt("YCoord"));
            // Starts the name field with a default name from Utils, and keeps it as the marker's
            // current and original name.
            String nom = Utils.getFirstNameForKind(0, this);
            name.setText(nom);
            nomeMarker= nom;
            originalName = nomeMarker;
            LinearLayout buttonL = (LinearLayout) findViewById(R.id.Button);
            TextView spacer =(TextView) findViewById(R.id.spacerMarker);
            // A new marker has nothing to delete, so the delete button, its spacer and the whole
            // second button row are removed from the layout.
            buttonL.removeView(delete);
            buttonL.removeView(spacer);
            LinearLayout buttonsLine2 = (LinearLayout) findViewById(R.id.buttonsLine2);
      LinearLayout markerMain = (LinearLayout) findViewById(R.id.markerMain);
            markerMain.removeView(buttonsLine2);
        }else
        {//already existing
            GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
            nomeMarker = ic.getName();
            originalName = nomeMarker;
            date.setText(ic.getDate());
            pos = ic.getPoint();
            name.setText(ic.getName());
            add.setText(getResources().getString(R.string.save));
            delete.setText(getResources().getString(R.string.del));
            // Gives delete the same layout parameters as add, so the two buttons are sized alike.
            delete.setLayoutParams(add.getLayoutParams());
            delete.setOnClickListener(this);
        }
        // The returned instance is discarded; only the call itself is made before the static
        // mMtoLatLong conversion below.
        NavManager.getInstance();
        // Converts the map point to latitude and longitude, then to display strings: element 0 is
        // latitude and element 1 is longitude.
        Vector<String> llS = Utils.LatLongRep(NavManager.mMtoLatLong(pos));

        latitude.setText(llS.elementAt(0));
        longitude.setText(llS.elementAt(1));
    }

    @Override
    public void onClick(View v) {

        // Deleting only happens after the user confirms in the dialog; cancel just closes it.
        if (v == delete) {
            AlertDialog.Builder alertS = new AlertDialog.Builder(this);
            alertS.setTitle(getResources().getString(R.string.marker));
            alertS.setMessage(getResources().getString(R.string.alert_sure_del_marker));
            alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Reloads the marker so its dbId can go into the result before the database
                    // row is removed.
                    GeoIcon ic = Utils.buildGeoIconFromId(activity, dbId);
                    Intent result = new Intent();
                    Bundle b = new Bundle();
                    b.putInt("markerId", ic.dbId);
                    result.putExtras(b);


                    ic.removeFromDb(activity);

                    activity.setResult(ICONDELETED, result);
                    dialog.cancel();
                    activity.finish();
                }
            });
            alertS.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    dialog.cancel();
                }
            });
            alertS.show();
        }
        // This check is separate from the delete check above; add and share are handled in one
        // if/else chain.
        if (v == add) {
            if(dbId<0)
            {//new

                // An empty name is refused with an error dialog, and nothing is saved.
                if((name.getText().toString() != null)&&(!name.getText().toString().equals("")))
                {
                    // The position is read again from the intent extras instead of from the point
                    // computed in onCreate.
                    int centerX = getIntent().getExtras().getInt("XCoord");
                    int centerY = getIntent().getExtras().getInt("YCoord");
                    Point mmPoint = new Point(centerX, centerY);
                    getResources().getDrawable(R.drawable.icon);
                    Log.e("ADDING MARKER", name.getText().toString());
                    // Builds a new GeoIcon with -1 as its id; when commitOnDb returns false the
                    // error shown says the marker already exists.
                    GeoIcon ic = new GeoIcon(mmPoint, -1, R.drawable.icon, name.getText().toString(), date.getText().toString());
                    boolean done = ic.commitOnDb(this);
                    // On success the marker's dbId goes back in the "markerId" extra.
                    if (done) {
                        setResult(QuickInfoActivity.ADDMARKERACTION, new Intent().putExtra("markerId", ic.dbId));
                        finish();
                    } else {
                        AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error),
                        getResources().getString(R.string.alert_marker_already_exist));
                        error.show();
                    }
                }else
                {
                    Utils.buildErrorForMessage(this, getResources().getString(R.string.error), 
                    getResources().getString(R.string.alert_insert_name)).show();
                }
            }else
                {//old
                // Reloads the stored marker, puts the edited name on it and commits; on success
                // the screen closes with ICONMODIFIED.
                if((name.getText().toString() != null)&&(!name.getText().toString().equals("")))
                {
                    GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
                    ic.setName(name.getText().toString());
                    boolean done = ic.commitOnDb(this);
                    if (done) {
                        Intent result = new Intent();
                        Bundle b = new Bundle();
                        b.putInt("markerId", ic.dbId);
                        result.putExtras(b);
                        setResult(ICONMODIFIED, result);
                        finish();
                    } else {
                        AlertDialog error = Utils.buildErrorForMessage(this, getResources()
                        .getString(R.string.error), getResources().getString(R.string.alert_marker_already_exist));
                        error.show();
                    }
                }else
                {
                    Utils.buildErrorForMessage(this, getResources().getString(R.string.error), 
                    getResources().getString(R.string.alert_insert_name)).show();
                }
            }
        }else if (v==share){
            // Share always loads the marker by dbId, so the edited name is saved before sharing.
            GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
            String originalName = ic.getName();
            // With an empty name an error dialog is shown, and ShareActivity is not started.
            if (name.getText().length() == 0) {

                AlertDialog.Builder alertS = new AlertDialog.Builder(this);
                alertS.setTitle(getResources().getString(R.string.error));
                alertS.setMessage(getResources().getString(R.string.alert_insert_name));
                alertS.setPositiveButton(getResources().getString(R.string.ok), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        dialog.cancel();
                    }
                });
                alertS.show();
                originalName = ic.getName();
            } else {
                // An unchanged name is written back and committed again, and the commit result is
                // not checked.
                if (name.getText().toString().equals(ic.getName())) {
                    ic.setName(originalName);
                    ic.commitOnDb(this);
                } else {
                    ic.setName(name.getText().toString());
                    boolean done = ic.commitOnDb(this);
                    // A successful rename sets ICONMODIFIED but does not finish, so the caller
                    // gets that result only once this screen closes.
                    if (done) {
                        Intent result = new Intent();
                        Bundle b = new Bundle();
                        b.putInt("markerId", ic.dbId);
                        result.putExtras(b);
                        setResult(ICONMODIFIED, result);
                    } else {

                        AlertDialog.Builder alertS = new AlertDialog.Builder(this);
                        alertS.setTitle(getResources().getString(R.string.error));
                        alertS.setMessage(getResources().getString(R.string.alert_marker_already_exist));
                        alertS.setPositiveButton(getResources().getString(R.string.ok), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                                dialog.cancel();
                            }
                        });
                        alertS.show();
                        originalName = ic.getName();
                        // A failed rename returns here, so sharing is skipped.
                        return ;
                    }
                }
                Bundle qiBundle = new Bundle();
                Intent intent=new Intent(getApplicationContext(), ShareActivity.class);
                
                
                // ShareActivity receives the dbId from the launching intent together with
                // ActivityId 2.
                int markerId= getIntent().getExtras().getInt("dbId");
                qiBundle.putInt("dbId", markerId);
                qiBundle.putInt("ActivityId",2);
                intent.putExtras(qiBundle);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are handled; for any other action the method returns true without
        // calling reallyBack.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // A new marker (dbId <= 0) goes straight to the default back handling, so nothing
                // is saved.
                if(dbId <=0)
                {//new
                    return reallyBack(keyCode, event);
                }else
                {//old
                    GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
                    String originalName = ic.getName();
                    // For an existing marker an empty name shows an error and the key is consumed,
                    // so the screen stays open.
                    if (name.getText().length() == 0) {
                        AlertDialog.Builder alertS = new AlertDialog.Builder(this);
                        alertS.setTitle(getResources().getString(R.string.error));
                        alertS.setMessage(getResources().getString(R.string.alert_insert_name));
                        alertS.setPositiveButton(getResources().getString(R.string.ok), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                                dialog.cancel();
                            }
                        });
                        alertS.show();
                    } else {
                        // An unchanged name is committed again and the default back handling runs;
                        // its return value is ignored and the method still returns true.
                        if (name.getText().toString().equals(ic.getName())) {
                            ic.setName(originalName);
                            ic.commitOnDb(this);
                            reallyBack(keyCode, event);
                        } else {
                            // A changed name is committed and the result set on success or an
                            // error shown on failure; the default back handling is not called in
                            // this branch.
                            ic.setName(name.getText().toString());
                            boolean done = ic.commitOnDb(this);
                            if (done) {
                                Intent result = new Intent();
                                Bundle b = new Bundle();
                                b.putInt("markerId", ic.dbId);
                                result.putExtras(b);
                                setResult(ICONMODIFIED, result);
                            } else {
                                AlertDialog.Builder alertS = new AlertDialog.Builder(this);
                                alertS.setTitle(getResources().getString(R.string.error));
                                alertS.setMessage(getResources().getString(R.string.alert_marker_already_exist));
                                alertS.setPositiveButton(getResources().getString(R.string.ok), 
            new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                        dialog.cancel();
                                    }
                                });
                                alertS.show();
                            }
                        }
                    }
                }

            } else
                return reallyBack(keyCode, event);
        }
        return true;
    }

    /**
     * Calls Activity's own onKeyDown, which this class overrides, so branches above can fall back
     * to the platform's default key handling.
     */
    private boolean reallyBack(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only existing markers are saved here; when the hardware keyboard is hidden the edited
        // name is validated and committed as in onKeyDown, without closing the screen.
        if (dbId > 0) {
            GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
            if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                    
                    String originalName = ic.getName();
                    if (name.getText().length() == 0) {
                            AlertDialog error = Utils.buildErrorForMessage(this,
                            getResources().getString(R.string.error), 
                            getResources().getString(R.string.alert_insert_name));
                            error.show();
                    } else {
                            if (name.getText().toString().equals(ic.getName())) {
                                    ic.setName(originalName);
                                    ic.commitOnDb(this);
                            } else {
                                    ic.setName(name.getText().toString());
                                    boolean done = ic.commitOnDb(this);
                                    if (done) {
                                            Intent result = new Intent();
                                            Bundle b = new Bundle();
                                            b.putInt("markerId", ic.dbId);
                                            result.putExtras(b);
                                            setResult(ICONMODIFIED, result);
                                    } else {
                                            AlertDialog error = Utils.buildErrorForMessage(this,
                                            getResources().getString(R.string.error), 
                                            getResources().getString(R.string.alert_marker_already_exist));
                                            error.show();
                                    }
                            }

                    }
            }
        }
    }

}
