/*
 * Hosts the map screen: a tile map view, a winds view and an overlay view, stacked in that order.
 * All three are built once, on the first changed layout, and share one MapInfos extents object.
 * Most setters must run before that layout, because onLayout hands the stored widgets, route,
 * track, key and owner to the new children. After that, zoom, scroll and centering calls are
 * forwarded to every layer. Touches go to the overlay first, then to a gesture detector; lifting
 * the finger redraws the map, refreshes user-generated content and may stop GPS auto-centering.
 * The view also drives the content-move panel buttons and keeps the scale-bar label in scaleS.
 */
package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.CommonBase;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;

import java.text.NumberFormat;

public class NMainView extends ViewGroup  implements View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	protected WindViewController winds; 
	public static final int PICTURE_RESULT = 7;
	protected View scaleLine;
	protected View scaleText;
	protected TextView speedText;
	protected View dist;
	protected View bearing;
	protected Route route;
	protected Button undoB;
	protected LinearLayout routeLay;
	protected TextView routeD;
	/**
	 * Held only until the first layout passes it to the overlay; it is then set to null.
	 */
	protected TrackItem track;
	protected MapInfos extents;
	protected NMapView mapview;
	protected NOverlayView overview;
	protected float modDistX;
	protected float modDistY;
	/**
	 * Used only when NavManager is first set up in onLayout, so setKey must be called before the
	 * first layout.
	 */
	protected String key;
	/**
	 * Scale-bar label such as "6.4 km", rebuilt on the first layout and by refreshMap.
	 */
	public String scaleS;
	/**
	 * Cast to MainActivityInterface in onLayout, so it must be set through setOwner before the
	 * first layout.
	 */
	protected Activity owner;
	
	/**
	 * The context must be an Activity whose layout already holds moveLayout with apply, gps and
	 * cancel buttons; this view listens to all three, and the lookups fail if they are absent.
	 */
	public NMainView(Context context, AttributeSet attrs) {
		super(context,attrs);
		ugc_move = ((Activity)context).findViewById(R.id.moveLayout);
		apply_ugc_move = (Button) ugc_move.findViewById(R.id.apply);
		gps_ugc_move = (Button) ugc_move.findViewById(R.id.gps);
		cancel_ugc_move = (Button) ugc_move.findViewById(R.id.cancel);
		apply_ugc_move.setOnClickListener(this);
		gps_ugc_move.setOnClickListener(this);
		cancel_ugc_move.setOnClickListener(this);
		routeEditing = false;
		detector = new GestureDetector(this);
		detector.setOnDoubleTapListener(this);
		tmpPoint = new Point();
		currGoogleScale = 1.0f;
		mHandler = new Handler();
	}
	public void setOwner(Activity a){
		owner = a;
	}
	@Override
	public void finalize(){
		Log.e("FINALIZED","FINALIZED");
		try {
			super.finalize();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	}
	public void updateRoute(){
		if(overview !=null){
			overview.updateRoutes();
		}
	}
	
	public void setWindsView(WindViewController winds) {
		this.winds = winds;
		
	}
	
	
	/**
	 * Does nothing unless the bounds changed. If the children do not exist yet, it creates them,
	 * then lays out all three over the same rectangle and forces a map redraw.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if(changed){
			boolean enableForecast = false;
			CommonBase base = ((MainActivityInterface)owner).getBase();
			
			if(mapview== null){
				// When the right edge is past the bottom edge, the children are not created; setup
				// waits for a later changed layout.
				if(r>b)return;
				Log.e("FIRST LAYOUT ", "L "+l+" T "+t+" R "+ r+ " B "+b);
	
				Log.e("MAIN VIEW", "RECREATING MAP VIEW");
				//the map side is the first value of 256 + a multiple of 32 not below the longer screen side.
				int mapSide = 256;
				int maxSide =0;
				if((r-l)>(b-t)){
					maxSide = r-l;
				}else{
					maxSide = b-t;
				}
				// Example: maxSide 700 grows 256 by fourteen steps of 32 to 704; that is above 512
				// and not above 900, so mapSide becomes 512. A maxSide of 1000 gives 1016, which
				// becomes 1024.
				while(mapSide<maxSide){
					mapSide+=32;
				}
				//limit to 512/1024
				if(mapSide>900){
					Log.e("MapSIDE", ""+mapSide);
					mapSide = 1024;
				}else
					if(mapSide>512){
						Log.e("MapSIDE", ""+mapSide);
						mapSide = 512;
					}
				
				// If getInstance throws, the catch branch sets NavManager up with the square map
				// size, the key, storage and cache paths, and the UGC_ON preference, which
				// defaults to true.
				try{
					NavManager.getInstance();
					Log.e("NAV MANAGER","ALREADY EXISTED");
				}catch(Exception e){
					SharedPreferences mPreferences = 
							getContext().getSharedPreferences("BRINOTOR_SETTINGS_"+getContext().getString(R.string.real_app_name), Context.MODE_PRIVATE);
							
						boolean ugc_on = mPreferences.getBoolean("UGC_ON", true);
					NavManager.setParams(mapSide, mapSide,
							key, Environment.getExternalStorageDirectory().getAbsolutePath(),
							getContext().getCacheDir().getAbsolutePath(),ugc_on);
				}
				SettingsData settings = new SettingsData(getContext().getString(R.string.real_app_name));
				NavManager.getInstance().setDeptUnits(settings.depthUnits);
				NavManager.getInstance().setSafetyDepth(settings.safetyDepths);
				extents.mapSize = mapSide;
				extents.maxSide = maxSide;
				// Example: east minus west of 51200 over a mapSide of 512 gives 100.
				extents.metersPerPixel = (extents.east-extents.west)/((double)+extents.mapSize);
				
				// ViewGroup draws children in the order they were added, so the map is at the
				// bottom and the overlay on top.
				mapview = new NMapView(getContext(),extents,false);
				
				addView(mapview);
			
				winds = new WindViewController(getContext(), null);
				winds.setExtents(extents);
				addView(winds);
				
				// The base forecast is disabled while setting up. If the settings allow it, it is
				// re-enabled only after the children are laid out and redrawn.
				if(base.settingsData.windForecast){
					enableForecast = true;			
				}
				// Takes the distance, route and bearing widgets stored by the setters, so those
				// setters must run before this point.
				overview = new NOverlayView(getContext(),extents, dist, route,bearing);
				
				overview.setUndo(undoB);
				overview.setRouteLabel(routeD);
				overview.setRouteLayout(routeLay);
				overview.setSpeedLabel(speedText);
				addView(overview);
			
				overview.setScaleLine(scaleLine);
				overview.setScaleText(scaleText);
				overview.setWinds(winds);
				if(track!=null){
					overview.setTrack(track);
				}
				// The overlay now holds the track and route, and this view drops its own
				// references.
				track = null;
				route = null;
				//margin used for scalebars
				float scale = getContext().getResources().getDisplayMetrics().density;
				// The scale bar is 58 dp wide; at density 2 that is 116 px.
				int scaleLineW = (int) (58* scale);
				Log.e("XX2", " scale "+scale+" lw  "+scaleLineW);
				int centerX = extents.east + (extents.west-extents.east)/2;
				int centerY = extents.south + (extents.north-extents.south)/2;
				
				// Measures between two points offset from the map center by half the bar width in
				// pixels on each axis, converted with metersPerPixel. Because scaleLineW/2 is
				// integer division, 117 px counts as 58 px.
				float dist = NavManager.getDistance(
						(int) (centerX - scaleLineW/2*extents.metersPerPixel),
						(int) (centerY - scaleLineW/2*extents.metersPerPixel),
						(int) (centerX + scaleLineW/2*extents.metersPerPixel),
						(int) (centerY + scaleLineW/2*extents.metersPerPixel));
				SettingsData sd = new SettingsData(getContext().getString(R.string.real_app_name));
				NumberFormat nf = NumberFormat.getInstance();
				String si="";
				// The NM case shows the raw distance, and KM and MI scale it, so getDistance
				// returns nautical miles. Values under 100 keep one decimal; larger values are cut
				// to an integer. Example: 3.4567 nm in KM gives 6.402…, shown as "6.4 km". Any
				// other unit value leaves the label empty.
				switch(sd.distanceUnits){
				case SettingsData.DiUunitKM:
					dist = (float) (dist*1.8522700032);
					if(dist<100){
						nf.setMaximumFractionDigits(1);
						si = nf.format(dist)+" km";
					}else{
						si= ((int)dist)+" km";
					}
					break;
				case SettingsData.DiUunitNM:
					if(dist<100){
						nf.setMaximumFractionDigits(1);
						si = nf.format(dist)+" nm";
					}else{
						si= ((int)dist)+" nm";
					}
					break;
				case SettingsData.DIUunitMI:
					dist = (float) (dist*1.15119004250);
					if(dist<100){
						nf.setMaximumFractionDigits(1);
						si = nf.format(dist)+" mi";
					}else{
						si= ((int)dist)+" mi";
					}
				}
				scaleS = si;
				
				
				
				((MainActivityInterface)owner).getBase().disableForecast();
			}
			mapview.layout(l, t, r, b);
			overview.layout(l, t, r, b);
			winds.layout(l, t, r, b);
			
			
			int left = (getWidth()-extents.maxSide)/2;
			int top = (getHeight()-extents.maxSide)/2;
			int right = ((getWidth()-extents.maxSide)/2)+extents.maxSide;
			int bottom = ((getHeight()-extents.maxSide)/2)+extents.maxSide;
			
			// true forces a full redraw now that the extents and layout are known.
			mapview.checkAndRedraw(true);
			mapview.invalidate();
			if(enableForecast){
				base.enableForecast();
			}
		}
	}
	public WindViewController getWinds() {
		return winds;
	}
	
	/**
	 * Refuses when halving metersPerPixel would go below 0.74. For example, 1.2 would become 0.6
	 * and is refused, while 2 becomes 1 and is allowed. Otherwise each layer is zoomed in.
	 */
	protected void zoomUp(){
		Log.e("MPU",""+extents.metersPerPixel);
		if(extents.metersPerPixel/2 <0.74){
			return;
		}
		mapview.zoomUp();
		overview.zoomUp();
		winds.zoomUp();
	}
	/**
	 * Uses the same 0.74 limit. The overlay follows the map's animation only when the map returns
	 * one.
	 */
	protected void zoomAtPoint(int x, int y){
		if(extents.metersPerPixel/2 <0.74){
			return;
		}
		AnimationSet as = mapview.zoomAtPoint(x, y);
		if(as!=null){
			overview.zoomWithAnimation(as,mapview.getTmpExtents());
		}
		winds.zoomDown();
		
	}
	/**
	 * Refuses when doubling metersPerPixel would exceed extents.getMaxMpu().
	 */
	protected void zoomDown(){
		if(extents.metersPerPixel*2 >extents.getMaxMpu()){
			return;
		}
		mapview.zoomDown();
		overview.zoomDown();
		winds.zoomDown();
		
	}
	@Override
	public void onClick(View v) {
		if(v.equals(apply_ugc_move)){
			if(gps){
				overview.applyUgcMove(tmpPoint.x,tmpPoint.y);
				gps = false;
			}
			else overview.applyUgcMove();
			UgcNetManager.uploadUgcData();
			overview.toggleUGCComponents(0,0,"");
			refreshMap();
		}
		else if(v.equals(cancel_ugc_move)){
			gps = false;
			overview.toggleUGCComponents(0,0,"");
		}
		else if(v.equals(gps_ugc_move)){
			Location l=null;
			try {
				l = NLocationManager.getInstance().getLastGpsLocation();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A fix at exactly 0,0 latitude and longitude is treated as no fix and shows the
			// no-signal alert instead.
			if(l!=null && (l.getLatitude()!=0||l.getLongitude()!=0)){
				gps=true;
				// Converts the fix into map coordinates in tmpPoint; a later Apply press reads
				// them.
				NavManager.latLongToMm(l,tmpPoint);
				overview.moveMirinoOnGps(tmpPoint.x,tmpPoint.y);
			}else{
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setTitle(getContext().getString(R.string.alert_no_gps_signal));
				alert.setMessage(getContext().getString(R.string.alert_wait_gps_signal));
				alert.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {				
						dialog.cancel(); 
					}
				});
				alert.show();
			}
		}
		else	
			switch(v.getId()){
			case R.id.zoomdown:
				zoomDown();
				break;
			case R.id.zoomup:
				zoomUp();
				break;
			}
	}
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		zoomAtPoint((int)e.getX(),(int)e.getY());
		return true;
	}
	protected GestureDetector detector;
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// The result is ignored, and the tap is always reported as handled.
		if(overview.singleTap(e)){
			
		}
		return true;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Saves the map bounds at the start of every gesture before any scroll is applied.
		mapview.saveBounds();
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	protected Point tmpPoint;
	@Override
	public void onLongPress(MotionEvent e) {}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// The map turns the raw finger distance into the scroll it can actually apply. The same
		// values go to the overlay and, cut to int, to the winds, so the layers stay aligned.
		float[] realScroll = mapview.getRealScroll(distanceX, distanceY);
		mapview.scroll(realScroll[0], realScroll[1]);
		overview.scroll(realScroll[0], realScroll[1]);
		winds.scroll((int)realScroll[0], (int)realScroll[1]);
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	protected boolean routeEditing;
	

	
	/**
	 * super.dispatchTouchEvent is never called, so the overlay is the only child that receives
	 * touches directly. If the overlay consumes an event, the detector never sees it. The lift-up
	 * work runs only when neither the overlay nor the detector consumed the event. The method
	 * always returns true.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean catched = false;
		if( overview.dispatchTouchEvent(event)){
			catched = true;
		}
		if(!catched && !detector.onTouchEvent(event) )
			if (event.getAction() == MotionEvent.ACTION_UP){
				doUgcUpdate();
				mapview.checkAndRedraw(false);
				overview.resetScroll();
				winds.resetScroll();

				
				try {
					NLocationManager loc = NLocationManager.getInstance();
					if (loc.isEnabled() && loc.autoCenter) {

						Point gps = loc.getLastGpsPoint();
						Point gpsXy = new Point();
						extents.MMToXy(gps, gpsXy);

						// These are pixel offsets of the GPS position from the view center.
						// Example: width 720 puts the center at 360, and a GPS x of 300 gives 60,
						// which is over 50 and turns auto-center off.
						int diffX = getWidth() / 2 - gpsXy.x;
						int diffY = getHeight() / 2 - gpsXy.y;

						// stop following the GPS once the map was dragged away from it
						if (Math.abs(diffX) > 50 || Math.abs(diffY) > 50) {
							loc.autoCenter = false;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		return true;
	}
	protected float currGoogleScale;
	private Handler mHandler;
	/**
	 * Requests content only when metersPerPixel is at most 13, that is, when zoomed in far enough.
	 */
	private void doUgcUpdate(){
		if(extents.metersPerPixel <= 13)
		{
			UgcNetManager.refreshUGCData(extents, new UgcNetManager.OnUGCRefreshListener() {
				static final String TAG = "UGC";
				
				@Override
				public void onUGCTileLoaded(String path) {
					Log.e("UGC update", path);
					final String inPath = path;
					Log.e("UGC update", path);
					// Tile callbacks are posted to the handler made in the constructor, so the
					// tile update and map refresh run on the thread that built this view.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							NavManager.getInstance().updateUgcTile(inPath);
							refreshMap();
						}
					});
				}
				
				@Override
				public void onUGCTileError(int tilex, int tiley, int errorCode) {
					Log.e("UGC", String.format("Errorcode: %d Coords: (%d,%d)", errorCode, tilex, tiley ));
				}
				
				@Override
				public void onUGCDataLoaded() {
					Log.i(TAG, "UGC data loaded");
				}
				
				@Override
				public void onUGCDataError(int errorCode) {
					Log.e(TAG, String.format("Errorcode: ", errorCode ));
				}
			});
		}
	}
	/**
	 * With zoomed true, auto-center is switched off and the map jumps to the point without
	 * animation. Otherwise the map animates, and the overlay gets that animation and the temporary
	 * extents so it can follow.
	 */
	public void setCenter(Point point, boolean zoomed){
		if(zoomed){
			try {
				NLocationManager.getInstance().autoCenter = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AnimationSet as = null;
		MapInfos tmpex=null;
		
		if(!zoomed){
			as = mapview.setCenter(point);
			tmpex = mapview.getTmpExtents();
		}else{
			mapview.setCenterZoomed(point);
		}
		overview.resetCenter(!zoomed,as,tmpex);
	}
	/**
	 * Always switches off auto-center. It then centers the map without changing the zoom, and the
	 * overlay resets without animation.
	 */
	public void setCenterNA(Point point){
		try {
			NLocationManager.getInstance().autoCenter = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		AnimationSet as = null;
		MapInfos tmpex=null;
		
		mapview.setCenterNotZoomed(point);			
		overview.resetCenter(false,as,tmpex);
	}
	
	
	/**
	 * Moves the map to the zoom level given by mpu, then resets the overlay without animation.
	 */
	public void setCenter(int mpu){
		mapview.setCenterZoomed(mpu);
		
		overview.resetCenter(false,null,null);
	}
	public NOverlayView getOverlayView() {
		return overview;
	}
	public void setDistance(View distance) {
		dist = distance;
		
	}
	public void setRoute(Route r) {
		route = r;
		
	}
	public void toggleRoute(){
		routeEditing = !routeEditing;
	}
	/**
	 * The same object is passed to all three children, and onLayout writes its size fields, so it
	 * must be set before the first layout.
	 */
	public void setExtents(MapInfos mapExtents) {
		extents = mapExtents;
		
	}
	public void setTrack(TrackItem activeT) {
		track = activeT;
		
	}

	public void setUndoButton(Button undo) {
		undoB = undo;
		
	}
	public void setRouteLayout(LinearLayout l) {
		routeLay = l;
	}
	public void setRouteDistance(TextView routeL) {
		routeD = routeL;
	}
	public void setBearing(View bearing) {
		this.bearing = bearing;	
	}
	private Button apply_ugc_move;
	private Button gps_ugc_move;
	private View ugc_move;
	private Button cancel_ugc_move;
	boolean gps=false;
	public void setScaleLine(View scaleLine) {
		this.scaleLine = scaleLine;
	}
	public void setScaleText(View scaleText) {
		this.scaleText = scaleText;
	}
	public void setSpeedText(TextView speedText) {
		this.speedText = speedText;
	}
	/**
	 * Forces a map redraw and rebuilds scaleS the same way as the first layout, using the current
	 * extents and distance-unit setting.
	 */
	public void refreshMap() {
		mapview.checkAndRedraw(true);

		//margin used for scalebars
		float scale = getContext().getResources().getDisplayMetrics().density;
		int scaleLineW = (int) (58* scale);
		Log.e("XX", " scale "+scale+" lw  "+scaleLineW);
		int centerX = extents.east + (extents.west-extents.east)/2;
		int centerY = extents.south + (extents.north-extents.south)/2;
		
		float dist = NavManager.getInstance().getDistance(
				(int) (centerX - scaleLineW/2*extents.metersPerPixel),
				(int) (centerY - scaleLineW/2*extents.metersPerPixel),
				(int) (centerX + scaleLineW/2*extents.metersPerPixel),
				(int) (centerY + scaleLineW/2*extents.metersPerPixel));
		SettingsData sd = new SettingsData(getContext().getString(R.string.real_app_name));
		NumberFormat nf = NumberFormat.getInstance();
		String si="";
		switch(sd.distanceUnits){
		case SettingsData.DiUunitKM:
			dist = (float) (dist*1.8522700032);
			if(dist<100){
				nf.setMaximumFractionDigits(1);
				si = nf.format(dist)+" km";
			}else{
				si= ((int)dist)+" km";
			}
			break;
		case SettingsData.DiUunitNM:
			if(dist<100){
				nf.setMaximumFractionDigits(1);
				si = nf.format(dist)+" nm";
			}else{
				si= ((int)dist)+" nm";
			}
			break;
		case SettingsData.DIUunitMI:
			dist = (float) (dist*1.15119004250);
			if(dist<100){
				nf.setMaximumFractionDigits(1);
				si = nf.format(dist)+" mi";
			}else{
				si= ((int)dist)+" mi";
			}
		}
		scaleS = si;
		
	}
	public void setKey(String skey) {
		key = skey;
	}
}
