/*
 * Shared logic for the app's main map screen: the hosting Activity, which must implement
 * MainActivityInterface, passes its lifecycle, menu, key and activity-result callbacks to this
 * object. onCreate prepares the storage folders and icon files, loads settings and the saved map
 * state, builds the map view by reflection from the class that the activity supplies, and connects
 * the controls, the location manager, the UGC services and the banner. The active route (activeR)
 * and the active track (activeT and its track) are shared state. Menu dialogs and results from
 * other screens change them, and onPause and onDestroy store them through SavedData and database
 * commits. onCreate must run before any other callback, because those callbacks use main, extents
 * and mBanner without checking them.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;
import com.talbenor.utils.DownloaderMainActivity;

import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.SearchActivity;
import it.brinotor.geoViews.PinView;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.ugc.UgcConstants;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SynchronizedTrack;
import it.brinotor.track.Track;
import it.brinotor.track.TrackService;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as the click listener for the route and track choice dialogs (DialogInterface) and for the
 * camera button (View).
 */
public class CommonBase implements  DialogInterface.OnClickListener,View.OnClickListener
{
    /**
     * Menu item ids. onPrepareOptionsMenu looks items up by index (0 GPS, 2 track, 3 distance, 4
     * route), and those indexes match the order values passed in onCreateOptionsMenu, so the ids
     * and the orders must be changed together.
     */
    private static final int MENU_SEARCH = 20;
    private static final int MENU_GPS =	10;
    private static final int MENU_DISTANCE = 30;
    private static final int MENU_TRACK	= 40;
    private static final int MENU_ROUTE	= 50;
    private static final int MENU_SETTINGS = 60;

    /**
     * Request and result codes shared with the screens this one starts. onActivityResult tests
     * some of them against requestCode, some against resultCode, and some against both.
     */
    public static final int QUICKINFO = 1;
    public static final int SEARCH = 2;
    public static final int MOVETO = 3;
    public static final int NAVTO = 4;
    public static final int SETROUTE = 5;
    public static final int MOVETOLATLON = 6;
    public static final int SETTRACK = 7;
    public static final int PICTURE_RESULT = 8;
    public static final int SETTINGS_RESULT = 9;
    public static final int WINDOVERLAY = 10;
    public static final String navLogoFB = "http://wa01.example:8080/icons/AppLogoAnd.png";

    /**
     * The longer side of a photo's small copy is scaled down to these many pixels when the photo
     * is larger.
     */
    public static final int MAXWIDTH = 840;
    public static final int MAXHEIGHT = 840;
    /**
     * Default map extents, used by onCreate when SavedData holds no state. top (north) is greater
     * than bottom (south), and right (east) is greater than left (west), as the center arithmetic
     * in onSearchRequested expects.
     */
    public static int left = -14096000;
    public static int right = -5904000;
    public static int top = 10096000;
    public static int bottom = 1904000;
	/**
	 * Passed unchanged to the map view through main.setKey in onCreate.
	 */
	private static final String key = "<MAP_ENGINE_KEY>";
	/**
	 * An empty value means the charts path has not been set; onCreate then calls
	 * DownloaderMainActivity.fillChartsPath with the charts folder.
	 */
	public static String chartsDir="";
	/**
	 * A GPS point within 10 units of (0,0) on both axes counts as no fix. For example (3,-7)
	 * counts as no fix, and (12,0) does not.
	 */
	private static final int rangeZero = 10; 

    public static final CharSequence NEWTRACK = "New Track";
    public static final CharSequence SAVETRACK = "Save Current Track";
    public static final CharSequence CONTINUETRACK = "Continue Current Track";
    public static final CharSequence DELETETRACK = "Delete Current Track";
	
	/**
	 * Set to 0 only when no saved map state exists, and written under "trackID" by
	 * onSaveInstanceState.
	 */
	private int trackID;

	private Intent trackService;
	/**
	 * Last GPS position restored from the instance state. When mHasSavedPosition is true, the
	 * photo result uses it in place of the current GPS point.
	 */
	private int mSavedLastX;
	private int mSavedLastY;
	private boolean mHasSavedPosition;
    /**
     * One listener instance shared by every UGC refresh the timer starts.
     */
    private UgcNetManagerListener mUgcListener;

	public SettingsData settingsData;

	/**
	 * Map view built by reflection in onCreate; almost every other method uses it without a null
	 * check.
	 */
	private NMainView main;
	private MapInfos extents;
	/**
	 * The track data of activeT. It is null when no track is active, and manageTrack uses that to
	 * offer only "new track".
	 */
	private SynchronizedTrack track;
	private TrackItem activeT;
	private Route activeR;
	private LinearLayout routeLay;
	private TextView routeDistance;
	private MenuItem gps;
		
	private String photoPath;
	
	private GeoPhoto photo;	

    /**
     * Replaced each time UGC is turned on, and cancelled by activateUgc(false), which onPause
     * calls.
     */
    private Timer mUgcRefreshTimer;

    private Point src = new Point();

	protected SharedPreferences mPreferences;

	/**
	 * startup is true from onCreate until the delayed banner request runs. alreadServingStartup
	 * makes sure only one delayed request is posted, even if onResume runs several times before it
	 * fires.
	 */
	private boolean startup = false;
	private boolean alreadServingStartup = false;
	
	/**
	 * Output file given to the camera app in camera(). The photo result falls back to it when the
	 * result intent carries no data Uri.
	 */
	private static Uri picture;
	private AlertDialog alertDialog ;
	
	TextView txtHello;
	private GetBanner mBanner;
	protected Activity mActivity;
    private Handler mHandler;

	/**
	 * Rejects any activity that does not implement MainActivityInterface, because later code casts
	 * mActivity to it. The Handler is bound to the calling thread's looper, and UGC tile callbacks
	 * are posted through it.
	 */
	public CommonBase(Activity activity) {
	    if(!(activity instanceof MainActivityInterface)) {
	        throw new IllegalArgumentException("Doesn't implement MainActivityInterface");
	    }
	    mActivity = activity;
        mHandler = new Handler();
        mUgcListener = new UgcNetManagerListener();
    }

	public MapInfos getMapInfos(){
		return extents;
	}
	
	public NMainView getMainView(){
		return main;
	}
	
	/**
	 * Makes sure each of the seven storage folders exists as a directory, and returns false as
	 * soon as one could not be made. A plain file in a folder's place is deleted first. Only the
	 * first two calls use mkdirs, which creates missing parent folders; the later ones use mkdir,
	 * which does not.
	 */
	public boolean checkSubDir(){	
    	File root = new File(ApplicationCommonPaths.rootPath);
    	if (root.exists() == false || root.isDirectory() == false) {
    		if(root.isDirectory() == false)
    			root.delete();
    		root.mkdirs();		
    		root.mkdir();
            
    		// The check returns false only when the path neither exists nor is a directory after
    		// the create attempts.
    		if(root.exists()== false&& root.isDirectory()==false){
    			return false;
    		}
         }
    	
    	File basemap = new File(ApplicationCommonPaths.basemap);
    	if (basemap.exists() == false || basemap.isDirectory() == false) {
    		if(basemap.isDirectory() == false)
    			basemap.delete();
    		basemap.mkdirs();		
    		basemap.mkdir();
          
    		if(basemap.exists()== false && basemap.isDirectory()==false){
    			return false;
    		}
         }
    	
	     File ppath = new File(ApplicationCommonPaths.photosPath);
	     if (ppath.exists() == false || ppath.isDirectory() == false) {
	    	 if(ppath.isDirectory() == false)
	    		 ppath.delete();
	         ppath.mkdir();
	         if(ppath.exists()== false && ppath.isDirectory()==false){
	      			return false;
	      	}
	     }
	     
	
	     File data = new File(ApplicationCommonPaths.dataPath);
	     if (data.exists() == false || data.isDirectory() == false) {
	    	 if(data.isDirectory() == false)
	    		 data.delete();
	         data.mkdir();
	         if(data.exists()== false && data.isDirectory()==false){
	      			return false;
	      	}
	     }
	     File kmz = new File(ApplicationCommonPaths.kmzPath);
	     if (kmz.exists() == false || kmz.isDirectory() == false) {
	    	 if(kmz.isDirectory() == false)
	    		 kmz.delete();
	         kmz.mkdir();
	         if(kmz.exists()== false && kmz.isDirectory()==false){
	      			return false;
	      	}
	     }	     
	     File images = new File(ApplicationCommonPaths.iconPath);
	     if (images.exists() == false || images.isDirectory() == false) {
	    	 if(images.isDirectory() == false)
	    		 images.delete();
	    	 images.mkdir();
	         if(images.exists()== false && images.isDirectory()==false){
	      			return false;
	      	}
	     }
	     
	     File tmpPhoto = new File(ApplicationCommonPaths.tmpPhotos);
	     if (tmpPhoto.exists() == false || tmpPhoto.isDirectory() == false) {
	    	 if(tmpPhoto.isDirectory() == false)
	    		 tmpPhoto.delete();
	    	 tmpPhoto.mkdir();
	         if(tmpPhoto.exists()== false && tmpPhoto.isDirectory()==false){
	      			return false;
	      	}
	     }
	     
	     return true;
	}
	
	/**
	 * Builds the whole screen in a fixed order. It sets up preferences and the saved GPS position,
	 * copies folder and resource files, loads settings, builds the map view, restores extents,
	 * route and track from SavedData, wires the views, and then starts location, UGC and the
	 * banner. The view wiring must come after the reflective construction of main, and
	 * NLocationManager.init must come before any getInstance call.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
	    // Default result for the caller, unless it is replaced later.
	    mActivity.setResult(QUICKINFO);
	    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    // The preference file name includes the app name, so each app build keeps its own file.
	    mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_" + mActivity.getString(R.string.real_app_name), 0);
		startup = true;
		
		// Only onSaveInstanceState writes "last_pos_x". Its presence means a GPS position was
		// saved before the activity was recreated.
		if( savedInstanceState != null && savedInstanceState.containsKey("last_pos_x") ){
			
			mHasSavedPosition = true;
			mSavedLastX = savedInstanceState.getInt("last_pos_x");
			mSavedLastY = savedInstanceState.getInt("last_pos_y");
		}else{
			mHasSavedPosition = false;
		}
		
		int drawableID;
		File ppath                        = new File(ApplicationCommonPaths.photosPath);
		File basemapF			          = new File(ApplicationCommonPaths.basemap);
   	    File wpIcon                       = new File(ApplicationCommonPaths.iconPath, "kmz_wp_icon.png");
   	    File startIcon                    = new File(ApplicationCommonPaths.iconPath, "kmz_start_icon.png");
   	    File logoIcon                     = new File(ApplicationCommonPaths.iconPath, "kmz_brinotor_logo.png");
   	    File endIcon                      = new File(ApplicationCommonPaths.iconPath, "kmz_end_icon.png");
   	    File photoWpIcon                  = new File(ApplicationCommonPaths.iconPath, "kmz_photowp_icon.png");
   	    
   	    File appPath					  = new File(ApplicationCommonPaths.rootPath +"/"  + mActivity.getString(R.string.real_app_name));
 			   	    
	    // The icons are copied from raw resources on every create and overwrite any existing
	    // files. Each resource is read in a single read into a buffer sized by available().
	    if(checkSubDir()){
	    	try {	
	        	InputStream fIn;
	        	int         size;
	        	byte[]      buffer;
	        	
	        	drawableID                = R.raw.kmz_brinotor_logo;
	            fIn 				      = mActivity.getBaseContext().getResources().openRawResource(drawableID);
	    		size                      = fIn.available();
	    	    buffer                    = new byte[size];
	            fIn.read(buffer);
	            fIn.close();
	    		FileOutputStream save     = new FileOutputStream(logoIcon);
	    		save.write(buffer);
	    	 	save.flush();
	    	    save.close();
	    	    
	    	    drawableID                = R.raw.kmz_end_icon;
	            fIn 				      = mActivity.getBaseContext().getResources().openRawResource(drawableID);
	    		size                      = fIn.available();
	    	    buffer                    = new byte[size];
	            fIn.read(buffer);
	            fIn.close();
	    		FileOutputStream save3    = new FileOutputStream(endIcon);
	    		save3.write(buffer);
	    	 	save3.flush();
	    	    save3.close();
	    	    
	    	    drawableID                = R.raw.kmz_photowp_icon;
	            fIn 				      = mActivity.getBaseContext().getResources().openRawResource(drawableID);
	    		size                      = fIn.available();
	    	    buffer                    = new byte[size];
	            fIn.read(buffer);
	            fIn.close();
	    		FileOutputStream save4     = new FileOutputStream(photoWpIcon);
	    		save4.write(buffer);
	    	 	save4.flush();
	    	    save4.close();
	    	    
	        	drawableID                = R.raw.kmz_start_icon;
	            fIn 				      = mActivity.getBaseContext().getResources().openRawResource(drawableID);
	    		size                      = fIn.available();
	    	    buffer                    = new byte[size];
	            fIn.read(buffer);
	            fIn.close();
	    		FileOutputStream save2     = new FileOutputStream(startIcon);
	    		save2.write(buffer);
	    	 	save2.flush();
	    	    save2.close();
	    	    
	    		
	        	
	        	drawableID                = R.raw.kmz_wp_icon;
	            fIn 				      = mActivity.getBaseContext().getResources().openRawResource(drawableID);
	    		size                      = fIn.available();
	    	    buffer                    = new byte[size];
	            fIn.read(buffer);
	            fIn.close();
	    		FileOutputStream save1     = new FileOutputStream(wpIcon);
	    		save1.write(buffer);
	    	 	save1.flush();
	    	    save1.close();
	    	    

	    	   } catch (Exception e) {
	    		   wpIcon.delete();
                   ppath.delete();	
                   e.printStackTrace();
	    	}
	    }
	    else
	    {
	    	// Storage folders could not be made. show() does not block, so onCreate goes on, and
	    	// OK finishes the activity.
	    	alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setTitle(mActivity.getString(R.string.alert_sd_not_found));
			alertDialog.setMessage(mActivity.getString(R.string.alert_mount_sd));			
	 		alertDialog.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
	                 dialog.cancel();
	                 mActivity.finish();
	         }
	 	});

	 	alertDialog.show();
	    }
	    // check for charts path
	    if(chartsDir.equals(""))
	    {
	    	Log.e("CommonBase", "chartsDir not setted");
	    	DownloaderMainActivity.fillChartsPath(new File(ApplicationCommonPaths.chartPath));
	    } 
	    Log.d("Common base", " " + chartsDir);
	     if(!appPath.exists()){
	    	 appPath.mkdir();
	     }
		  if (!basemapF.exists())
			  basemapF.mkdir();

		// The base map file plani.nv2 is copied into the basemap folder from resources on every
		// create. A failure is only logged.
		try {	        	
			File m = new File(ApplicationCommonPaths.basemap, "plani.nv2");
        	int size;
        	InputStream fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.plani);
		    size = fIn.available();
		    byte[] buffer = new byte[size];
	        fIn.read(buffer);
	        fIn.close();
			FileOutputStream save = new FileOutputStream(m);
			save.write(buffer);
		 	save.flush();
		    save.close();
		}
		catch (Exception e) {
			  e.printStackTrace(); 
		}
		
		// Loads the stored settings for this app name, or creates and saves defaults the first
		// time.
		if(SettingsData.settingsCreated(mActivity.getString(R.string.real_app_name)))
			settingsData = new SettingsData(mActivity.getString(R.string.real_app_name));
		else
		{
			settingsData = new SettingsData(1,0,1,1,1,1,0,0,mActivity.getString(R.string.real_app_name), "", "", false, false,0,1);
			settingsData.doSave();
		}
		
		// The wind forecast flag always comes from the launching intent's WIND_OVERLAY extra, or
		// is false when there are no extras. It is saved at once.
		Bundle b = mActivity.getIntent().getExtras();
		if(b != null) {
		    settingsData.windForecast = b.getBoolean("WIND_OVERLAY");
		} else {
		    settingsData.windForecast = false;
		}
		settingsData.doSave();
		
		// One intent used for every start and stop of the track recording service.
		trackService = new Intent(mActivity.getApplicationContext(), TrackService.class);
				
		track = null;
		mActivity.setContentView(R.layout.mainscreen);
		
		FrameLayout mainframe = (FrameLayout) mActivity.findViewById(R.id.mainviewFrame);
		Class<NMainView> mainViewCls = ((MainActivityInterface)mActivity).getMainViewCls();
		Constructor<NMainView> mainViewCstr;
        // The map view class comes from the activity, and it must have a public (Context,
        // AttributeSet) constructor. Failures are only logged.
        try {
            
            // pick the constructor to instantiate view
            mainViewCstr = mainViewCls.getConstructor(Context.class, AttributeSet.class);
            
            // instantiate the object
            main = mainViewCstr.newInstance(mActivity, null);
            mainframe.addView(main, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		SavedData s = new SavedData(mActivity.getString(R.string.real_app_name));
		// Restores the extents and, when a positive id was saved, the route from the database with
		// editing turned off. A route lookup error leaves activeR as it was.
		if(s.stateReaded()){
			extents = new MapInfos();
			extents.west = s.west;
			extents.north = s.north;
			extents.east = s.east;
			extents.south = s.south; 
			if(s.routeID > 0)
			{
				try {
					activeR  = Utils.getRouteFromDBID(s.routeID, mActivity.getApplicationContext());
					
					activeR.editing = false;
				}
				catch(Exception e) {}				
			}
			

			// If TrackService still holds a track item, its track is reused as it is. Otherwise
			// the saved track is loaded from the database, and if it was being recorded, it is
			// handed back to TrackService and the service is restarted.
			activeT = TrackService.getTrackItem();
			if(s.trackID > 0 && activeT != null)
			{
				track = (SynchronizedTrack) activeT.getTrack();
			}
			else if(s.trackID > 0)
			{
				try {
						activeT  = Utils.getTrackFromDBID(s.trackID, mActivity.getApplicationContext());
						
						activeT.editing = s.editing;
						if(s.editing)
						{
							TrackService.setTrackItem(activeT);
							mActivity.startService(trackService);
						}
						track = (SynchronizedTrack)activeT.getTrack();
						
				} catch(Exception e) {
					
				}
			}
			else
				activeT = null;
		} else {
    		// No saved state, so the default extents are used.
    		extents = new MapInfos();
			extents.west = left;
			extents.north = top;
			extents.east = right;
			extents.south = bottom; 
    		trackID = 0;
    	}

        View distance = mActivity.findViewById(R.id.distance);
        View bearing = mActivity.findViewById(R.id.bearing);
        View scaleText = mActivity.findViewById(R.id.scaleText);
        
        View scaleLine =mActivity.findViewById(R.id.scaleLine);
        // The map view receives the key, its owner and every label and control it updates. The
        // route and the track may be null here.
        main.setKey(key);
        View speedText =  mActivity.findViewById(R.id.speedText);
        main.setOwner(mActivity);

        main.setRoute(activeR);
        main.setTrack(activeT);
        main.setDistance(distance);
        main.setBearing(bearing);
        main.setScaleLine(scaleLine);
        main.setScaleText(scaleText);        
        main.setSpeedText((TextView)speedText);
        main.setExtents(extents);
        
        Button undo = (Button)mActivity.findViewById(R.id.undobutton);
        main.setUndoButton(undo);
        routeLay = (LinearLayout)mActivity.findViewById(R.id.routeLayout);
        main.setRouteLayout(routeLay);
        routeDistance = (TextView)mActivity.findViewById(R.id.routeText);
        main.setRouteDistance(routeDistance);
                              
        ImageButton zoomUp = (ImageButton)mActivity.findViewById(R.id.zoomup);
        ImageButton zoomDown = (ImageButton)mActivity.findViewById(R.id.zoomdown);
        ImageButton camera = (ImageButton)mActivity.findViewById(R.id.camera);
        
        // The zoom buttons are handled by the map view itself; the camera button is handled by
        // onClick(View).
        zoomUp.setOnClickListener(main);
        zoomDown.setOnClickListener(main);
 
        camera.setOnClickListener(this);
      
        // Must come before any NLocationManager.getInstance() call. The later calls are wrapped in
        // try/catch for when it is missing.
        NLocationManager.init(mActivity.getApplicationContext(), main);
        
        try {
            NLocationManager.getInstance().enableGPS();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        UgcNetManager.init(mActivity.getApplicationContext());
        // The token callbacks only log the outcome.
        UgcNetManager.doTokenRequest(new UgcNetManager.OnTokenRequestListener() {
            
            @Override
            public void onTokenReceived(String token) {
                Log.e("APP TOKEN", "Token received");
            }
            
            @Override
            public void onTokenError(int errorCode) {
                Log.e("APP TOKEN", "Error: " + errorCode);
            }
        });
        mBanner = new GetBanner(main.getContext());
	}
	
	/**
	 * Starts or stops UGC from the "UGC_ON" preference (default true) and sets the navigation
	 * language. It then syncs the GPS related overlay state and requests a banner, delayed after a
	 * fresh create and at once otherwise.
	 */
	public void onResume()
	{
        boolean ugc_on = mPreferences.getBoolean("UGC_ON", true);
        activateUgc(ugc_on);
        Location gpsLocation = null;
        
        try{
            	
            	
            	Locale l = Locale.getDefault();
            	Log.e("LANGUAGE ", "" + l.getLanguage().toUpperCase());
            	// Only IT, FR, ES and DE are passed through; any other language falls back to EN.
            	// For example "pt" becomes "PT", and then "EN".
            	String lan = l.getLanguage().toUpperCase();
            	if(!lan.equals("IT") && !lan.equals("FR") && !lan.equals("ES") && !lan.equals("DE"))
            		lan = "EN";
            	NavManager.getInstance().setLanguage(lan);
            	           	                
                NavManager.getInstance().activateUGC(ugc_on);
                UgcNetManager.activateUgcNetManager(ugc_on);
            	
                main.refreshMap();
                
                // With GPS off, the GPS indicator is hidden, track recording is marked as stopped,
                // and both pins are disconnected and reset to the plain pin icon.
                if(!NLocationManager.getInstance().isEnabled()){
                     NOverlayView overview =  main.getOverlayView();
                     overview.gps.setVisibility(View.INVISIBLE);
                     
                     if(activeT!=null)
                     {
                    	 activeT.editing=false;
	                    }
                     
                     ((PinView)overview.pin1).connected = false;
                     ((PinView)overview.pin2).connected = false;
                     overview.pin1.setIconId(R.drawable.pin);
                     overview.pin2.setIconId(R.drawable.pin);
                }
                else
                	gpsLocation = NLocationManager.getInstance().getLastGpsLocationForBanner();
                
          }
            
            catch(Exception e1){e1.printStackTrace();}
            
            // On the first resume after onCreate, the banner request is delayed by 1000*60 ms and
            // uses the location read now. On later resumes it is requested at once; the location
            // is null if GPS is off or the lookup threw.
            mBanner.startThread();
            if(startup){
            	final Location gpsLocationFinal = gpsLocation;
            	if(!alreadServingStartup){
            		alreadServingStartup = true;
            		mHandler.postDelayed(new Runnable() {

						public void run() {
							startup = false;
							mBanner.getBanner(gpsLocationFinal);
						}
					}, 1000 * 60);
            	}
            } else
            	mBanner.getBanner(gpsLocation);
	}
	
	/**
	 * Synchronized because the timer thread and the lifecycle calls share mUgcRefreshTimer.
	 * Turning UGC off cancels an existing timer. Turning it on starts a new Timer that fires
	 * immediately and then every 30 000 ms.
	 */
	private synchronized void activateUgc(boolean ugc_on) {
	    
	    UgcNetManager.activateUgcNetManager(ugc_on);
        if (!ugc_on) {
            if (mUgcRefreshTimer != null)
                mUgcRefreshTimer.cancel();
        } else {
            mUgcRefreshTimer = new Timer();
            mUgcRefreshTimer.scheduleAtFixedRate(new TimerTask() {
                
                @Override
                public void run() {
                    // Runs on the timer thread every 30 s. Data is refreshed only when zoomed in
                    // to 13.0 meters per pixel or less; for example 20.0 skips the refresh.
                    if(extents.metersPerPixel<=13.0)
                    	UgcNetManager.refreshUGCData(extents, mUgcListener);
                }
            }, 0, 30000);
        }
	}
	
	/**
	 * Returns the file path stored in the media DATA column of the first row for the given content
	 * Uri. Used by the photo fallback when the primary path fails.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = mActivity.managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Always returns true so the menu is shown. The track entry is a submenu whose icon shows
	 * whether the overlay is tracking.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
 
        menu.add(0,MENU_GPS, 0, mActivity.getString(R.string.gps)).setIcon(android.R.drawable.ic_menu_mylocation);
        menu.add(0,MENU_SEARCH, 1, mActivity.getString(R.string.search)).setIcon(android.R.drawable.ic_menu_search);
        menu.add(0,MENU_DISTANCE, 3, mActivity.getString(R.string.distance)).setIcon(R.drawable.distance);

        if (main.getOverlayView().isTracking() == true){
               menu.addSubMenu(0, MENU_TRACK, 2, mActivity.getString(R.string.track)).setIcon(R.drawable.track_icon_sel);          
        } else {
        	menu.addSubMenu(0, MENU_TRACK, 2,mActivity.getString(R.string.track)).setIcon(R.drawable.track_icon);  
        }
        
        menu.add(0,MENU_ROUTE, 4, mActivity.getString(R.string.wp)).setIcon(R.drawable.route_icon);

        menu.add(0,MENU_SETTINGS, 5, mActivity.getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);

        return true;
	}
	
	/**
	 * Updates the icons to show the route editing, tracking and distance pin states. The GPS item
	 * is disabled when GPS is already on and auto-centering, because choosing it would change
	 * nothing. The gps field keeps the last item seen.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		
    	MenuItem route = menu.getItem(4);
    	if(NOverlayView.editingRoute)
    		route.setIcon(R.drawable.wp_col);
    	else
    		route.setIcon(R.drawable.wp);
    	
        MenuItem t = menu.getItem(2);
        if(main.getOverlayView().isTracking() == true)
        	t.setIcon(R.drawable.track_col);
        else
        	t.setIcon(R.drawable.track);
              
        MenuItem dis = menu.getItem(3);
        if(main.getOverlayView().pin1.getVisibility()==View.VISIBLE)
            dis.setIcon(R.drawable.distance_col);
        else
     	   dis.setIcon(R.drawable.distance);
        
        gps = menu.getItem(0);
        try {
            NLocationManager loc =  NLocationManager.getInstance();
            if(loc.isEnabled() && loc.autoCenter) {
                gps.setEnabled(false);
            } else {
                gps.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
	}
	
	/**
	 * Handles the results of all screens in one pass. It first does common refreshes, then the
	 * blocks for each code, then re-reads the active track and route from the database, and last
	 * refreshes markers and editing. The blocks are not exclusive, so one result can trigger
	 * several of them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		// update user data status
		if( main!=null ){
			
			main.updateRoute();
			
			if( main.getOverlayView()!=null )
				main.getOverlayView().disableUGC();
		}
		
		if(resultCode == UgcConstants.RESULT_CANCELLED){
			main.getOverlayView().hideBaloon();
		}
		
		// The UGC screen asked to show an item: its coordinates and url are shown on the overlay
		// and the map is centered there. autoCenter is turned off so that GPS updates do not pull
		// the map back.
		if(resultCode == UgcConstants.RESULT_MOVE){			
			Bundle d = data.getExtras();
			
  			int x = d.getInt("CoordX");
  			int y = d.getInt("CoordY");
  			String url = d.getString("url");
  			
  			main.getOverlayView().toggleUGCComponents(x, y, url);
  			main.setCenterNA(new Point(x, y));
  			
  	  		try {
  	            NLocationManager loc =  NLocationManager.getInstance();
  	            loc.autoCenter = false;
  	        } catch (Exception e) {
  	            e.printStackTrace();
  	        }
  		}
		
		// The track may have been deleted or renamed in another screen. If it is gone, it is
		// cleared everywhere; otherwise its name, temp flag and photo ids are copied from the
		// database row.
		if( activeT!=null ){
			
			TrackItem t = Utils.getTrackFromDBID(activeT.dbId, mActivity.getApplicationContext());
			if(t == null){
				main.getOverlayView().setTrack(null);
                activeT=null;
                track=null;
			}
			else{
				activeT.setName(t.getName());
				activeT.temp = t.temp;				
				activeT.setPhothosVector(t.getPhotosId());
			}
		}	
		
		// A photo from the camera. The first path adds the original to the gallery, writes a
		// reduced copy beside it and stores a GeoPhoto at the saved or current GPS position. If
		// anything in that path throws, the catch block re-encodes the image under new names built
		// from the current time.
		if (requestCode == PICTURE_RESULT){
			try {
				int x, y;
				
				Uri source = null;
				
			     try{
			           source = data.getData();
			       } catch(Exception e){
			           e.printStackTrace();
			           source = picture;
			      }
                  
                 try
                 {
                                               	
 					// Falls back to the file passed as EXTRA_OUTPUT in camera(), for when the
 					// camera result has no data Uri.
 					if(source==null)
                    	source = picture;
                    
                  	Bitmap bitmapSrc,bitmapDestSmall;
					String pathToSave, pathSmallToSave;
					String pathSmall;	
				
					String pathI = source.getPath();
					String res =  MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), pathI, null, null);
					Uri galleryUri=Uri.parse(res);
					
					NLocationManager gpsManager = null;
					if(mHasSavedPosition){
						
						x = mSavedLastX;
						y = mSavedLastY;
					}else{
						
						try {
				            gpsManager = NLocationManager.getInstance();
				        } catch (Exception e) {
				            e.printStackTrace();
				            Log.e("gpsManager", "getIn");
				        }
						Point tmp = gpsManager.getLastGpsPoint();
						x = tmp.x;
						y = tmp.y;
					}
				
		            String[] PROJECTION = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };   
		            Cursor orientation = mActivity.getContentResolver().query(galleryUri, PROJECTION, null, null, null);
		            if (orientation != null)
		            	orientation.close();

		            // StringTokenizer splits at every '.', so pathToSave is the text before the
		            // first dot. For example "/photos/123.jpg" gives "/photos/123" and the small
		            // copy "/photos/123_small.jpg".
		            StringTokenizer st = new StringTokenizer(pathI,".");
					pathToSave  = st.nextToken();
			        pathSmallToSave = pathToSave + "_small";
				    pathSmall = pathSmallToSave + ".jpg";
				    BitmapFactory.Options opt = new BitmapFactory.Options();
		            // Reads only the image size into opt.outWidth and opt.outHeight; no pixels are
		            // decoded.
		            opt.inJustDecodeBounds = true;
		    		bitmapSrc	= BitmapFactory.decodeFile(pathI, opt);		    		
					File destSmall = new File(pathSmall);
					
		    		// Landscape: the scale is set by the width. For 3264x2448, scaleF is 3264/840,
		    		// about 3.886, and newH is 2448/3.886, about 630. The file is decoded with
		    		// inSampleSize 3 and then scaled to 840x630. Images no wider than 840 are
		    		// decoded at full size.
		    		if (opt.outWidth > opt.outHeight)
		    		{
		    			int newW = MAXWIDTH;		    			
		    			float scaleF = (float)opt.outWidth/(float)newW; 
		    			// scale only if larger then MAXWIDTH
		    			if(scaleF > 1){
		    				int newH = (int)((float)opt.outHeight/scaleF);
		    				BitmapFactory.Options opt2 = new BitmapFactory.Options();
		    				opt2.inSampleSize = (int)scaleF;
		    				bitmapSrc = BitmapFactory.decodeFile(pathI, opt2);
		    				bitmapDestSmall	= resizeImage(bitmapSrc, newW, newH);
		    			}
		    			else
		    				bitmapDestSmall	= BitmapFactory.decodeFile(pathI);
		    		}
	    			else
	    			{
	    				// Portrait or square: the scale is set by the height. A height under 840
	    				// decodes at full size. A height of exactly 840 gives scaleF 1 and still
	    				// goes through resizeImage, at 840 pixels high.
	    				int newH = MAXHEIGHT;
		    			float scaleF = (float)opt.outHeight/(float)newH; 
		    			if(scaleF < 1)		    				
		    				bitmapDestSmall	= BitmapFactory.decodeFile(pathI);
		    			else
		    			{
		    				int newW = (int)((float)opt.outWidth/scaleF);
		    				BitmapFactory.Options opt2 = new BitmapFactory.Options();
		    				opt2.inSampleSize = (int)scaleF;
		    				bitmapSrc = BitmapFactory.decodeFile(pathI, opt2);
		    				bitmapDestSmall	= resizeImage(bitmapSrc, newW, newH);
		    			}
	    			 }
					 
					 // write small
		    		OutputStream outStream = null;
		    		try
		    		{
						outStream = mActivity.getContentResolver().openOutputStream(Uri.fromFile(destSmall));
						if(!bitmapDestSmall.compress(Bitmap.CompressFormat.JPEG, 70, outStream)) {
							createDialog();
							return;
						}
		    		}
		    		catch (FileNotFoundException e) {
		    				e.printStackTrace();
		    				Log.e("gpsManager", "getIn FileNotFoundException 857");
		    				createDialog();
		    				return;
					}catch (IOException e) {
		    				 e.printStackTrace();
		    				 Log.e("gpsManager", "getIn IOException 61");
		    				 createDialog();
		    			      return;
					}
					finally
					{
						if(outStream != null)
							outStream.close();
					}
					
		    		try {
		    			bitmapDestSmall.recycle();
		    			bitmapSrc.recycle();
	                    Runtime.getRuntime().gc();
	                    Log.e("BITMAP", "RECYCLED");
		    		} catch(Exception ex) {
		    			ex.printStackTrace();
		    			Log.e("exception while writing image: ","ddd" + ex); 		    			
                	}
		
		    		// The photo record stores pathToSave without an extension, a default name for
		    		// photo markers and the current time, and then it is committed to the
		    		// database.
		    		photo = new GeoPhoto(x,y,-1,R.drawable.camera_black_,
    				Utils.getFirstNameForKind(GeoItems.Types.PHOTOMARKER, mActivity.getApplicationContext()),Utils.dateRepForNow(),
					pathToSave,mActivity.getString(R.string.add_descr_here));						
					photo.commitOnDb(mActivity.getApplicationContext());	   		
                 } 
		           catch (Exception e) 
		              { 
		                   e.printStackTrace(); 
		                   Log.e("Exception", e.toString());
		                          		                                     
		                   // Fallback path: the real file path comes from the media store. A full
		                   // copy and a "_small" copy, both JPEG at quality 70 of the same
		                   // unscaled bitmap, are written to the photos folder under the current
		                   // time in milliseconds. The position always comes from the last GPS
		                   // point.
		                   String p = getRealPathFromURI(source);
		                   	
		                   	String pathToSave  = ApplicationCommonPaths.photosPath + "/" +
                              String.valueOf(System.currentTimeMillis());
		        			String pathSmallToSave = pathToSave + "_small";
		    			    String path = pathToSave+".jpg";			
		    			    String pathSmall = pathSmallToSave + ".jpg";
		    			    File dest = new File(path);	 
		    			    File destSmall = new File(pathSmall);
		    			    Bitmap bitmapSrc = BitmapFactory.decodeFile(p);
		    			    OutputStream outStream = null;
		    			    // write big
		    	    		try
		    	    		{
		    					outStream = mActivity.getContentResolver().openOutputStream(Uri.fromFile(dest));
		    					if(!bitmapSrc.compress(Bitmap.CompressFormat.JPEG, 70, outStream)) {
		    						createDialog();
		    						return;
		    					}
		    					outStream.close();
		    						
		    					// write small
		    					outStream = mActivity.getContentResolver().openOutputStream(Uri.fromFile(destSmall));
		    					if(!bitmapSrc.compress(Bitmap.CompressFormat.JPEG, 70, outStream)) {
		    						createDialog();
		    						return;
		    					}
		    		    	}
		    	    		catch (FileNotFoundException ee)
		    	    		{
		    	                ee.printStackTrace();
		    	                createDialog();
		    	                return;
		    	    		}
		    	            catch (IOException ll)
		    	            {
		    	                 ll.printStackTrace();
		    	                 createDialog();
		    	                 return;
		    	            }
		    	            finally
		    	            {
		    	              if(outStream != null)
		    						outStream.close();
		    	            }
		    	    	    		
		    			    try {
		    			    	
		    			    	bitmapSrc.recycle();
		    			    	Runtime.getRuntime().gc();
 		                    }
		    		    	catch(Exception ex) {
		    		                    ex.printStackTrace();
		    		                    Log.e("gpsManager", "getIn IOException 937");
		    		        }
		                    MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), p, null, null);
		                   
		                    NLocationManager gpsManager = null;
							try {
					            gpsManager = NLocationManager.getInstance();
					        } catch (Exception e3) {
					            e3.printStackTrace();
					            Log.e("gpsManager", "getIn IOException 950");
					        }
							Point tmp = gpsManager.getLastGpsPoint();
							x = tmp.x;
							y = tmp.y;
		                    
				      		photo = new GeoPhoto(x,y,-1,R.drawable.camera_black_,
		                    		Utils.getFirstNameForKind(GeoItems.Types.PHOTOMARKER, mActivity.getApplicationContext()),Utils.dateRepForNow(),
		                    		pathToSave,mActivity.getString(R.string.add_descr_here));						
		                    		photo.commitOnDb(mActivity.getApplicationContext());
		                    		
                   }
 					
 				  // A photo taken while a track is being recorded is linked to that track, and the
 				  // track is committed.
 				  int idPhoto = photo.dbId;		   		
		   		
		   		if( activeT!=null && activeT.editing){
					
		   			activeT.addPhotoDbId(idPhoto);
		   			activeT.commitOnDb(mActivity);
				}
			}
			catch(Exception e){
				e.printStackTrace();
		        Log.e("gpsManager", "getIn IOException 980");
				Log.e("Camera", "File Not Found!!");
			}
		}
		
		// A search hit. url, cat and catId are optional. When a url is present, the balloon gets a
		// NavItem built from the hit; otherwise the balloon refers to the existing item by "dbId".
		// The map centers on the hit and auto-centering stops.
		if( requestCode==SEARCH && resultCode==MOVETO ){
			
			String url = null;
			String cate = null;
			int catId = -1;
			try{				
								
				url = data.getExtras().getString("url");				
				cate = data.getExtras().getString("cat");
				catId =  data.getExtras().getInt("catId");
					
			}catch(Exception e){}
			
			
			int x = data.getExtras().getInt("X");
			int y = data.getExtras().getInt("Y");
			int iconid = data.getExtras().getInt("iconid");
			String title = data.getExtras().getString("name");			
			// The map point is converted to latitude/longitude strings and shown as the balloon
			// subtitle, latitude then longitude.
			Vector<String> latl = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x,y)));
			String latLong = latl.elementAt(0) +" " +latl.elementAt(1);
									
			main.getOverlayView().setBaloon(x, y, iconid, title, latLong, NOverlayView.baloonSearch, "");
			
			if(url!=null)
				main.getOverlayView().balNI = new NavItem(x,y,-1,title,cate,catId,url,iconid);			
			else{
				main.getOverlayView().balNI = null;
				main.getOverlayView().itemId = data.getExtras().getInt("dbId");
			}
			
        	main.setCenter(new Point(x, y), true);
			try {
	            NLocationManager loc =  NLocationManager.getInstance();
	            loc.autoCenter = false;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		
		
		// Places the two distance pins from the last GPS point to the target and centers on the
		// target. Any error, such as no location manager, is ignored.
		if( resultCode==NAVTO ){
            		
			try {
				main.getOverlayView().movePins( NLocationManager.getInstance().getLastGpsPoint().x,
						NLocationManager.getInstance().getLastGpsPoint().y,
						data.getExtras().getInt("X"),
						data.getExtras().getInt("Y"));
				
				main.setCenter(new Point(data.getExtras().getInt("X"), data.getExtras().getInt("Y"))
						, true);
			} catch (Exception e) {
				
			}
			
		}
		else if( resultCode==QUICKINFO && requestCode==MOVETO ){
			
			if( main.getOverlayView().balNI!=null ) 
				main.getOverlayView().balNI.commitOnDb(mActivity);
			
		}
				
		// A route was chosen. The previous route is deleted first only if it is stored (dbId > 0)
		// and still marked temp. The new route is shown read-only and centered.
		if( resultCode==SETROUTE ){
			
			int routeID = data.getExtras().getInt("ID");
			Route r = Utils.getRouteFromDBID(routeID, mActivity.getApplicationContext());
			if(activeR!=null && activeR.dbId>0 && activeR.temp){
				activeR.removeFromDb(mActivity);
			}

			activeR = r;
			activeR.editing = false;
			main.setRoute(r);
			main.getOverlayView().setActiveRoute(r);
			main.getOverlayView().disableEditing();
			main.setCenter(r.getPoint(), true);
		}
		
		// A track was chosen. Any track being recorded is finished first: its file
		// navtrack<dbId>.dat is saved, it is marked non-temp and committed, and the service is
		// stopped. Then the chosen track is loaded read-only, handed to TrackService and centered.
		if( resultCode==SETTRACK ){
			
			if( activeT!=null && activeT.editing ){
				
				track = (SynchronizedTrack)activeT.getTrack();
				
				synchronized (track) {
					track.saveTrackAs(ApplicationCommonPaths.rootPath + "/"
							+ mActivity.getString(R.string.real_app_name) +
							"/navtrack" +  activeT.dbId + ".dat");
					
					activeT.temp = false;
					activeT.commitOnDb(mActivity.getApplicationContext());
					activeT.editing = false;
					mActivity.stopService(trackService);
				}
				
			}
		
			int id = data.getExtras().getInt("ID");
			
			TrackItem t = Utils.getTrackFromDBID(id, mActivity.getApplicationContext());
			
			t.editing = false;
			activeT = t;
			track = (SynchronizedTrack)activeT.getTrack(); 
			TrackService.setTrackItem(activeT);
			
			main.getOverlayView().setTrack(t);
     		main.getOverlayView().requestLayout();
     		
			main.setCenter(t.getPoint(), true);
		}
		
		// The route may have been deleted in another screen. If it is gone, editing ends and it is
		// removed from the view; otherwise only its name is refreshed.
		if( activeR!=null ){

			Route r = Utils.getRouteFromDBID(activeR.dbId, mActivity.getApplicationContext());

            if(r == null) {
                if(NOverlayView.editingRoute) {
                    NOverlayView.editingRoute = false;
                    main.getOverlayView().disableEditing();
                }
                main.setRoute(null);
                main.getOverlayView().removeActiveRoute();
                activeR = null;
            } else {
                activeR.setName(r.getName());
            }
            
		}
		
		// Converts the returned latitude/longitude to map coordinates with NavManager.latLongToMm,
		// centers there and shows a balloon with the coordinates on two lines.
		if( resultCode==MOVETOLATLON ){
			
			double lat = data.getExtras().getDouble("Latitude");
			double lon = data.getExtras().getDouble("Longitude");

			Point toMov = new Point();

			Location l = new Location("");
			l.setLatitude(lat);
			l.setLongitude(lon);
			NavManager.latLongToMm(l,toMov);						
			Vector<String> ll = Utils.LatLongRep(l);
		
			main.setCenter(toMov, true);
			main.getOverlayView().setBaloon(toMov.x,toMov.y,
					data.getExtras().getInt("iconid"),ll.elementAt(0)+"\n"+ll.elementAt(1),"",1,"");	
		}
		
		// Settings were changed: they are reloaded from storage, the depth, safety depth and
		// distance units are applied and the map is redrawn. If the wind forecast was turned off,
		// the forecast bar is hidden.
		if(resultCode == SETTINGS_RESULT) {
			// settings need to be reloaded
			SettingsData s = new SettingsData(mActivity.getString(R.string.real_app_name));
			
			NavManager.getInstance().setDeptUnits(s.depthUnits);
			NavManager.getInstance().setSafetyDepth(s.safetyDepths);			
			main.getOverlayView().setDistanceUnits(s.distanceUnits);
			
			main.refreshMap();
			
			ConnectivityManager conMan = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] info = conMan.getAllNetworkInfo();
	        for(int i = 0; i < info.length; ++i) {
	            if(info[i].isConnected()) {
	            }
	        }
	        
	        if(!s.windForecast) {
	            disableForecast();
	        }
		}
		
		// The forecast screen asked for the wind overlay: the map is centered with
		// main.setCenter(809) and the forecast controls are turned on.
		if(resultCode == WINDOVERLAY) {
		    // wind forecast
		    main.setCenter(809);
		    enableForecast();
		}
		
		// Runs after every result. Markers are refreshed, route editing is turned off when no
		// route is active, and otherwise editing is turned back on for the current route.
		if(main.getOverlayView()!=null)
			main.getOverlayView().refreshMarkers();
		
		if(activeR==null)
			NOverlayView.editingRoute=false;
		if(NOverlayView.editingRoute&& main.getOverlayView()!= null)
			main.getOverlayView().enableEditing(activeR);

	}

	/**
	 * Shows the photo save error. BadTokenException, thrown when the activity window is gone, is
	 * ignored so the result handling can return quietly.
	 */
	private void createDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setTitle(mActivity.getString(R.string.error));
		alertDialog.setMessage(mActivity.getString(R.string.errorsavepic));
		try{
		 alertDialog.show();
		}catch(WindowManager.BadTokenException e){
			
		}
	}
	
	/**
	 * Turns off the wind layer on the map view and hides the forecast bar.
	 */
	public void disableForecast() {
	    main.getWinds().disable();
	    mActivity.findViewById(R.id.forecastInclude).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Does nothing when the map view has no WindViewController. Otherwise it gives the controller
	 * its date label and bar, turns it on, sends the forward, back and home button clicks to it,
	 * and shows the bar.
	 */
	public void enableForecast() {
	    
	    WindViewController winds = main.getWinds();
	    if(winds != null) {
	        ViewGroup forecastBar = 
	            (ViewGroup)mActivity.findViewById(R.id.forecastInclude);
	        
	        ImageButton skipforward = 
	            (ImageButton)mActivity.findViewById(R.id.weather_skip_forward);

	        ImageButton skipbackward = 
	            (ImageButton)mActivity.findViewById(R.id.weather_skip_backward);

	        ImageButton homebutton = 
	            (ImageButton)mActivity.findViewById(R.id.weather_home);
	        
	        TextView dateview = (TextView)mActivity.findViewById(R.id.weather_datetime);
	        
	        winds.setDateView(dateview);
	        winds.setForecastBar(forecastBar);
	        winds.enable();
	        
	        skipforward.setOnClickListener(winds);
	        skipbackward.setOnClickListener(winds);
	        homebutton.setOnClickListener(winds);
	        
		    forecastBar.setVisibility(View.VISIBLE);
	    }
	}
	
	
    /**
     * Always returns true except for search, which returns onSearchRequested's result.
     */
    public boolean onOptionsItemSelected(MenuItem item){
    	
    	switch (item.getItemId()){
			case MENU_ROUTE:{
				manageRoute();
				break;
			}
    		case MENU_GPS:{    			
    			try {
           		 
        			NLocationManager loc =  NLocationManager.getInstance();
        			Point o = new Point(0,0);
        			// GPS is on but has no fix near the origin, so the user is asked to wait.
        			// Otherwise GPS is turned on, auto-centering starts and, if GPS is enabled,
        			// the map centers on the last point without animation.
        			if(loc.isEnabled()&&Math.abs(loc.getLastGpsPoint().x-o.x)<rangeZero&&Math.abs(loc.getLastGpsPoint().y-o.y)<rangeZero){      				
	       		    	   AlertDialog.Builder alert =new AlertDialog.Builder(mActivity);
	       		    	   
	       		    	   alert.setTitle(mActivity.getString(R.string.alert_no_gps_signal));
	       		    	   alert.setMessage(mActivity.getString(R.string.alert_wait_gps_signal));
	
	       		    	   alert.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener(){
	       		    		   public void onClick(DialogInterface dialog, int whichButton) {
	       		    			   dialog.cancel();
	       		    		   }
	       		    	   });	
	       		    	   alert.show();
        			}
        			else {
        				loc.enableGPS();
        				loc.autoCenter = true;
        				if( loc.isEnabled() )
        					main.setCenter(loc.getLastGpsPoint(), false);        					
        			}		        		  
				}catch(Exception e) {
                    try {
                        e.printStackTrace();
                    } catch(Exception ex) {
                        }		
                }
                
    			break;
    		}    		    		
    		case MENU_TRACK:{   
    	                               
    	        try
    	        {
    	        	NLocationManager loc =  NLocationManager.getInstance();
		    		
		    		// Track actions need GPS. When it is off, an error dialog is shown and
		    		// manageTrack is skipped. If getInstance throws, the exception is ignored and
		    		// manageTrack still runs.
		    		if( !loc.isEnabled() ){   
			    			    			
		    			final AlertDialog ad = 
		    					Utils.buildErrorForMessage(mActivity,mActivity.getString(R.string.status_gps),
		    							mActivity.getString(R.string.alert_gps_not_active));
		        		
		        		ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		    	            public void onClick(DialogInterface dialog, int which) {
		    	                ad.cancel();
		    	            }
		    	    	});
		        		
		    			ad.show();
		    			
		    			break;
		    		}	
    	        }
    	        catch(Exception e) {}
    			   
    			    	        
    			manageTrack();
    			
    			break;
    		}
    		case MENU_SETTINGS: {
    			Intent i = new Intent(mActivity.getApplicationContext(), SettingsActivity.class);
    			mActivity.startActivityForResult(i, SETTINGS_RESULT);
    			break;
    		}
    		case MENU_DISTANCE:{
    			main.getOverlayView().togglePins();
    			break;
    		}    		    		
    		
    		case MENU_SEARCH:{
    			
    			return onSearchRequested();
    			
    		}
        }
        return true;
    }
    
    
    /**
     * Offers the track actions that fit the current state. The chosen label is handled by
     * onClick(DialogInterface). With no track the choices are new/cancel. A track with points that
     * is unsaved (dbId < 0) or being recorded gets save/delete/cancel. A stored track with points
     * gets new/continue/delete/cancel. A track with no points is deleted at once with no dialog.
     */
    private void manageTrack(){
    	int nOfPoints;
		AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
		b.setTitle(mActivity.getString(R.string.track));
		
		if( activeT!=null )
    		nOfPoints = activeT.getPointCount();
    	else
    		nOfPoints = 0;
		
		if( track==null ){
			
    		CharSequence[] items = {mActivity.getString(R.string.new_track), 
    				mActivity.getString(R.string.cancel)};
			b.setItems(items, this);
			b.create().show();
		}
		else if( activeT.getPointCount()>0 && (activeT.dbId<0||activeT.editing) ){   			
			
			CharSequence[] items = {mActivity.getString(R.string.save_track), 
						mActivity.getString(R.string.del_track),
						mActivity.getString(R.string.cancel)};
			b.setItems(items, this);	 		
						
			b.create().show();			
		}
		else if( activeT.getPointCount()>0 && activeT.dbId>0 ){
			
			CharSequence[] items = {mActivity.getString(R.string.new_track),
					mActivity.getString(R.string.continue_track), 
					mActivity.getString(R.string.del_track),
					mActivity.getString(R.string.canc)};
			b.setItems(items, this);	 		
				 		
			b.create().show();			
		}
		else{
			// deleted
			mActivity.stopService(trackService);
			main.getOverlayView().setTrack(null);
			main.getOverlayView().requestLayout();
			File oldFile = new File(activeT.getTrack().getFilename());
        	if (oldFile.exists())
        	{
        		// delete old file!
        		oldFile.delete();
        	}			
			activeT.removeFromDb(mActivity.getApplicationContext());
			activeT=null;
			track=null;
		}
    }
    
    /**
     * Starts the search screen with a reference center: the last GPS point when GPS is on and the
     * point is not (0,0), otherwise the view center. The view center and the scale text are also
     * sent. Any route being edited is committed first.
     */
    public boolean onSearchRequested()
    {
    	if( activeR!=null && activeR.editing ){
    		
    		activeR.editing = false;
    		activeR.commitOnDb(mActivity.getApplicationContext());
    	}
 
	   	Intent myIntent = new Intent(mActivity.getApplicationContext(), SearchActivity.class);
	 	
    	NLocationManager gpsManager = null;
    	
    	try {
            gpsManager = NLocationManager.getInstance();
        } catch (Exception e) {
            
        }
		Point tmp = gpsManager.getLastGpsPoint();
		
		// Midpoint of the current view. With the default extents, X is -14096000 + 8192000/2 =
		// -10000000 and Y is 1904000 + 8192000/2 = 6000000.
		int monitorCenterX = extents.west + (extents.east - extents.west)/2;
		int monitorCenterY = extents.south + (extents.north - extents.south)/2;
		
		int centerX, centerY;
		
		if (gpsManager.isEnabled() && tmp != null && (tmp.x != 0 || tmp.y != 0)){
    	    centerX = tmp.x;
    	    centerY = tmp.y;				
    	}
    	else {
    		centerX = extents.west + (extents.east - extents.west)/2;
    		centerY = extents.south + (extents.north - extents.south)/2;
    	}
		
		Log.e("Location", "lat: " + centerX);
		Log.e("Location", "long: " + centerY);
		
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("centerX", centerX);
		qiBundle.putInt("centerY", centerY);
		qiBundle.putInt("mCenterX", monitorCenterX);
		qiBundle.putInt("mCenterY", monitorCenterY);
		qiBundle.putString("scale", main.scaleS);
		myIntent.putExtras(qiBundle);
		
		mActivity.startActivityForResult(myIntent, SEARCH);

    	return true; 
    }

    /**
     * Of these values, onCreate reads back only last_pos_x and last_pos_y, and restores the
     * extents from SavedData. The last position is left out when there is no location manager.
     */
    public void onSaveInstanceState(Bundle outState) {
    	
    	outState.putInt("east", extents.east);
    	outState.putInt("south", extents.south);
    	outState.putInt("north", extents.north);
    	outState.putInt("west", extents.west);
        outState.putLong("trackID", trackID);
        try {
	        NLocationManager man = NLocationManager.getInstance();
	        Point loc = man.getLastGpsPoint();
	        
	        outState.putInt("last_pos_y", loc.y);
	        outState.putInt("last_pos_x", loc.x);
        } catch(Exception e) {
        }
    }
    
    /**
     * The bitmap is scaled to exactly newWidth by newHeight, so callers must pass a size with the right aspect
     * ratio. It returns null if scaling throws.
     */
    public static Bitmap resizeImage(Bitmap bitmapOrg,int newWidth,int newHeight)
    {
        Bitmap resizedBitmap = null;
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();

        Log.e("ORIGINAL BITMAP SIZE", width + " " + height);
        
        // recreate the new Bitmap
        try
        {
        	Log.e("CREATING BITMAP", newWidth + " " + newHeight);
        	// The filter flag set to true smooths the image while it is scaled.
        	resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg,newWidth, newHeight,true);        	
        }
        catch(Exception e){
        	
		}
        return resizedBitmap;
    }	
	
	/**
	 * Saves the banner cookies and clears the static route editing flag so that the next instance
	 * starts with it off. A route with points is marked non-temp and committed, and the overlay
	 * stops listening to the location manager.
	 */
	public void onDestroy()
	{   
         Log.e("OnDestroy","onDestroy");		
   		 mBanner.serializeCookieStore();
   		NOverlayView.editingRoute = false;
	
		if(activeR != null && activeR.getPoints().size() > 0){
			activeR.temp = false;
			activeR.commitOnDb(mActivity);
		}
		try{
			NLocationManager m = NLocationManager.getInstance();
			m.removeListener(main.getOverlayView());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
    
	/**
	 * Stops UGC refreshes, and stops the banner unless the startup banner delay is still pending.
	 * It then stores any new route or track and writes SavedData and the last GPS location, so
	 * that onCreate can restore them.
	 */
	public void onPause() 
	{
	    activateUgc(false);
		if(!startup){
			mBanner.quit();
		}
		
		int activeId = -1;
            int activeTrackId = -1;
            
            boolean editing = false;
            if(activeT != null)
                    editing = activeT.editing;
            
            // A new route (dbId < 0) with points is committed so that it gets a stored id, which
            // the next statement records as activeId.
            if(activeR != null && activeR.getPoints().size() > 0 && activeR.dbId < 0)
                    activeR.commitOnDb(mActivity.getApplicationContext());

            if(activeR != null && activeR.dbId > 0)
                    activeId = activeR.dbId;              
                    
            // A new track with points is committed, its file navtrack<dbId>.dat is written using
            // activeT.dbId as it stands after that commit, and it is committed again. A stored
            // track only has its data refreshed. A track with no points and no id is saved as id
            // 0.
            if(activeT != null && activeT.getPointCount() > 0 && activeT.dbId < 0)
            {
                    activeT.commitOnDb(mActivity.getApplicationContext());

                    track.refreshData();
                    track.saveTrackAs(ApplicationCommonPaths.rootPath + "/"
                                    + mActivity.getString(R.string.real_app_name) +
                                    "/navtrack" +  activeT.dbId + ".dat");
                    
                    activeT.commitOnDb(mActivity.getApplicationContext());
                    activeTrackId = activeT.dbId;
            }
            else if(activeT!=null && activeT.dbId>0) {
            	activeTrackId = activeT.dbId;
                    track.refreshData();
            }
            else if (activeT!=null)
                    activeTrackId = 0;
                       
            SavedData sd;
            
            // Pin positions are saved only when pins are enabled; otherwise -1 is stored for all
            // four coordinates.
            if( main==null || main.getOverlayView() == null || !main.getOverlayView().pinsEnabled() ){
                    sd = new SavedData(extents, activeId, activeTrackId, editing,
                                    false,-1,-1,-1,-1,mActivity.getString(R.string.real_app_name));
            }
            else{
                    
            		GeoItems p1 = main.getOverlayView().pin1.item; 
            		GeoItems p2 = main.getOverlayView().pin2.item;
            		sd = new SavedData(extents, activeId, activeTrackId, editing, true, p1.getX(),p1.getY(),
                                    p2.getX(),p2.getY(),mActivity.getString(R.string.real_app_name));
            }
            sd.doSave();

	    try {
	        // Stores the last GPS fix as floats in the preferences. Without a fix or a location
	        // manager, the step is skipped.
	        Location last = NLocationManager.getInstance().getLastGpsLocation();
	        SharedPreferences.Editor edit = mPreferences.edit();
	        edit.putFloat("LAST_LATITUDE", (float)last.getLatitude());
	        edit.putFloat("LAST_LONGITUDE", (float)last.getLongitude());
	        edit.commit();
	    } catch(Exception e) {
	        // no last gps
	    }
	}
    
    /**
     * Back and Home are consumed by this method. When no track is being recorded, GPS is turned
     * off and the activity's default handling runs. While recording, a warning is shown, its OK
     * goes back without turning GPS off, and GPS stays on for the service. Any other key goes
     * straight to the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){

        if ((keyCode == KeyEvent.KEYCODE_BACK) || keyCode == KeyEvent.KEYCODE_HOME)
        {
        	/*this is the code to disable gps on back pressed without a dialog*/
        	Log.d(getClass().getName(), "back button pressed");
        	boolean editing = false;
            if(activeT != null)
                    editing = activeT.editing;
        	
            if(!editing)
            {
	        	try
	            {
	        		NLocationManager loc =  NLocationManager.getInstance();
	        		loc.disableGPS();
	        		return ((MainActivityInterface)mActivity).superOnKeyDown(keyCode, event);
	        		
	            }
	            catch(Exception e) {
	                    e.printStackTrace();
	            }
            }
            else
            {
	           	 AlertDialog dialog = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.alert_gps_wll_active),
	           		mActivity.getString(R.string.alert_gps_active_rec_track));
	           	 
	           	 dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener(){

	     			public void onClick(DialogInterface dialog, int which) {
	     				dialog.dismiss();

	     				mActivity.onBackPressed();
	     				
	     			}
	     		});	           	 

	           	dialog.show();
            }
            return true;     	
        }
        else
        	return ((MainActivityInterface)mActivity).superOnKeyDown(keyCode, event);
    }

    /**
     * Offers the route actions that fit the current state. With no route the choices are
     * new/cancel. A route being edited that has points gets save/delete/cancel. A stored route
     * that is not being edited gets new/edit/cancel. A route being edited with no points is
     * dropped at once, and no dialog is built.
     */
    private void manageRoute(){
		AlertDialog.Builder b = null;
		
		if(activeR == null){
    		CharSequence[] items = {mActivity.getString(R.string.new_route), 
    				mActivity.getString(R.string.cancel)};
    		b = new AlertDialog.Builder(mActivity);
			b.setItems(items, this);
		}
		else if( activeR.editing && activeR.getPoints().size()>0 ){
			CharSequence[] items = {mActivity.getString(R.string.save_route), 
						mActivity.getString(R.string.del_route),
						mActivity.getString(R.string.cancel)};
			b = new AlertDialog.Builder(mActivity);
			b.setItems(items, this);	 		
		}   			
		else{
			if( activeR.editing ){
				main.getOverlayView().removeActiveRoute();
				main.getOverlayView().disableEditing();
				activeR = null;
				
			}
			else{
				CharSequence[] items = {mActivity.getString(R.string.new_route), 
						mActivity.getString(R.string.edit_route),
						mActivity.getString(R.string.cancel)};
				b = new AlertDialog.Builder(mActivity);
				b.setItems(items, this);
			}				
		}
		if( b!=null ){
			b.setTitle(mActivity.getString(R.string.route));

			b.create().show();
		}		
    }

	/**
	 * Finds out which action was chosen by comparing the tapped item's text with the string
	 * resources, so the labels used in manageRoute and manageTrack must stay distinct. Cancel
	 * matches no branch and just closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AlertDialog ad = ((AlertDialog)dialog);
		
		if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.new_route)) ){
			
			// A new route starts with id -1, which means not stored yet; onPause commits it once
			// it has points.
			activeR = new Route(-1);
			activeR.setName(Utils.getFirstNameForKind(GeoItems.Types.ROUTE, mActivity.getApplicationContext()));
			main.getOverlayView().enableEditing(activeR);
		}
		else if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.save_route)) ){
			
            	activeR.editing = false;
            	activeR.temp=false;
               	activeR.commitOnDb(mActivity.getApplicationContext());
            	main.getOverlayView().disableEditing();
		}
		else if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.edit_route)) ){
						
			activeR.editing = true;
			main.getOverlayView().enableEditing(activeR);
			main.setCenter(activeR.getPoint(), true);			
		}
		else if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.del_route)) ){
			
			main.getOverlayView().removeActiveRoute();
			main.getOverlayView().disableEditing();
			if( activeR.dbId>0 ) activeR.removeFromDb(mActivity);
			activeR = null;
		}
		else if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.new_track)) ){
			
			// A new track always records into navtrack.dat after deleting the old file. It is
			// committed right away and handed to TrackService, and the recording service is
			// started.
			File oldFile = new File(ApplicationCommonPaths.rootPath + "/" 
					+ mActivity.getString(R.string.real_app_name) + "/navtrack.dat");
        	if (oldFile.exists())
        	{
        		// delete old file!
        		oldFile.delete();
        	}
			track = new SynchronizedTrack(new Track(ApplicationCommonPaths.rootPath + "/" 
					+ mActivity.getString(R.string.real_app_name) + "/navtrack.dat", 30));
			activeT = new TrackItem(track);

			activeT.setName( Utils.getFirstNameForKind(GeoItems.Types.TRACK, mActivity.getApplicationContext()) );
			activeT.commitOnDb(mActivity.getApplicationContext());
			TrackService.setTrackItem(activeT);
			mActivity.startService(trackService);
			main.getOverlayView().setTrack(activeT);
		}
		else if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.continue_track)) ){
			
            // Marks the stored track as recording again and restarts the service in continue mode.
            activeT.editing=true; 
			TrackService.toggleContinueTrack();

			TrackService.setTrackItem(activeT);
			mActivity.startService(trackService);
		}
		else if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.save_track)) ){
			
			// Locks the shared track while its file is saved as navtrack<dbId>.dat and recording
			// stops.
			synchronized (track) {
				track.saveTrackAs(ApplicationCommonPaths.rootPath + "/"
						+ mActivity.getString(R.string.real_app_name) +
						"/navtrack" +  activeT.dbId + ".dat");
				
				activeT.temp = false;
				activeT.commitOnDb(mActivity.getApplicationContext());
				activeT.editing = false;
				mActivity.stopService(trackService);
			}
		}
		else if( ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.del_track)) ){
			
			mActivity.stopService(trackService);
			main.getOverlayView().setTrack(null);
			main.getOverlayView().requestLayout();
			File oldFile = new File(activeT.getTrack().getFilename());
        	if (oldFile.exists())
        	{
        		// delete old file!
        		oldFile.delete();
        	}			
			activeT.removeFromDb(mActivity.getApplicationContext());
			activeT=null;
			track=null;
		}
	}

	/**
	 * Only the camera button is handled. The camera opens only when GPS is enabled and has a fix
	 * away from the origin; otherwise the break after the error dialog skips it. If the GPS check
	 * throws, the exception is ignored and the camera still opens.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		    case R.id.camera:{
				try {
		  	        NLocationManager loc =  NLocationManager.getInstance();
		  	        Point o = new Point(0,0);
		  	        if( !NLocationManager.getInstance().isEnabled() 
		  	        		|| (loc.isEnabled() && Math.abs(loc.getLastGpsPoint().x-o.x)<rangeZero&&Math.abs(loc.getLastGpsPoint().y-o.y)<rangeZero)) {   			
		  		        		
		  				final AlertDialog ad = Utils.buildErrorForMessage(mActivity,mActivity.getString(R.string.status_gps),
		  		    				mActivity.getString(R.string.alert_gps_not_active));

		  				ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		  		    	            public void onClick(DialogInterface dialog, int which) {
		  		    	                ad.cancel();
		  		    	            }
		  		    	    	});

		  				ad.show();
		  			               
		  			    break;
		  	        }

		     	}
		     	catch(Exception e) {}

			     	
		        camera();
		        
				break;
			}
		}
	}
	
	/**
	 * Asks the camera app to write to a new file in the photos folder named by the current time in
	 * milliseconds. The Uri is kept in the static picture field for the PICTURE_RESULT handling.
	 */
	private void camera()
	{
    	Log.e("CAMERA", "CAMERA");
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	photoPath = ApplicationCommonPaths.photosPath+"/"+
                 String.valueOf(System.currentTimeMillis()) + ".jpg";
    	File photosDir = new File(ApplicationCommonPaths.photosPath);
    	try {
			photosDir.createNewFile();
		} catch (IOException e) {
			Log.e("CAMERA ERROR", ""+e);
		}
    	picture = Uri.fromFile(new File(photoPath));
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);
    	mActivity.startActivityForResult(intent, PICTURE_RESULT);
	}
	
	/**
	 * Only a loaded tile is acted on. The other callbacks do nothing.
	 */
	private class UgcNetManagerListener implements UgcNetManager.OnUGCRefreshListener {

        @Override
        public void onUGCDataLoaded() {
        }

        @Override
        public void onUGCDataError(int errorCode) {            
        }

        @Override
        public void onUGCTileError(int tilex, int tiley, int errorCode) {
            
        }

        @Override
        public void onUGCTileLoaded(final String path) {
            // Posts through mHandler so the tile update and the map redraw run on the thread that
            // created the handler, not on the thread that delivered the callback.
            mHandler.post(new Runnable() {
                public void run() {
                    NavManager.getInstance().updateUgcTile(path);
                    main.refreshMap();
                }
            });
        }
	    
	}
}
