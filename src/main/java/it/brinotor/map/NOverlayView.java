package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.settings.SettingsData;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;
import it.brinotor.track.Point3D;
import it.brinotor.track.TrackInterface;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.Vector;

public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener {

	/**
	 * Balloon types kept in baloonType: baloonInfo keeps the details button hidden in showBaloon,
	 * baloonQI makes the button run a quick-info lookup at the anchor, and baloonSearch makes
	 * onClick open details for balNI, or for itemId when balNI is null.
	 */
	public static final int baloonSearch = 0;
	public static final int baloonQI=1;
	public static final int baloonInfo=2;
	/**
	 * Ids accepted by setPin; any other id makes setPin return without changing anything.
	 */
	public static final int PIN1 = 0;
	public static final int PIN2 = 1;
	public int Side;
	/**
	 * extents is the live projection. tmpExtents is the one CanvasView uses to draw the track; it
	 * is pointed at a target projection during animated zooms and set back to extents at the end
	 * of every onDraw.
	 */
	private MapInfos extents,tmpExtents;
	/**
	 * Ratio mapSize/maxSide set by recalculate; getBoundsForView divides projected pixel offsets
	 * by it.
	 */
	private double scaleFactor;
	/**
	 * invalidated makes getBoundsForView reproject from geo points instead of reusing current
	 * bounds, and setViewsInPosition clears it. animateCanvas makes CanvasView.onDraw clear
	 * invalidated while an animated zoom or recentre is running.
	 */
	private boolean invalidated,animateCanvas;
	private Rect tmpRect;
	/**
	 * Views positioned from their geo points. The GPS icon is kept in this list as well, and
	 * refreshMarkers appends it after the database markers.
	 */
	private Vector<GeoIconView> markers;
	public GpsIconView gps;
	/**
	 * Posted on mHandler with a 5 s delay at each GPS fix, so speed is cleared only when no fix
	 * has arrived for 5 s.
	 */
	private SpeedRemover speedRemover;
	private Handler mHandler;
	/**
	 * Set by the zoom and recentre calls and cleared in onAnimationEnd; while it is set, further
	 * zoom requests and gpsUpdated do nothing.
	 */
	private boolean animationGoing;
	private TrackInterface track;
	/**
	 * Two sight views that moveMirino moves together. mirino2 does not draw its text, and onTouch
	 * lets only mirino be dragged.
	 */
	private UgcSight mirino,mirino2;
	private Button apply_ugc_move,cancel_ugc_move,gps_ugc_move,undo;
	private TextView distance,bearing,text,subText,speedText;
	private TextView routeL;
	private LinearLayout routeLay;
	/**
	 * Views of the active route's points in route order. CanvasView joins the centres of
	 * consecutive views with lines, and doQuickInfo hit-tests those same legs.
	 */
	private Vector<WayPointView> waypoints;
	private TrackItem activeTrack;
	private Route activeR;
	private boolean routeEditing;
	/**
	 * startP is reused as scratch for the current touch position; baloonPoint is the balloon
	 * anchor in the extents' map coordinates.
	 */
	private Point startP,baloonPoint;
	private View scaleLine,scaleText,ugc_move;
	private ImageView arrow;
	private CanvasView canvasView;
	private WindViewController winds;
	/**
	 * distanceUnits holds one of the SettingsData unit constants and picks the label format in
	 * setViewsInPosition and setDistanceForPins.
	 */
	private int distanceUnits,baloonType,wp_height,wp_width;
	/**
	 * Scroll accumulated since the last setViewsInPosition, which adds it to every child's bounds
	 * and then resets it to 0.
	 */
	public double offsetX,offsetY;
	/**
	 * Balloon part rectangles in pixels relative to the balloon's top-left corner, built once in
	 * initializeBaloonComponents; arrowRect holds only the arrow's size.
	 */
	private Rect balRect,balIbRect,balTextRect,balIconRect,balSubTextRect,arrowRect;
	private WindCustomImageView icon;
	/**
	 * Scratch result of projecting baloonPoint, which the placement code then shifts to the
	 * balloon's top-left corner.
	 */
	private Point destPoint;
	public ImageButton moreDetailsImgBtn;
	/**
	 * Search result shown by a baloonSearch balloon; when it is null, onClick loads the database
	 * item with itemId instead.
	 */
	public NavItem balNI;
	private NumberFormat nf;
	private int ugc_x,ugc_y;
	private String ugc_url;
	private GeoIcon gpsd;
	public PinView pin1,pin2;
	/**
	 * The pin or sight grabbed on ACTION_DOWN; it is cleared on ACTION_UP and on any action that
	 * is not down, move or up.
	 */
	private PinView selectedPin;
	public Point origin;
	/**
	 * Static, so every instance shares it; enableEditing sets it and disableEditing clears it.
	 */
	public static boolean editingRoute;
	public int itemId;

	/**
	 * The context must be an Activity whose layout contains R.id.moveLayout. Children are added in
	 * a fixed order: the canvas first, so it draws beneath everything else, then the GPS icon,
	 * pins and sights, then markers and balloon parts. A pin pair saved in SavedData is restored
	 * at the end.
	 */
	public NOverlayView(Context context,MapInfos extents,View distance,Route r,View bearing) {
		super(context);
		
		// The UGC move controls start hidden; toggleUGCComponents shows and hides them together
		// with the sights.
		ugc_move=((Activity)context).findViewById(R.id.moveLayout);
		ugc_move.setVisibility(View.INVISIBLE);
		this.speedRemover=new SpeedRemover();
		mHandler=new Handler();
		this.animationGoing=false;
		this.track=null;

		this.distance=(TextView)distance;
		this.bearing=(TextView)bearing;
		// With no route, waypoints stays null, and every loop over waypoints checks for that.
		if(r!=null){
			activeR=r;
			waypoints=r.getPointViews(getContext());
		}
		bearing.setVisibility(View.INVISIBLE);
		this.distance.setVisibility(View.INVISIBLE);
		this.animateCanvas=false;
		this.invalidated=true;
		this.extents=extents;
		// Both fields refer to the same projection until an animated zoom gives tmpExtents a
		// target.
		this.tmpExtents=extents;
		this.scaleFactor=1;
		// CanvasView's constructor also creates tmpRect, which getBoundsForView callers and the
		// hit tests use as scratch, so the canvas must be built before refreshMarkers runs.
		canvasView=new CanvasView(context);
		addView(canvasView);
		this.markers=new Vector<GeoIconView>();
		// Distance units are read once here; setDistanceUnits changes them later.
		SettingsData s = new SettingsData(context.getString(R.string.real_app_name));
		distanceUnits=s.distanceUnits;
		// If getting the last GPS point throws, the exception is only printed and construction
		// continues.
		try {
			gpsd=new GeoIcon(NLocationManager.getInstance().getLastGpsPoint().x, NLocationManager.getInstance().getLastGpsPoint().y,-1,R.drawable.gps,"", "");
			gps = new GpsIconView(context, gpsd);
			addView(gps);
			markers.add(gps);
			// Gives the GPS icon an initial size from the gps drawable before its first positioned
			// layout.
			gps.layout(0, 0,context.getResources().getDrawable(R.drawable.gps).getIntrinsicHeight(), context.getResources().getDrawable(R.drawable.gps).getIntrinsicWidth());
			gps.setVisibility(View.INVISIBLE);
			// Registers this view for gpsUpdated callbacks.
			NLocationManager.getInstance().addListener(this);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		//Mirino UGC
		pin1 = PinView.create(context,-1000000,0);
		pin2 = PinView.create(context,1000000,0);
		this.mirino = UgcSight.create(context,-1000000,0);
		mirino2=UgcSight.create(context, 100000, 0);
		this.mirino2.setDrawText(false);
		this.pin1.setVisibility(INVISIBLE);
		this.pin2.setVisibility(INVISIBLE);
		this.mirino.setVisibility(INVISIBLE);
		this.mirino2.setVisibility(INVISIBLE);
		this.startP = new Point();
		addView(pin1);
		addView(pin2);
		addView(mirino);
		addView(mirino2);
		// onTouch consumes touches only while the pins or the sight are visible, so otherwise
		// touches reach the map.
		setOnTouchListener(this);
		// refreshMarkers removes every marker, including the GPS icon added above, and adds the
		// GPS icon back at the end, so it is listed exactly once.
		this.refreshMarkers();
		this.initializeBaloonComponents();
		
		// If the saved state had the measuring pins enabled, they are shown again with pin 1 at
		// the saved start and pin 2 at the saved end.
		SavedData sd=new SavedData(context.getString(R.string.real_app_name));
		if(sd.stateReaded()){
			if(sd.distEnabled){
				this.togglePins();
				movePins(sd.x1, sd.y1,sd.x2,sd.y2);
				// togglePins may have attached pin 1 to the GPS fix; the saved pair comes back as
				// free pins, so pin 1 is detached and given the plain pin icon.
				this.pin1.connected=false;
				this.pin1.setIconId(R.drawable.pin);
			}
		}

		try {
			NLocationManager loc=NLocationManager.getInstance();
			// A last fix equal to (0,0) is treated as having no fix yet, so the GPS icon stays
			// hidden.
			if(loc.getLastGpsPoint().equals(new Point(0,0)))
				this.gps.setVisibility(INVISIBLE);
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
	}

	/**
	 * Creates the balloon background, icon, text, subtext, details button and arrow as direct
	 * children, all hidden, and sizes their rectangles in density-scaled pixels from a 200 by 70
	 * dp layout.
	 */
	private void initializeBaloonComponents() {

		this.baloonPoint = new Point(0, 0);
		this.destPoint = new Point();
		this.balRect=new Rect(); 
		this.balIbRect=new Rect(); 
		this.balIconRect=new Rect(); 
		this.balSubTextRect=new Rect(); 
		this.balTextRect=new Rect(); 
		this.arrowRect=new Rect(); 


		int bWidth=200;
		int bHeight=70;
		int btop=0;
		int bLeft=0;

		// Example at density 2: balRect becomes 0,0,400,140 and the icon box becomes 10,10,76,76.
		float scale = this.getContext().getResources().getDisplayMetrics().density;

		this.balRect.set((int)(bLeft * scale),(int)(btop * scale),(int) ((bLeft + bWidth) * scale),(int) ((btop + bHeight) * scale));

		this.balIconRect.set((int)((bLeft + 5) * scale),(int)((btop + 5) *scale),(int) ((bLeft + 5 + 33) * scale),(int) ((btop + 5 + 33) * scale));

		this.balTextRect.set((int) ((bLeft + 38) * scale), (int)((btop + 5) * scale),(int) ((bLeft + 38 + 130) * scale),(int) ((btop + 45) * scale));

		// The details button sits right of the text, from 173 to 198 dp across and 20 to 45 dp
		// down.
		this.balIbRect.set((int) ((bLeft + 168 + 5) * scale),(int) ((btop + 20) * scale),(int) ((bLeft + 168 + 5 + 25) * scale),(int) ((btop + 45) * scale));

		// The subtext row spans 5 to 190 dp across and 45 to 65 dp down, under the icon and text.
		this.balSubTextRect.set((int) ((bLeft + 5) * scale),(int) ((btop + 45) * scale),(int) ((bLeft + bWidth- 10) * scale),(int) ((btop + bHeight - 5) * scale));

		// The arrow is 30 by 40 dp; its left and top are 0, so it is centred on the anchor later.
		this.arrowRect.set((int) (0 * scale), (int) (0 * scale), (int) (30 * scale),(int) (40 * scale));


		this.icon = new WindCustomImageView(this.getContext(), null, 0);
		this.icon.setImageDrawable(this.getResources().getDrawable(R.drawable.marina));

		this.icon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		this.text = new TextView(this.getContext());
		// Sample content that setBaloon replaces before the balloon is ever shown.
		this.text.setText("Marina \"Example Harbour\"");
		this.text.setVerticalScrollBarEnabled(true);
		this.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		this.text.setTextColor(this.getResources().getColor(R.color.non_whiteBack_text));
		
		this.moreDetailsImgBtn = new ImageButton(this.getContext());
		this.moreDetailsImgBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.arrow2)); 
		this.subText = new TextView(this.getContext());
		this.subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		this.subText.setText("44° 6.155 N - 9° 49.831 E");
		this.subText.setGravity(Gravity.CENTER);
		this.subText.setTextColor(this.getResources().getColor(R.color.non_whiteBack_text));
		
		this.text.setGravity(Gravity.CENTER);
		// The background is added before the other balloon parts so they draw over it;
		// setBaloonInPosition raises them again in the same order.
		this.baloon = new Baloon(this.getContext());
		this.addView(this.baloon);

		this.addView(this.icon);
		this.addView(this.text);
		this.addView(this.moreDetailsImgBtn);
		this.addView(this.subText);
		this.arrow = new ImageView(this.getContext());
		this.arrow.setImageDrawable(this.getResources().getDrawable(R.drawable.baloonarrowdown));
		this.addView(this.arrow);

		this.baloon.setVisibility(INVISIBLE); 
		this.arrow.setVisibility(INVISIBLE);
		this.text.setVisibility(INVISIBLE);
		this.subText.setVisibility(INVISIBLE);
		this.moreDetailsImgBtn.setVisibility(INVISIBLE);
		this.icon.setVisibility(INVISIBLE);

		// Taps on the details button reach onClick, which acts according to baloonType.
		this.moreDetailsImgBtn.setOnClickListener(this); 
	}

	private Baloon baloon;	

	/**
	 * Anchors the balloon at map point (x, y), sets its icon and texts, shows it and places it. An
	 * icon id of 0 or -1 uses nil_icon. A baloonInfo balloon does not change the details button's
	 * visibility; other types show it.
	 */
	public void setBaloon(int x,int y,int icId,String txt,String subTxt,int type,String balNI){
		// Makes setBaloonInPosition project baloonPoint afresh instead of shifting the previous
		// layout.
		this.invalidated = true;
		baloonType=type;
		if(type==baloonInfo){
			baloonPoint.x=x;
			baloonPoint.y=y;

			if(icId!=0&&icId!=-1)
				this.icon.setImageDrawable(this.getResources().getDrawable(icId));
			else
				this.icon.setImageDrawable(this.getResources().getDrawable(R.drawable.nil_icon));
			// Clears any rotation left from a wind balloon, whose icon singleTap rotates to the
			// wind angle.
			this.icon.setRotation(0);

			this.text.setText(txt);

			this.subText.setText(subTxt);

			this.baloon.setVisibility(VISIBLE); 
			this.arrow.setVisibility(VISIBLE);
			this.text.setVisibility(VISIBLE);
			this.subText.setVisibility(VISIBLE);
			this.icon.setVisibility(VISIBLE);

			this.setBaloonInPosition();
		}
		else{
			baloonPoint.x=x;
			baloonPoint.y=y;

			if(icId!=0&&icId!=-1)
				this.icon.setImageDrawable(this.getResources().getDrawable(icId));
			else
				this.icon.setImageDrawable(this.getResources().getDrawable(R.drawable.nil_icon));
			this.icon.setRotation(0);

			this.text.setText(txt);

			this.subText.setText(subTxt);

			this.baloon.setVisibility(VISIBLE); 
			this.arrow.setVisibility(VISIBLE);
			this.text.setVisibility(VISIBLE);
			this.subText.setVisibility(VISIBLE);
			this.moreDetailsImgBtn.setVisibility(VISIBLE);	
			this.icon.setVisibility(VISIBLE);
			this.setBaloonInPosition();
		}
	}

	/**
	 * Works out where the balloon will sit after a zoom, using the same above-or-below choice as
	 * setBaloonInPosition but no edge clamping. If the left edge moves by 5 px or more, it runs
	 * one translate on the balloon, icon, arrow, text and subtext.
	 */
	private void animateBaloon() {
		Log.e("BA","BALOON ANIMATION");
		this.extents.MMToXy(this.baloonPoint, this.destPoint);

		final float scale = this.getContext().getResources().getDisplayMetrics().density;

		// btop is the balloon's top edge if it were placed above the anchor: anchor y plus pending
		// scroll, minus the balloon height and half the arrow height. Example at density 2 with no
		// offset and anchor y 200: 200 - (140 + 40) = 20, which is above 0, so the balloon goes
		// above.
		int btop = (int) (this.balRect.top + this.destPoint.y
				+ this.offsetY)
				- (this.balRect.bottom + this.arrowRect.bottom / 2);

		// 0 * scale is 0, so the test is just whether the balloon would start below the top edge.
		if (btop > (0 * scale)) { // Baloon e arrow in alto
			this.destPoint.x -= this.balRect.right / 2;
			this.destPoint.y -= (this.balRect.bottom  + this.arrowRect.bottom / 2);

		} else {
			this.destPoint.x -= this.balRect.right / 2;
			this.destPoint.y += this.arrowRect.bottom / 2;
		}
		int newbl=this.balRect.left + this.destPoint.x;
		int newbt=this.balRect.top + this.destPoint.y;

		// Moves under 5 px are not animated; onAnimationEnd lays the balloon out in its final
		// place anyway.
		if(Math.abs(newbl-this.baloon.getLeft())>=5){

			// The deltas are measured from the balloon's current position; the other parts share
			// its offset, so clones of the same set move them by the same amount.
			TranslateAnimation ta=new TranslateAnimation(Animation.ABSOLUTE,0f,Animation.ABSOLUTE,newbl-this.baloon.getLeft(),Animation.ABSOLUTE,0f,Animation.ABSOLUTE,newbt-this.baloon.getTop());
			Log.e("TRANSL BAL",((newbl-this.baloon.getLeft())+" "+(newbt-this.baloon.getTop())));
			AnimationSetCloneable as= new AnimationSetCloneable(true);
			as.addAnimation(ta);
			as.setDuration(MapInfos.ANIMATION_TIME);
			this.baloon.startAnimation(as);
			this.icon.startAnimation(as.clone());
			this.arrow.startAnimation(as.clone());
			this.text.startAnimation(as.clone());
			this.subText.startAnimation(as.clone());
		}
	}

	/**
	 * When invalidated is set, this projects the anchor and centres the arrow on it. The balloon
	 * goes above the anchor if it fits below the top edge, otherwise below it, with the arrow and
	 * background flipped to match. It is then clamped horizontally and each part is laid out. When
	 * invalidated is clear, every part only shifts by the pending scroll offset. In both cases the
	 * balloon parts are raised above the markers.
	 */
	private void setBaloonInPosition() {

		if (this.invalidated) {
			Log.e("SET BAL","POSITION");
			this.extents.MMToXy(this.baloonPoint, this.destPoint);

			final float scale = this.getContext().getResources().getDisplayMetrics().density;

			// arrowRect's left and top are 0, so this is the projected anchor itself.
			int arrowCenterX = this.arrowRect.left + this.destPoint.x;
			int arrowCenterY = this.arrowRect.top + this.destPoint.y;

			this.arrow.layout(arrowCenterX
					- (this.arrowRect.right - this.arrowRect.left) / 2,
					arrowCenterY
					- (this.arrowRect.bottom - this.arrowRect.top) / 2,
					arrowCenterX
					+ (this.arrowRect.right - this.arrowRect.left) / 2,
					arrowCenterY
					+ (this.arrowRect.bottom - this.arrowRect.top) / 2);
			// Same fit test as in animateBaloon.
			int btop = (int) (this.balRect.top + this.destPoint.y
					+ this.offsetY)
					- (this.balRect.bottom + this.arrowRect.bottom / 2);

			// Above the anchor: the balloon is centred horizontally on it, with its bottom half an
			// arrow height above it.
			if (btop > (0 * scale)) { // Baloon e arrow in alto
				this.destPoint.x -= this.balRect.right / 2;
				this.destPoint.y -= (this.balRect.bottom  + this.arrowRect.bottom / 2);
				this.arrow.setImageDrawable(this.getResources().getDrawable(R.drawable.baloonarrowdown));
				this.baloon.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.baloon));

			} else {
				// Below the anchor: the balloon's top is half an arrow height below it.
				this.destPoint.x -= this.balRect.right / 2;
				this.destPoint.y += this.arrowRect.bottom / 2;
				this.arrow.setImageDrawable(this.getResources().getDrawable(R.drawable.baloonarrowup));
				this.baloon.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.baloonreverted));
			}

			// Left clamp: moves the balloon's left edge to 0, but never past 5 dp left of the
			// arrow's left side, so the arrow still points into the balloon. Example at density 2
			// with the anchor at x 20: the arrow's left is -10, and 0 is greater than -10 - 10, so
			// the balloon's left becomes -20.
			if (this.balRect.left + this.destPoint.x + this.offsetX < 0) {
				int tmp = (int) (-this.offsetX - this.balRect.left);
				if (this.balRect.left + tmp + this.offsetX > arrowCenterX
						- (this.arrowRect.right - this.arrowRect.left) / 2
						- 5 * scale) {
					tmp = (int) (arrowCenterX
							- (this.arrowRect.right - this.arrowRect.left) / 2
							- this.balRect.left - this.offsetX - 5 * scale);
				}
				this.destPoint.x = tmp;
			}
			// Right clamp, mirroring the left one: the right edge goes to getRight(), but stays at
			// least 5 dp right of the arrow's right side.
			if (this.balRect.right + this.destPoint.x + this.offsetX > this.getRight()) {

				int tmp = (int) (-this.offsetX - (this.balRect.right - this.getRight()));
				if (this.balRect.right + tmp + this.offsetX < (this.arrowRect.right - this.arrowRect.left) / 2
						+ arrowCenterX + 5 * scale) {
					tmp = (int) (-this.offsetX - this.balRect.right
							+ arrowCenterX
							+ (this.arrowRect.right - this.arrowRect.left) / 2 + 5 * scale);
				}
				this.destPoint.x = tmp;
			}

			this.baloon.layout(
					(int) (this.balRect.left + this.destPoint.x + this.offsetX),
					(int) (this.balRect.top + this.destPoint.y + this.offsetY),
					(int) (this.balRect.right + this.destPoint.x + this.offsetX),
					(int) (this.balRect.bottom + this.destPoint.y + this.offsetY));

			this.icon.layout(
					(int) (this.balIconRect.left + this.destPoint.x + this.offsetX),
					(int) (this.balIconRect.top + this.destPoint.y + this.offsetY),
					(int) (this.balIconRect.right + this.destPoint.x + this.offsetX),
					(int) (this.balIconRect.bottom + this.destPoint.y + this.offsetY));
			this.text.layout(
					(int) (this.balTextRect.left + this.destPoint.x + this.offsetX),
					(int) (this.balTextRect.top + this.destPoint.y + this.offsetY),
					(int) (this.balTextRect.right + this.destPoint.x + this.offsetX),
					(int) (this.balTextRect.bottom + this.destPoint.y + this.offsetY));
			this.subText.layout((int) (this.balSubTextRect.left
					+ this.destPoint.x + this.offsetX),
					(int) (this.balSubTextRect.top + this.destPoint.y + this.offsetY),
					(int) (this.balSubTextRect.right + this.destPoint.x + this.offsetX),
					(int) (this.balSubTextRect.bottom + this.destPoint.y + this.offsetY));
			this.moreDetailsImgBtn.layout((int) (this.balIbRect.left
					+ this.destPoint.x + this.offsetX),
					(int) (this.balIbRect.top + this.destPoint.y + this.offsetY),
					(int) (this.balIbRect.right + this.destPoint.x + this.offsetX),
					(int) (this.balIbRect.bottom + this.destPoint.y + this.offsetY));

		}else{
			// Only scrolling has happened since the last placement, so each part moves by the
			// offset and keeps its clamped position.
			this.baloon.layout((int)(this.baloon.getLeft()+ this.offsetX) ,
					(int)(this.baloon.getTop()+ this.offsetY) ,
					(int)(this.baloon.getRight()+ this.offsetX) ,
					(int)(this.baloon.getBottom()+ this.offsetY) );

			this.icon.layout((int)(this.icon.getLeft()+ this.offsetX) ,
					(int)(this.icon.getTop()+ this.offsetY) ,
					(int)(this.icon.getRight()+ this.offsetX) ,
					(int)(this.icon.getBottom()+ this.offsetY) );

			this.text.layout((int)(this.text.getLeft()+ this.offsetX) ,
					(int)(this.text.getTop()+ this.offsetY) ,
					(int)(this.text.getRight()+ this.offsetX) ,
					(int)(this.text.getBottom()+ this.offsetY) );

			this.subText.layout((int)(this.subText.getLeft()+ this.offsetX) ,
					(int)(this.subText.getTop()+ this.offsetY) ,
					(int)(this.subText.getRight()+ this.offsetX) ,
					(int)(this.subText.getBottom()+ this.offsetY) );

			this.moreDetailsImgBtn.layout((int)(this.moreDetailsImgBtn.getLeft()+ this.offsetX) ,
					(int)(this.moreDetailsImgBtn.getTop()+ this.offsetY) ,
					(int)(this.moreDetailsImgBtn.getRight()+ this.offsetX) ,
					(int)(this.moreDetailsImgBtn.getBottom()+ this.offsetY) );

			this.arrow.layout((int)(this.arrow.getLeft()+ this.offsetX) ,
					(int)(this.arrow.getTop()+ this.offsetY) ,
					(int)(this.arrow.getRight()+ this.offsetX) ,
					(int)(this.arrow.getBottom()+ this.offsetY) );


		}
		// Raised in this order so the background is lowest and the icon ends on top.
		this.bringChildToFront(this.baloon);
		this.bringChildToFront(this.arrow);
		this.bringChildToFront(this.text);
		this.bringChildToFront(this.subText);
		this.bringChildToFront(this.moreDetailsImgBtn);
		this.bringChildToFront(this.icon);

	}


	/**
	 * Recomputes the projection origin, repositions every child and stretches the canvas over the
	 * bounds it is given.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		this.recalculate();
		this.setViewsInPosition();
		canvasView.layout(left, top, right, bottom);
		this.wp_width=right-left/12;
		this.wp_height=bottom-top/12;
		// Leaves wp_width and wp_height equal, both at the smaller of the two values.
		if(wp_width<wp_height)
			this.wp_height=wp_width;
		else
			this.wp_width=wp_height;	
	}

	/**
	 * Sets scaleFactor and the projection origin so the maxSide square map is centred in this
	 * view, then marks every child for reprojection. Example with maxSide 1000, width 800,
	 * scaleFactor 1 and 10 per pixel: originX = west + (10 * 200) / 2 = west + 1000. originY is
	 * subtracted from north because screen y grows downward.
	 */
	private void recalculate(){
		this.scaleFactor = (extents.mapSize/(double)extents.maxSide) ;
		extents.originX=extents.west+(int)((extents.metersPerPixel*((extents.maxSide-getWidth())*scaleFactor))/2);
		extents.originY=extents.north-(int)((extents.metersPerPixel*((extents.maxSide-getHeight())*scaleFactor))/2);
		this.invalidated=true;
	}

	/**
	 * Returns the database ids of overlay items under view point (x, y), each followed by '|', and
	 * always ends with -1. Markers are checked first, then the active track's visible segments,
	 * then the legs of the active route. A track without a positive dbId adds its file name
	 * instead. Example: markers 12 and 40 are hit and so is route 7, giving "12|40|7|-1".
	 */
	public String doQuickInfo(int x, int y){
		String res="";
		Point touch=new Point(x,y);
		for(int i=0;i<markers.size();i++){
			markers.elementAt(i).getHitRect(tmpRect);
			// Markers with dbId 0 or less are never reported, even when hit.
			if(tmpRect.contains(x, y)&&markers.elementAt(i).item.dbId>0){
				res+=markers.elementAt(i).item.dbId+"|";
			}
		}

		if(activeTrack!=null&&activeTrack.getTrack().getPointCount()>1){
			// segments[i][j] is one polyline of track points inside the current bounds; polylines
			// with fewer than two points have no segment to test.
			Point3D[][][] segments=track.getPointsInsideRect(new Point3D(this.extents.west,this.extents.south,0),new Point3D(this.extents.east,this.extents.north,0),10);

			boolean found=false;

			for(int i=0;i<segments.length;i++){
				for(int j=0;j<segments[i].length;j++){
					if(segments[i][j].length<2)
						continue;
					Point3D p3=segments[i][j][0];
					Point gp=new Point();
					this.extents.MMToXy(p3, gp);
					int oldx=gp.x;
					int oldy=gp.y;
					for(int k=1;k<segments[i][j].length;k++){
						p3=segments[i][j][k];
						this.extents.MMToXy(p3, gp);
						// Once a segment is hit, found stays true for the rest of this polyline,
						// and the loop over j stops. Any later polylines keep it true, so one hit
						// anywhere reports the track.
						if(found||isPointNearSegment(touch, new Point(oldx,oldy), gp)){						
							found=true;
						}
						else
							found=false;
						oldx=gp.x;
						oldy=gp.y;
					}
					if(found)
						break;
				}
			}
			if(found){
				if(activeTrack.dbId>0)
					res+=activeTrack.dbId+"|";
				else
					res+=activeTrack.getTrack().getFilename();	
			}
		}

		if(activeR!=null){
			boolean found=false;

			WayPointView wp1;
			WayPointView wp2;

			Point tmpA=new Point();
			Point tmpB=new Point();

			// Each leg joins the centres of consecutive waypoint views, matching the lines
			// CanvasView draws.
			for(int i=0;i<waypoints.size()-1;i++){

				wp1=waypoints.elementAt(i);
				wp2=waypoints.elementAt(i+1);
				// Both bounds calls write into tmpRect, so x1 and y1 are read before the second
				// call overwrites it.
				Rect wp1R=getBoundsForView(wp1, this.tmpRect);
				final int x1=wp1R.left+wp1.getWidth()/2;
				final int y1=wp1R.top+wp1.getHeight()/2;
				Rect wp2R=getBoundsForView(wp2, this.tmpRect);
				final int x2=wp2R.left+wp2.getWidth()/2;
				final int y2=wp2R.top+wp2.getHeight()/2;	
				tmpA.x=x1;
				tmpA.y=y1;
				tmpB.x=x2;
				tmpB.y=y2;
				found=isPointNearSegment(touch, tmpA, tmpB);
				if(found)
					break;
			}
			if(found)
				res+=activeR.dbId+"|";
		}
		return res+"-1";
	}

	/**
	 * True when T lies within 20 px of the line through A and B and inside the segment's bounding
	 * box widened by 20 px. The box test rejects most points cheaply. If A and B coincide, b is 0,
	 * the division gives NaN, and the result is false.
	 */
	private boolean isPointNearSegment(Point pointT, Point A, Point B) {
		int flex=20;
		Point pointA=null;
		Point pointB=null;
		// Orders the endpoints by x so the range test can run from pointA.x to pointB.x.
		if(A.x>B.x){
			pointA=B;
			pointB=A;
		}
		else{
			pointA=A;
			pointB=B;
		}
		float min,max;
		if(pointA.y<pointB.y){
			min=pointA.y;
			max=pointB.y;
		}
		else{
			min=pointB.y;
			max=pointA.y;
		}
		boolean res=false;
		// Example: A(0,0), B(100,0), T(50,10) passes the box test; a and c are about 50.99 and b
		// is 100, so the height is 10, which is under 20, and the result is true.
		if(pointT.x>=pointA.x-flex&&pointT.x<=pointB.x+flex&&!(pointT.y<min-flex)&&!(pointT.y>max+flex)){
			double distanceLineTouch;
			double b = Math.sqrt((((A.x - B.x)*(A.x - B.x))+((A.y - B.y)*(A.y - B.y))));
			double a =Math.sqrt((((A.x - pointT.x)*(A.x - pointT.x))+((A.y - pointT.y)*(A.y - pointT.y))));
			double c =Math.sqrt((((B.x - pointT.x)*(B.x - pointT.x))+((B.y - pointT.y)*(B.y - pointT.y))));		
			double per = (a + b + c) / 2;
			// Heron's formula: the triangle's height over side b is twice its area divided by b
			distanceLineTouch = (2 * (Math.sqrt(per * (per - a) * (per - b) * (per - c)))) / b;
			res= distanceLineTouch< flex;						
		}
		return res;
	}

	/**
	 * Hides every balloon part but keeps its content and position, so showBaloon can bring it
	 * back.
	 */
	public void hideBaloon(){
		this.baloon.setVisibility(View.INVISIBLE);
		this.icon.setVisibility(View.INVISIBLE);
		this.text.setVisibility(View.INVISIBLE);
		this.subText.setVisibility(View.INVISIBLE);
		this.moreDetailsImgBtn.setVisibility(View.INVISIBLE);
		this.arrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Lays out every child at its bounds plus the pending scroll offset, then clears the offset
	 * and invalidated, and rewrites the scale label for the current zoom. Callers that change
	 * geometry call recalculate first so the bounds are reprojected.
	 */
	private void setViewsInPosition(){
		// A visible balloon is hidden while it is placed and then shown again; showBaloon restores
		// the details button only for types other than baloonInfo.
		if(baloon!=null&&baloon.getVisibility()==View.VISIBLE){
			this.hideBaloon();
		this.setBaloonInPosition();
			this.showBaloon();
		}

		
		if(waypoints!=null){
			for(int i=0;i<waypoints.size();i++){
				// Route views from the Route are attached to this group the first time they are
				// laid out.
				if(waypoints.elementAt(i).getParent()!=this)
					addView(waypoints.elementAt(i));
				Rect tmp=getBoundsForView(waypoints.elementAt(i), tmpRect);
				
				// The offsets are truncated to whole pixels before being added.
				waypoints.elementAt(i).layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
				waypoints.elementAt(i).invalidate();			
			}

		}
		for(int i=0;i<markers.size();i++){
			Rect tmp=getBoundsForView(markers.elementAt(i), tmpRect);
			markers.elementAt(i).layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
			markers.elementAt(i).invalidate();
		}
		Rect tmp=getBoundsForView(pin1, tmpRect);

		pin1.layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
		pin1.invalidate();

		tmp=getBoundsForView(pin2, tmpRect);
		pin2.layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
		pin2.invalidate();

		tmp=getBoundsForView(mirino, tmpRect);
		mirino.layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
		mirino.invalidate();

		tmp=getBoundsForView(mirino2, tmpRect);
		mirino2.layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
		mirino2.invalidate();

		canvasView.invalidate();

		// Reset only after every child has moved, so each offset is applied once. CanvasView keeps
		// its own offsets, which only resetScroll clears.
		offsetX = 0;
		offsetY = 0;
		this.invalidated=false;
		// nf is shared with setDistanceForPins; each branch below sets its fraction digits before
		// it formats.
		if(nf==null)
			nf=NumberFormat.getInstance();
		// Runs only after setScaleLine has been called; scaleText must also be set by then,
		// because it is cast to TextView.
		if(scaleLine!=null){	
			final float scale = this.getContext().getResources().getDisplayMetrics().density;
			final int scaleLineW = (int) (58 * scale);	
			// Midpoint of the extents, where the scale bar is measured.
			final int centerX=extents.east + ((extents.west-extents.east)/2);
			final int centerY=extents.south + ((extents.north-extents.south)/2);	
			// d is half the scale bar's width in map units: 29 dp in pixels times metersPerPixel,
			// times mapSize/maxSide. Example at density 1 with 10 per pixel and scaleFactor 1: d =
			// 290.
			double d=((scaleLineW/2)*extents.metersPerPixel)/((float)extents.maxSide/extents.mapSize);

			// Distance across the whole bar from NavManager.getDistance; the NM case shows it
			// without conversion, so it is in nautical miles.
			float dist=NavManager.getDistance((int)(centerX-d), centerY,(int)(centerX+d), centerY);
			String dbgText="";
			TextView scaleLabel=(TextView)scaleText;

			switch(distanceUnits){
			// Example: 0.3 NM times 1.85227 is about 0.556, which is under 1, so it is shown with
			// up to two decimals as 0.56 km.
			case SettingsData.DiUunitKM:
				dist*=1.8522700032;
				if(dist<1){
					nf.setMaximumFractionDigits(2);
					scaleLabel.setText(nf.format(dist)+" km");
				}else if(dist<100){
					nf.setMaximumFractionDigits(1);
					scaleLabel.setText(nf.format(dist)+" km");
				}
				else{
					dbgText=(int) (dist)+" km";
					scaleLabel.setText(dbgText);
				}
				break;
			case SettingsData.DiUunitNM:
				// Below 0.1 NM the label switches to feet at 6076 ft per NM; for example, 0.05 NM
				// becomes 303 ft after truncation.
				if(dist<0.1){
					scaleLabel.setText((int) (dist*6076)+" ft");
				}else if(dist<1){
					nf.setMaximumFractionDigits(2);
					scaleLabel.setText(nf.format(dist)+" NM");
				}else if(dist<100){
					nf.setMaximumFractionDigits(1);
					scaleLabel.setText(nf.format(dist)+" NM");
				}
				else{
					nf.setMaximumFractionDigits(0);
					scaleLabel.setText(nf.format(dist)+" NM");
				}
				break;
			case SettingsData.DIUunitMI:
				dist*=1.1511900425;
				if(dist<1){
					nf.setMaximumFractionDigits(2);
					scaleLabel.setText(nf.format(dist)+" mi");
				}else if(dist<100){
					nf.setMaximumFractionDigits(1);
					scaleLabel.setText(nf.format(dist)+" mi");
				}
				else{
					nf.setMaximumFractionDigits(0);
					scaleLabel.setText(nf.format(dist)+" mi");
				}
				break;

			}
			scaleLabel.invalidate();
		}
		this.animateCanvas=false;
	}
	
	/**
	 * Makes the parts visible again without laying them out; the details button appears only for
	 * search and quick-info balloons.
	 */
	public void showBaloon(){
		this.baloon.setVisibility(VISIBLE); 
		this.icon.setVisibility(VISIBLE);
		this.text.setVisibility(VISIBLE);
		this.subText.setVisibility(VISIBLE);
		if(baloonType!=baloonInfo)
			this.moreDetailsImgBtn.setVisibility(VISIBLE);
		this.arrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Writes into out and returns it. When invalidated is clear, these are the view's current
	 * layout bounds. Otherwise the geo point is projected: pixel x = (x - originX) /
	 * metersPerPixel / scaleFactor, and pixel y is measured down from originY. A box of the view's
	 * suggested minimum size is then centred there. Example: x = originX + 500 at 10 per pixel,
	 * scale 1 and minimum width 32 gives left 34 and right 66.
	 */
	private Rect getBoundsForView(GeoItemsView view,Rect out){
		if(!invalidated)
			out.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		else{

			Point geoPoint=view.getPoint();
			int newLeft=(int)(((geoPoint.x-extents.originX)/extents.metersPerPixel)/scaleFactor);
			int newTop=(int)(((extents.originY-geoPoint.y)/extents.metersPerPixel)/scaleFactor);
			newLeft-=view.getSuggestedMinimumWidth()/2;
			int newRight=newLeft+view.getSuggestedMinimumWidth();
			newTop-=view.getSuggestedMinimumHeight()/2;
			int newBottom = newTop + view.getSuggestedMinimumHeight();

			out.set(newLeft, newTop, newRight, newBottom);
		}
		return out;
	}

	/**
	 * Starts translate animations that move each visible child from where it is now to its newly
	 * projected bounds. recalculate must have run first so invalidated is set.
	 */
	private void doAnimation() {
		if(baloon!=null&&baloon.getVisibility()==View.VISIBLE){
			this.animateBaloon();
		}
		if(waypoints!=null){

			for(int i=0;i<waypoints.size();i++){
				Rect tmp=getBoundsForView(waypoints.elementAt(i), tmpRect);
				TranslateAnimation tr=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,tmp.left-waypoints.elementAt(i).getLeft(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, tmp.top-waypoints.elementAt(i).getTop());
				tr.setDuration(MapInfos.ANIMATION_TIME);
				waypoints.elementAt(i).startAnimation(tr);
			}

		}
		for(int i=0;i<markers.size();i++){
			// The GPS icon is not animated while it is hidden.
			if(!(gps.getVisibility()==View.INVISIBLE&&markers.elementAt(i).equals(gps))){
				Rect tmp=getBoundsForView(markers.elementAt(i), tmpRect);
				TranslateAnimation tr=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,tmp.left-markers.elementAt(i).getLeft(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, tmp.top-markers.elementAt(i).getTop());
				tr.setDuration(MapInfos.ANIMATION_TIME);
				markers.elementAt(i).startAnimation(tr);
			}
		}
		// The pins animate as a pair, keyed on pin1's visibility; the two sights are likewise
		// keyed on mirino's.
		if(pin1.getVisibility()==View.VISIBLE){
			Rect tmp=getBoundsForView(pin1, tmpRect);
			TranslateAnimation tr=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,tmp.left-pin1.getLeft(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, tmp.top-pin1.getTop());
			tr.setDuration(MapInfos.ANIMATION_TIME);
			pin1.startAnimation(tr);
			tmp=getBoundsForView(pin2, tmpRect);
			TranslateAnimation tr1=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,tmp.left-pin2.getLeft(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, tmp.top-pin2.getTop());
			tr1.setDuration(MapInfos.ANIMATION_TIME);
			pin2.startAnimation(tr1);
		}	
		if(mirino.getVisibility()==View.VISIBLE){
			Rect tmp=getBoundsForView(mirino, tmpRect);
			TranslateAnimation tr=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,tmp.left-mirino.getLeft(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, tmp.top-mirino.getTop());
			tr.setDuration(MapInfos.ANIMATION_TIME);
			mirino.startAnimation(tr);
			tmp=getBoundsForView(mirino2, tmpRect);
			TranslateAnimation tr1=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,tmp.left-mirino2.getLeft(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, tmp.top-mirino2.getTop());
			tr1.setDuration(MapInfos.ANIMATION_TIME);
			mirino2.startAnimation(tr1);
		}
		// A zero-distance translate on this view only serves as a timer, so this view's
		// onAnimationEnd runs when the duration ends and lays everything out at rest.
		TranslateAnimation tr=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		tr.setDuration(MapInfos.ANIMATION_TIME);
		startAnimation(tr);	
	}

	/**
	 * Loads the item with dbId through Utils, adds its view to markers and to this group, then
	 * reprojects and lays out every child.
	 */
	public void addMarker(int dbId){

		Drawable iconDrawable;
		iconDrawable=this.getContext().getResources().getDrawable(R.drawable.icon);
		GeoIcon ic=Utils.buildGeoIconFromId(getContext(), dbId);


		GeoIconView markerView =(GeoIconView) ic.createView(this.getContext());
		markers.add(markerView);
		addView(markerView);
		iconDrawable.setBounds(0, 0,iconDrawable.getIntrinsicHeight()+0, iconDrawable.getIntrinsicWidth()+0);
		markerView.layout(0, 0,iconDrawable.getIntrinsicHeight(), iconDrawable.getIntrinsicWidth());

		this.recalculate();
		this.setViewsInPosition();
	}

	/**
	 * Drops pending scroll in both this view and the canvas, then reprojects every child from its
	 * geo point.
	 */
	public void resetScroll(){
		this.offsetX=0;
		this.offsetY=0;
		canvasView.offsetX=0;
		canvasView.offsetY=0;
		this.recalculate();
		this.setViewsInPosition();
	}

	/**
	 * Moves every child by the drag delta. Because invalidated is normally clear here,
	 * getBoundsForView returns current bounds and the delta is added to them; for example,
	 * distanceX 12 moves everything 12 px left. The canvas keeps accumulating its own offset for
	 * the lines it draws.
	 */
	public void scroll(float distanceX, float distanceY){
		this.offsetX-=(int)distanceX;
		this.offsetY-=(int)distanceY;
		canvasView.offsetX-=(int)distanceX;
		canvasView.offsetY-=(int)distanceY;
		this.setViewsInPosition();
	}



	/**
	 * Runs on mHandler when no GPS fix has arrived for 5 s. It hides the speed label and zeroes
	 * the GPS speed, which also stops CanvasView drawing the heading line, then lays everything
	 * out again.
	 */
	private class SpeedRemover implements Runnable{

		@Override
		public void run() {
			speedText.setVisibility(INVISIBLE);
			gps.setSpeed(0);
			recalculate();
			setViewsInPosition();
		}

	}

	/**
	 * Full-size child that draws route legs, the active track, the pin-to-pin line and the GPS
	 * heading line. Its offsetX and offsetY shift the track and heading line while scrolling.
	 */
	private class CanvasView extends View{
		private Paint paint;
		public int offsetX,offsetY;
		public Point gps_sp,gps_ep;

		public CanvasView(Context context) {

			super(context);

			// Creates the outer view's tmpRect, which the overlay shares as scratch for bounds and
			// hit tests.
			tmpRect=new Rect();
			this.gps_sp=new Point();
			this.gps_ep=new Point();

			paint=new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(0xFF,0,0,0);
			paint.setStrokeWidth(3);
			this.offsetX=0;
			this.offsetY=0;
			this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		}



		/**
		 * Draws in a fixed order: route legs in black, the track in red, the pin line in black,
		 * then the red heading line on top.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			paint.setARGB(0xFF,0,0,0);
			// During an animated zoom or recentre, clearing invalidated makes the bounds calls
			// below return the views' current positions.
			if(animateCanvas)
				invalidated=false;


			if(waypoints!=null){

				// Route legs join the centres of the waypoint views, using each view's laid-out
				// width and height.
				for(int i=0;i<waypoints.size()-1;i++){

					WayPointView wp1=waypoints.elementAt(i);
					WayPointView wp2=waypoints.elementAt(i+1);
					Rect wp1R=getBoundsForView(wp1, tmpRect);
					final int x1=wp1R.left+wp1.getWidth()/2;
					final int y1=wp1R.top+wp1.getHeight()/2;
					Rect wp2R=getBoundsForView(wp2, tmpRect);
					final int x2=wp2R.left+wp2.getWidth()/2;
					final int y2=wp2R.top+wp2.getHeight()/2;	
					canvas.drawLine(x1,y1, x2, y2,paint);
				}
			}


			paint.setARGB(0xFF,244,0,0);
			// The track is projected through tmpExtents, which may be the target of an animated
			// zoom, and shifted by the canvas offset.
			if(track!=null){

				Point3D[][][] segments=track.getPointsInsideRect(new Point3D(tmpExtents.west,tmpExtents.south,0),new Point3D(tmpExtents.east,tmpExtents.north,0),10);
				for(int i=0;i<segments.length;i++){
					for(int j=0;j<segments[i].length;j++){
						if(segments[i][j].length<2)
							continue;
						Point3D p3=segments[i][j][0];
						Point gp=new Point();
						tmpExtents.MMToXy(p3, gp);
						int oldx=gp.x;
						int oldy=gp.y;
						for(int k=1;k<segments[i][j].length;k++){
							p3=segments[i][j][k];
							tmpExtents.MMToXy(p3, gp);
							canvas.drawLine(offsetX+oldx,offsetY+oldy, gp.x+offsetX, gp.y+offsetY,paint);
							oldx=gp.x;
							oldy=gp.y;
						}							
					}
				}					
			}

			paint.setARGB(0xFF,0,0,0);
			if(pin1.getVisibility()==View.VISIBLE){
				Rect pin1R=getBoundsForView(pin1, tmpRect);
				final int x1=pin1R.left+pin1.getWidth()/2;
				final int y1=pin1R.top+pin1.getHeight()/2;
				Rect pin2R=getBoundsForView(pin2, tmpRect);
				final int x2=pin2R.left+pin2.getWidth()/2;
				final int y2=pin2R.top+pin2.getHeight()/2;	
				canvas.drawLine(x1, y1, x2, y2, paint);
			}


			// The heading line needs a shown GPS icon, a speed other than zero and a fix inside
			// the extents.
			if(gps.isShown()&&gps.getSpeed()!=0&&extents.contains(gps.item.geoPoint)){
				paint.setARGB(0xFF,244,0,0);

				// Turns a compass bearing (0 at north, clockwise) into a math angle (0 to the
				// east, counter-clockwise). Example: bearing 0 becomes 90, straight up; bearing 90
				// becomes 0, to the right.
				float bearing= (450-gps.getBearing())%360;
				extents.MMToXy(gps.item.geoPoint,gps_sp);
				// Near 90 and 270 degrees the tangent grows without bound, so those lines are
				// drawn straight to the top or bottom edge.
				if(bearing>89.95f&&bearing<90.05f){
					canvas.drawLine(offsetX+(gps_sp.x), offsetY+gps_sp.y,offsetX+gps_sp.x ,0,paint);
				}else if(bearing>269.95f&&bearing<270.05f){
					canvas.drawLine(offsetX+(gps_sp.x), offsetY+gps_sp.y,offsetX+gps_sp.x , getHeight(),paint);
				}else{
					// Otherwise the line ends at the left edge for angles between 90 and 270 and
					// at the right edge for the rest; -m is used because screen y grows downward.
					// Example: angle 45, start (100,200), width 400: end y = -1 * 300 + 200 =
					// -100, above the top.
					float m=(float) Math.tan(Math.toRadians(bearing));
					if(bearing>90f&&bearing<270f)
						gps_ep.x=0;
					else
						gps_ep.x=getWidth();
					gps_ep.y=(int) (-m*(gps_ep.x-gps_sp.x))+gps_sp.y;
					canvas.drawLine(offsetX+(gps_sp.x), offsetY+(gps_sp.y),offsetX+(gps_ep.x) ,offsetY+ (gps_ep.y),paint);

				}
			}
			// After each draw the track returns to the live projection.
			tmpExtents=extents;
		}

	}

	/**
	 * Consumes touches only while the pins or the sight are shown. On down it picks the sight
	 * first, then pin1, then pin2, by hit rect. On move it drags the picked one and can snap a pin
	 * to the GPS icon. On up it places a free pin under the finger and drops the selection.
	 * Returning false lets the map below handle pans and taps.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Rect r=tmpRect;
	if(pin1.getVisibility()==View.INVISIBLE&&mirino.getVisibility()==View.INVISIBLE){
		return false;
	}
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			startP.x=(int)event.getX();
			startP.y=(int)event.getY();
			
			
			if(mirino.getVisibility()==View.VISIBLE){
			mirino.getHitRect(r);
				if(r.contains(startP.x, startP.y)){
				
			this.selectedPin=mirino;
			return true;
			}
			}
			if(this.pin1.getVisibility()==View.VISIBLE){
				this.pin1.getHitRect(r);
					if(r.contains(startP.x, startP.y)){
					
				this.selectedPin=pin1;
				return true;
				}
				this.pin2.getHitRect(r);
					if(r.contains(startP.x, startP.y)){	
				this.selectedPin=pin2;
				return true;
					}
			}
	
			
			return false;

		case MotionEvent.ACTION_UP:
			if(this.selectedPin!=null){
				// A pin attached to the GPS keeps its position; only the selection is cleared.
				if(selectedPin.connected){
					this.selectedPin=null;
					return true;
				}
				startP.x=(int)event.getX();
				startP.y=(int)event.getY();
				selectedPin.layout(startP.x-selectedPin.getWidth()/2,startP.y-selectedPin.getHeight()/2 , startP.x+selectedPin.getWidth()/2,startP.y+selectedPin.getHeight()/2);
				this.canvasView.invalidate();
				this.selectedPin.invalidate();
				Point p=new Point(startP);
				// Stores the map point under the finger as the pin's geo point and updates the
				// distance labels.
				extents.fxyToMM(event.getX(), event.getY(), p);
				selectedPin.getGeoItem().setPoint(p);
				setDistanceForPins();
				this.selectedPin=null;
				return true;
			}
			return false;
			
		case MotionEvent.ACTION_MOVE:
		
			if(this.selectedPin!=null){
					startP.x=(int)event.getX();
				startP.y=(int)event.getY();
				// An attached pin stays on the GPS centre until the finger leaves the GPS icon's
				// rect; it then detaches and follows the finger.
				if(!selectedPin.equals(mirino)&&selectedPin.connected){
					this.gps.getHitRect(tmpRect);
					if(!tmpRect.contains(startP.x, startP.y)){
						selectedPin.setIconId(R.drawable.pin);
						selectedPin.connected=false;
						extents.fxyToMM(event.getX(), event.getY(),selectedPin.item.geoPoint );
					}
					else{
						startP.x=gps.getLeft()+gps.getWidth()/2;
						startP.y=gps.getTop()+gps.getHeight()/2;
					}
				}
				else if(this.gps!=null&&gps.getVisibility()==View.VISIBLE&&(!(selectedPin.equals(mirino)))&&(!(pin1.connected))&&!pin2.connected){
					this.gps.getHitRect(tmpRect);
					if(tmpRect.contains(startP.x, startP.y)){
						selectedPin.setIconId(R.drawable.pinattach);
						selectedPin.connected=true;
						selectedPin.item.geoPoint.x=this.gps.item.getPoint().x;
						selectedPin.item.geoPoint.y=this.gps.item.getPoint().y;
						startP.x=gps.getLeft()+gps.getWidth()/2;
						startP.y=gps.getTop()+gps.getHeight()/2;
					}
					else{
						extents.fxyToMM(event.getX(), event.getY(), selectedPin.item.geoPoint);
					}
				}
				else{
					extents.fxyToMM(event.getX(), event.getY(), selectedPin.item.geoPoint);
				}
	
				
				selectedPin.layout(startP.x-selectedPin.getWidth()/2,startP.y-selectedPin.getHeight()/2 , startP.x+selectedPin.getWidth()/2,startP.y+selectedPin.getHeight()/2);
				setDistanceForPins();
				this.canvasView.invalidate();
				this.selectedPin.invalidate();
				return true;
			}
			return false;
		// Cancel and any other action drop the selection.
		default:
	
			this.selectedPin=null;
			return false;
		}
	}

	/**
	 * The canvas grows from half size to full size about its centre while the children slide to
	 * their new bounds.
	 */
	public void zoomUp() {
		if(!this.animationGoing){
			this.animationGoing=true;
			// recalculate sets invalidated, so the bounds calls in doAnimation return the new
			// positions.
			this.recalculate();
			ScaleAnimation sc=new ScaleAnimation(0.5f, 1, 0.5f, 1,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
			sc.setDuration(MapInfos.ANIMATION_TIME);

			this.canvasView.startAnimation(sc);

			doAnimation();
		}
	}

	/**
	 * Same as zoomUp, but the canvas shrinks from double size to full size.
	 */
	public void zoomDown() {
		if(!this.animationGoing){
			this.animationGoing=true;

			this.recalculate();
			ScaleAnimation sc=new ScaleAnimation(2f, 1, 2f, 1,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
			sc.setDuration(MapInfos.ANIMATION_TIME);

			this.canvasView.startAnimation(sc);

			doAnimation();
		}
	}

	/**
	 * Ends any zoom or recentre. The overlay is hidden, every child is reprojected from its geo
	 * point and laid out, and the overlay is shown again, so the animated positions are replaced
	 * in one step.
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		this.setVisibility(INVISIBLE);
		this.invalidated=true;
		this.animationGoing=false;
		this.setViewsInPosition();
		this.setVisibility(VISIBLE);
	}

	/**
	 * as must be an AnimationSetCloneable. A clone of it runs on the canvas while the track is
	 * drawn through e until the next draw sets tmpExtents back.
	 */
	public void zoomWithAnimation(AnimationSet as,MapInfos e) {
		if(!this.animationGoing){
			this.animationGoing=true;
			this.animateCanvas=true;
			this.tmpExtents=e;
			AnimationSetCloneable a=(AnimationSetCloneable)as;
			this.recalculate();

			as.setDuration(MapInfos.ANIMATION_TIME);
			this.canvasView.startAnimation(a.clone());

			doAnimation();
		}
	}

	/**
	 * When animated with a non-null set, this runs like zoomWithAnimation, and e is optional.
	 * Unanimated, it lays out at once through onAnimationEnd. Animated with a null set, it only
	 * recalculates.
	 */
	public void resetCenter( boolean animated, AnimationSet as, MapInfos e) {
		if(!this.animationGoing){
			this.recalculate();
			this.animateCanvas=true;
			if(animated){
				if(as!=null){
					if(e!=null)
						this.tmpExtents=e;
					this.animationGoing=true;
					AnimationSetCloneable a=(AnimationSetCloneable)as;
					this.canvasView.startAnimation(a.clone());
					doAnimation();
				}
			}
			else{
				onAnimationEnd();
			}
		}
	}


	/**
	 * Moves pin PIN1 or PIN2 to map point (x, y). getBoundsForView reprojects the pin only when
	 * invalidated is set; otherwise it keeps the pin's current bounds.
	 */
	public void setPin(int id,int x,int y) {
		PinView pin=null;
		switch(id){
		case PIN1:
			pin=this.pin1;
			break;
		case PIN2:
			pin=this.pin2;
			break;
		default:
			return;
		}
		pin.getGeoItem().setXY(x, y);
		this.getBoundsForView(pin, this.tmpRect);
		pin.layout(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom);
		pin.invalidate();
		this.canvasView.invalidate();
	}
	public void movePins(int startx,int starty,int endx,int endy){
		// togglePins makes pin1 visible before it calls this method, so the two never call each
		// other in a loop.
		if(this.pin1.getVisibility()==View.INVISIBLE){
			this.togglePins();
		}
		this.pin1.getGeoItem().setXY(startx, starty);
		this.pin2.getGeoItem().setXY(endx, endy);
		Rect bounds=this.getBoundsForView(pin1,tmpRect);
		this.pin1.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		bounds=this.getBoundsForView(pin2,tmpRect);
		this.pin2.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		this.pin1.invalidate();
		this.pin2.invalidate();
		this.setDistanceForPins();
		this.canvasView.invalidate();
	}

	/**
	 * Converts the tap to a map point, appends a waypoint, sums the leg distances between
	 * consecutive points for the length label, and lays out every child again.
	 */
	private void addWayPoint(float x,float y){
		Vector<WayPoint> points=activeR.getPoints();
		// On the first point, the undo button and the route length controls appear.
		if(points.size()==0){ 
			undo.setVisibility(VISIBLE);
			routeL.setVisibility(VISIBLE);
			routeLay.setVisibility(VISIBLE);

		}
		Point dst=new Point();
		extents.fxyToMM(x, y, dst);
		// The waypoint is numbered one past the current count of waypoint views.
		activeR.addPoint(new WayPoint(dst,-1, waypoints.size()+1), this.getContext());
		float totD=0;
		for(int i=1;i<points.size();i++){

			WayPoint p1=points.elementAt(i-1);
			WayPoint p2=points.elementAt(i);
			totD+= NavManager.getDistance( p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}
		SettingsData s = new SettingsData(getContext().getString(R.string.real_app_name));
		routeL.setText(Utils.getDistanceText(totD,s));
		this.recalculate();
		this.setViewsInPosition();
		this.invalidate();
		this.requestLayout();
	}

	/**
	 * Detaches the active route's point views and clears the route state; it requires an active
	 * route.
	 */
	public void removeActiveRoute() {
		Vector<WayPointView> pointViews=activeR.getPointViews(getContext());
		for(int i=0;i<pointViews.size();i++){
			this.removeView(pointViews.elementAt(i));
		}
		this.waypoints=null;
		this.activeR=null;
		this.canvasView.invalidate();
	}

	/**
	 * Replaces the active route; the new route's views are added to this group on the next
	 * setViewsInPosition.
	 */
	public void setActiveRoute(Route r) {
		if(this.activeR!=null){
			this.removeActiveRoute();
		}
		this.activeR=r;
		this.waypoints=r.getPointViews(getContext());
	}

	/**
	 * Places both sights at map point (x, y); getBoundsForView reprojects them only when
	 * invalidated is set.
	 */
	private void moveMirino(int x,int y){

		this.mirino.getGeoItem().setXY(x, y);
		this.mirino2.getGeoItem().setXY(x, y);
		Rect bounds=this.getBoundsForView(mirino,tmpRect);
		this.mirino.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		bounds=this.getBoundsForView(mirino2,tmpRect);
		this.mirino2.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		this.mirino.invalidate();
		this.mirino2.invalidate();

	}

	/**
	 * Moves only mirino, then reprojects and lays out every child.
	 */
	public void moveMirinoOnGps(int x, int y) {
		this.mirino.getGeoItem().setXY(x, y);
		this.invalidated=true;
		this.setViewsInPosition();

	}

	/**
	 * Stores the coordinates and URL for applyUgcMove, then flips the visibility of the two sights
	 * and the move controls. Showing them places both sights at (x, y).
	 */
	public void toggleUGCComponents(int x, int y,String url) {
		this.ugc_x=x;
		this.ugc_url=url;
		this.ugc_y=y;
		if(mirino.getVisibility()==VISIBLE){
			this.mirino.setVisibility(INVISIBLE);
			this.mirino2.setVisibility(INVISIBLE);
			ugc_move.setVisibility(INVISIBLE);
		}
		else{
			this.mirino.setVisibility(VISIBLE);
			this.mirino2.setVisibility(VISIBLE);
			ugc_move.setVisibility(VISIBLE);
			moveMirino(x, y);
		}
		canvasView.invalidate();
	}

	/**
	 * Hiding hides the pins and both labels. Showing places pin 1 on the last GPS fix, attached,
	 * and pin 2 at the screen centre when location is enabled; otherwise both go either side of
	 * the centre as free pins. The labels are then updated.
	 */
	public void togglePins() {
		if(this.pin1.getVisibility()==VISIBLE){
			this.pin1.setVisibility(INVISIBLE);
			this.pin2.setVisibility(INVISIBLE);
			this.distance.setVisibility(View.INVISIBLE);
			this.bearing.setVisibility(View.INVISIBLE);
		}	

		else{
			this.pin1.setVisibility(View.VISIBLE);
			this.pin2.setVisibility(View.VISIBLE);
			this.distance.setVisibility(View.VISIBLE);
			this.bearing.setVisibility(View.VISIBLE);
			try {		
				Point cent=new Point();
				extents.fxyToMM(getWidth()/(float)2, getHeight()/(float)2, cent);
				// Setting invalidated makes movePins project the pins afresh; it is cleared again
				// afterwards.
				this.invalidated=true;
				if(NLocationManager.getInstance().isEnabled()){
					this.movePins(NLocationManager.getInstance().getLastGpsPoint().x, NLocationManager.getInstance().getLastGpsPoint().y, cent.x, cent.y);
					pin1.connected=true;
					this.pin1.setIconId(R.drawable.pinattach);
					this.invalidated=false;
				}
				else{
					// Without location, each pin goes 40 times metersPerPixel map units from the
					// centre, which is 40 px at scaleFactor 1.
					this.movePins(cent.x-(int)(extents.metersPerPixel*40), cent.y,cent.x+(int)(extents.metersPerPixel*40), cent.y);
					pin1.connected=false;
					pin2.connected=false;
					this.invalidated=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.setDistanceForPins();	
		}
		this.canvasView.invalidate();
	}

	/**
	 * The pins are always shown and hidden together, so pin1 stands for both.
	 */
	public boolean pinsEnabled(){
		if(this.pin1.getVisibility()==VISIBLE)
			return true;
		return false;
	}

	/**
	 * Removes the views whose dbId matches id from this group and from markers.
	 */
	public void removeMarker(int id) {
		for(int i=0;i<markers.size();i++){
			if(markers.elementAt(i).item.dbId==id){
				this.removeView(markers.elementAt(i));
				markers.remove(markers.elementAt(i));
			}
		}
	}

	/**
	 * This also removes the GPS icon, which is kept in markers; refreshMarkers adds it back.
	 */
	private void removeAllMarkers() {
		for(int i=0;i<markers.size();i++){
			this.removeView(markers.elementAt(i));
		}
		markers.removeAllElements();
	}

	/**
	 * Ignored while an animation runs. Otherwise the GPS icon moves to the fix and is shown, and
	 * the 5 s speed timeout restarts. Speed is shown in the chosen units when it is between 0.27
	 * and 97 m/s. An attached pin follows the fix, and every child is laid out again.
	 */
	@Override
	public void gpsUpdated(Location location) {
		if(!animationGoing){


			SettingsData settings = new SettingsData(getContext().getString(R.string.real_app_name));
			Point newMMPoint=NavManager.latLongToMm(location);
			this.gps.item.setPoint(newMMPoint);
			this.gps.setBearing(location.getBearing());
			float speed=location.getSpeed();
			this.gps.setSpeed(speed);
			this.gps.setVisibility(View.VISIBLE);	

			// Removing the pending run before posting keeps a single timeout queued, restarted by
			// each fix.
			this.mHandler.removeCallbacks(speedRemover);
			this.mHandler.postDelayed(speedRemover, 5000);
			// Location speed is in m/s. Example: 5 m/s shows as 9.7 knots, 11.2 mph or 18.0 km/h.
			if(speed>0.27&&speed<97){
				switch(settings.distanceUnits){
				case SettingsData.DiUunitNM: //KNOTs
					speed=(float) (speed*1.9435611405359934) ;

					break;
				case SettingsData.DIUunitMI: //MPH
					speed=(float) (speed*2.237408231974978);
					break;

				default://KMS
					speed=(float) (speed*3.6);
					break;
				}

				this.speedText.setVisibility(View.VISIBLE);
				this.speedText.setText(String.format("%3.1f %s",speed,settings.getSpeedUnits()));
			}
			else
				this.speedText.setVisibility(View.INVISIBLE);
			
				// Only one pin follows the fix, and pin1 is checked first.
				if(pin1.getVisibility()==View.VISIBLE){
					if(pin1.connected){
					this.pin1.item.setPoint(newMMPoint);
					setDistanceForPins();
					}
					else if(pin2.connected) { 
						this.pin2.item.setPoint(newMMPoint);
						setDistanceForPins();
						}
					
				}
				this.recalculate();
				this.setViewsInPosition();
		}
	}

	/**
	 * Turns on tap-to-add waypoints for activeR. The undo and length controls appear if the route
	 * has points, the views of a different route are removed, and the label shows the total
	 * length.
	 */
	public void enableEditing(Route activeR){
		editingRoute=true;
		if(activeR.getPoints().size()>0){
			undo.setVisibility(VISIBLE);
			routeL.setVisibility(VISIBLE);
			routeLay.setVisibility(VISIBLE);
		}
		SettingsData s = new SettingsData(getContext().getString(R.string.real_app_name));
		if(waypoints==null||waypoints.equals(activeR.getPointViews(getContext()))){
			switch(s.distanceUnits){
			case SettingsData.DiUunitKM:
				routeL.setText("0.0 km");
				break;
			case SettingsData.DiUunitNM:
				routeL.setText("0.0 Nm");
				break;
			case SettingsData.DIUunitMI:
				routeL.setText("0.0 Mi");
				break;

			}
		}
		else{
			this.removeActiveRoute();
			Vector<WayPoint> points=activeR.getPoints();
		}


		this.activeR=activeR;
		activeR.editing=true;
		

		waypoints=activeR.getPointViews(getContext());

		Vector<WayPoint> points=activeR.getPoints();
		// Sum of the leg distances between consecutive points; a route with 0 or 1 point sums to
		// 0.
		float totD=0;
		for(int i=1;i<points.size();i++){

			WayPoint p1=points.elementAt(i-1);
			WayPoint p2=points.elementAt(i);
			totD+= NavManager.getDistance( p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}
		routeL.setText(Utils.getDistanceText(totD,s));
		this.routeEditing=true;
	}

	/**
	 * Stops tap-to-add and hides the editing controls; the route itself stays drawn.
	 */
	public void disableEditing() {
		editingRoute=false;
		undo.setVisibility(INVISIBLE);
		routeL.setVisibility(INVISIBLE);
		routeLay.setVisibility(INVISIBLE);
		this.routeEditing=false;
	}

	/**
	 * Shows the bearing from pin 1 to pin 2 and their distance, using the same unit rules as the
	 * scale label. Example: 150 NM with km units is 277.84, above 100, so the int cast shows "277
	 * km".
	 */
	public void setDistanceForPins(){
		int x1=pin1.item.getPoint().x;
		int y1=pin1.item.getPoint().y;
		int x2=pin2.item.getPoint().x;
		int y2=pin2.item.getPoint().y;
		double dist=NavManager.getDistance(x1, y1, x2, y2);
		if(nf==null)
			nf=NumberFormat.getInstance();
		float bear=NavManager.getBearing(x1, y1, x2, y2);
		bearing.setText(nf.format(bear) + "°");
		switch (distanceUnits) {

		case SettingsData.DiUunitKM:
			dist *= 1.8522700032;
			if (dist < 1) {
				nf.setMaximumFractionDigits(2);
				this.distance.setText(nf.format(dist) + " km");
			} else if (dist < 100) {
				nf.setMaximumFractionDigits(1);
				this.distance.setText(nf.format(dist) + " km");
			} else {
				this.distance.setText((int) dist + " km");
			}
			break;
		case SettingsData.DiUunitNM:
			if (dist < 0.1) {
				this.distance.setText((int) (dist * 6076) + " ft");
			} else if (dist < 1) {
				nf.setMaximumFractionDigits(2);
				this.distance.setText(nf.format(dist) + " NM");
			} else if (dist < 100) {
				nf.setMaximumFractionDigits(1);
				this.distance.setText(nf.format(dist) + " NM");
			} else {
				this.distance.setText((int) dist + " NM");
			}
			break;
		case SettingsData.DIUunitMI:
			dist *= 1.1511900425;
			if (dist < 1) {
				nf.setMaximumFractionDigits(2);
				this.distance.setText(nf.format(dist) + " mi");
			} else if (dist < 100) {
				nf.setMaximumFractionDigits(1);
				this.distance.setText(nf.format(dist) + " mi");
			} else {
				this.distance.setText((int) dist + " mi");
			}
			break;

		}

	}

	/**
	 * Handles a tap in priority order. A tap outside a visible balloon hides it. A tap inside it
	 * runs the details-button click and returns false. During route editing it adds a waypoint.
	 * With the balloon hidden, it shows a wind balloon if a wind arrow is hit, or else a
	 * quick-info balloon at the tapped lat/long.
	 */
	public boolean singleTap(MotionEvent e) {
		Rect r=tmpRect;
		// baloon is created in the constructor, so it is set before any tap.
		baloon.getHitRect(r);

		if(baloon!=null&&baloon.getVisibility()==View.VISIBLE&&!r.contains((int)e.getX(),(int)e.getY())){
			this.baloon.setVisibility(View.INVISIBLE); 
			this.arrow.setVisibility(View.INVISIBLE);
			this.text.setVisibility(View.INVISIBLE);
			this.subText.setVisibility(View.INVISIBLE);
			this.moreDetailsImgBtn.setVisibility(View.INVISIBLE);	
			this.icon.setVisibility(View.INVISIBLE);
			return true;
		}
		else if(baloon!=null&&baloon.getVisibility()==View.VISIBLE&&r.contains((int)e.getX(),(int)e.getY())){
			onClick(moreDetailsImgBtn);
		}
		else if(routeEditing){
			addWayPoint(e.getX(), e.getY());
			return true;
		}
		else if(baloon!=null&&baloon.getVisibility()==View.INVISIBLE){
			Point mmpoint=new Point();

			if(this.winds!=null){
				WindViewController.WindInfo wi=winds.getWindInfo((int)e.getX(), (int)e.getY());
				if(wi!=null){
					int[] p=NavManager.latLongToMm(wi.latitude,wi.longitude);
					Point mm=new Point(p[0],p[1]);
					Location l=new Location("");
					l.setLatitude(wi.latitude);
					l.setLongitude(wi.longitude);
					// The wind balloon uses baloonInfo, so it has no details button; the icon is
					// then replaced by the wind icon rotated to the wind angle.
					setBaloon(mm.x, mm.y, R.drawable.nil_icon,getResources().getString(R.string.wind)+"\n"+(int)wi.speed+" kts "+(int)wi.angle+"° "+wi.nswe, Utils.LatLongRep(l).elementAt(0)+" "+Utils.LatLongRep(l).elementAt(1), NOverlayView.baloonInfo,"");
					
					icon.setImageDrawable(wi.icon);
					icon.setRotation((int)wi.angle);
					icon.layout(this.balIconRect.left, this.balIconRect.top, this.balIconRect.right, this.balIconRect.bottom);
					icon.invalidate();
					// invalidated is still set from setBaloon, so this call projects the anchor
					// again and moves the icon to its place inside the balloon.
					this.setBaloonInPosition();
					return true;
				}
			}

			// No wind hit: the tap's map point anchors a quick-info balloon whose subtext is the
			// point's latitude and longitude.
			extents.xyToMM(new Point((int)e.getX(),(int)e.getY()), mmpoint);
			Location l=NavManager.mMtoLatLong(mmpoint);
			Vector<String> latLon= Utils.LatLongRep(l);
			setBaloon(mmpoint.x, mmpoint.y, R.drawable.nil_icon,getResources().getString(R.string.tap_for_info), latLon.elementAt(0)+" "+latLon.elementAt(1), NOverlayView.baloonQI,"");
			return true;
		}
		return false;
	}

	public void setWinds(WindViewController wi) {
		this.winds=wi;
	}

	/**
	 * null clears the track; otherwise activeTrack and its Track data both change. The canvas
	 * redraws either way.
	 */
	public void setTrack(TrackItem track){
		this.activeTrack=track;
		if(track!=null)
			this.track=track.getTrack();
		else
			this.track=null;
		
		this.canvasView.invalidate();

	}

	/**
	 * Reloads every marker from GeoItems rows of TYPE 0 or 1 and builds a view for each. The GPS
	 * icon is re-added last, shown or hidden by location state, and then every child is
	 * reprojected.
	 */
	public void refreshMarkers() {
		Drawable iconDrawable;
		iconDrawable=this.getContext().getResources().getDrawable(R.drawable.icon);
		iconDrawable.setBounds(0, 0,iconDrawable.getIntrinsicHeight()+0, iconDrawable.getIntrinsicWidth()+0);
		String[] columns = new String[] {"_id","NAME","X","Y","EXTENDED_INFOS","TYPE"};
		// Removes current views first, so reloading never leaves duplicates.
		this.removeAllMarkers();
		Uri myUri = GeoItems.GeoItem.CONTENT_URI;
		Cursor cur=getContext().getContentResolver().query(myUri,
				columns,// columns to return
				"TYPE=0 OR TYPE=1", //  WHERE clause--we won't specify any arguments here
				null,// no arguments necessary with the WHERE clause above
				null); //no sort order needed  	
		GeoIconView markerView;
		GeoIcon ic;

		if (cur.moveToFirst()) {
			do{
				// type 1 rows are photos; drop those whose image file is gone
				if(cur.getInt(cur.getColumnIndex("TYPE"))==1){								
					ic=Utils.buildPhotoFromCursor(cur);
					File photo=new File(((GeoPhoto)ic).getPhotoPath()+".jpg");
					if(!photo.exists()){
						ic.removeFromDb(getContext());
						ic=null;
					}
				}
				else{
					ic=Utils.buildGeoIconFromCursor(cur);
				}
				if(ic!=null){

					markerView =(GeoIconView) ic.createView(getContext());
					markers.add(markerView);
					addView(markerView);
					// Initial size from the default icon drawable; setViewsInPosition then sizes
					// each marker by its suggested minimum size.
					markerView.layout(0, 0,iconDrawable.getIntrinsicHeight(), iconDrawable.getIntrinsicWidth());
				}	

			} while (cur.moveToNext()); 
		}
		cur.close();

		// removeAllMarkers took the GPS icon off, so it goes back into both this group and
		// markers.
		this.addView(gps);
		try {
			if(NLocationManager.getInstance().isEnabled())
				gps.setVisibility(View.VISIBLE);
			else
				gps.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		markers.add(gps);
		this.invalidated=true;
		
		this.setViewsInPosition();

	}

	/**
	 * Undo starts hidden; its clicks reach onClick, which removes the route's last point.
	 */
	public void setUndo(Button undoB) {
		this.undo=undoB;
		undo.setVisibility(INVISIBLE);
		undo.setOnClickListener(this);
	}

	/**
	 * The route length controls start hidden until the route has a point.
	 */
	public void setRouteLayout(LinearLayout l) {
		this.routeLay=l;
		this.routeLay.setVisibility(INVISIBLE);

	}

	public void setRouteLabel(TextView label) {
		this.routeL=label;
		this.routeL.setVisibility(INVISIBLE);

	}
	/**
	 * Runs three independent checks. Undo removes the route's last point and updates its length.
	 * The details button on a quick-info balloon runs doGCQuickInfo at the balloon's anchor. On a
	 * search balloon it opens the matching screen for balNI or, without it, the marker or photo
	 * editor for itemId. Both button cases then hide the balloon, except when no URL is available,
	 * which shows an error dialog and returns.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		if(v.equals(undo)){
			Vector<WayPointView> pointViews=activeR.getPointViews(getContext());
			// Removing the only point hides undo and the length controls.
			if(pointViews.size()==1){
				undo.setVisibility(INVISIBLE);
				routeL.setVisibility(INVISIBLE);
				routeLay.setVisibility(INVISIBLE);
			}
			if(pointViews.size()>0){
				this.removeView(pointViews.elementAt(pointViews.size()-1));
				this.activeR.removeLastPoint();
				NumberFormat.getInstance().setMaximumFractionDigits(1);
				SettingsData s = new SettingsData(getContext().getString(R.string.real_app_name));
				Vector<WayPoint> points=activeR.getPoints();
				float totD=0;
				for(int i=1;i<points.size();i++){
					WayPoint p1=points.elementAt(i-1);
					WayPoint p2=points.elementAt(i);
					totD+= NavManager.getDistance( p1.getX(), p1.getY(), p2.getX(), p2.getY());
				}
				routeL.setText(Utils.getDistanceText(totD,s));
				
			this.recalculate();
			this.setViewsInPosition();
			this.invalidate();
			this.requestLayout();
			}
		}
		if (v.equals(moreDetailsImgBtn) && baloonType == NOverlayView.baloonQI) {
			Point tmp = new Point();
			extents.MMToXy(this.baloonPoint, tmp);
			doGCQuickInfo(tmp.x, tmp.y);
			this.baloon.setVisibility(View.INVISIBLE); 
			this.arrow.setVisibility(View.INVISIBLE);
			this.text.setVisibility(View.INVISIBLE);
			this.subText.setVisibility(View.INVISIBLE);
			this.moreDetailsImgBtn.setVisibility(View.INVISIBLE);	
			this.icon.setVisibility(View.INVISIBLE);
		}
		if(v.equals(moreDetailsImgBtn)&&baloonType==baloonSearch){	
			Activity owner = ((Activity)this.getContext());
			if(this.balNI!=null){
				NavItem nav = balNI;
				if(nav.getUrls().get(0).equals("")){
		    		AlertDialog ad = 
		    			Utils.buildErrorForMessage(
		    					this.getContext(), 
		    					this.getResources().getString(R.string.error),
		    					this.getResources().getString(R.string.alert_unable_retrieve_info));
		    		ad.setButton(
		    				AlertDialog.BUTTON_POSITIVE,
		    				this.getResources().getString(R.string.ok),
		    				new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ad.dismiss();
								}
							}); 
		    		ad.show();
		    		return;
		    	}else{
					// Category 259 opens CurrentActivity and 258 opens TideActivity, each with the
					// item's coordinates, the scale label text and the first URL; any other
					// category opens QuickInfoDetails.
					if(nav.getCategoryId()==259){
		
						Intent i = new Intent(owner,CurrentActivity.class);
						Bundle qiBundle=new Bundle();
						qiBundle.putInt("X", nav.getX() );
						qiBundle.putInt("Y", nav.getY() );
						qiBundle.putString("scale",((TextView)scaleText).getText().toString());
						String url = nav.getUrls().elementAt(0);
						qiBundle.putString("CurrentURL",url);
						i.putExtras(qiBundle);
						owner.startActivity(i);
					}
					else if(nav.getCategoryId()==258){
						
						Intent i = new Intent(owner,TideActivity.class);
						Bundle qiBundle=new Bundle();
						qiBundle.putInt("X",nav.getX() );
						qiBundle.putInt("Y",nav.getY());
						qiBundle.putString("scale",((TextView)scaleText).getText().toString());
						String url = nav.getUrls().elementAt(0);
						qiBundle.putString("TideURL",url);
						i.putExtras(qiBundle);
						owner.startActivity(i);
					}
					else{
						
						Intent i = new Intent(this.getContext(),QuickInfoDetails.class);
						Bundle qiBundle=new Bundle();	
						String [] detInfos=new String [nav.getUrls().size()];
							// One detail string per URL, fetched from NavManager with the UGC_ON
							// preference, which defaults to true.
							for(int x=0; x<detInfos.length; x++){
					        		    boolean ugcOn = this.getContext().getSharedPreferences(
							        		    		"BRINOTOR_SETTINGS_"+this.getContext().getString(R.string.real_app_name), 
							        		    		Activity.MODE_PRIVATE).getBoolean("UGC_ON", true);
							        	detInfos[x] = NavManager.getInstance().getDetailedInfoForUrl(nav.getUrls().elementAt(x), nav.getName(),nav.geoPoint.x,nav.geoPoint.y,ugcOn);
							    	
							    }
						
						// The url extra is filled only when there is exactly one URL; otherwise it
						// is empty.
						if(nav.getUrls().size()==1)
							qiBundle.putString("url", nav.getUrls().elementAt(0) );
						else
							qiBundle.putString("url", "" );
						qiBundle.putStringArray("detInfos", detInfos);
						qiBundle.putInt("Position", -1);
						qiBundle.putInt("x", nav.getX());
						qiBundle.putInt("y", nav.getY());
						qiBundle.putInt("categoryId",nav.getCategoryId());
						qiBundle.putInt("subtype",nav.getSubType());
						qiBundle.putInt("y",nav.getY());
						qiBundle.putString("scale",((TextView)scaleText).getText().toString());
						
						     if(nav.getIconId()>0)qiBundle.putInt("iconId",nav.getIconId());else qiBundle.putInt("iconId", R.drawable.nil_icon);
					    qiBundle.putString("name",nav.getName());	
						i.putExtras(qiBundle);
						// Request code 3 tells this result apart in the owner Activity's
						// onActivityResult.
						owner.startActivityForResult(i, 3);
					}
				}
			}
			else{
				GeoItems item=Utils.buildGenericItemFromId(getContext(), itemId);
				// The class checks are exact, so a subclass of GeoIcon or GeoPhoto opens neither
				// editor.
				if(item!=null&&item.getClass().equals(GeoIcon.class)){
	     				 Intent inte = new Intent(getContext(),AddMarkerActivity.class);
	     				 Log.e("MARKER","MARKER INFO");
	     				Bundle qiBundle=new Bundle();
	     				qiBundle.putInt("dbId", itemId);
	     				qiBundle.putInt("XCoord", item.getX());
	     				qiBundle.putInt("YCoord", item.getY());
	     				inte.putExtras(qiBundle);    				
	     				owner.startActivityForResult(inte, 1);
						
					
				}
				if(item!=null&&item.getClass().equals(GeoPhoto.class)){
					Intent inte = new Intent(getContext(),PhotoActivity.class);
     				Bundle qiBundle=new Bundle();
     				qiBundle.putInt("dbId", item.dbId);
     				qiBundle.putInt("XCoord", item.getX());
     				qiBundle.putInt("YCoord", item.getY());
     				qiBundle.putString("path", ((GeoPhoto)item).getPhotoPath());
     				qiBundle.putString("Name", ((GeoPhoto)item).getName());
     				qiBundle.putString("descr", ((GeoPhoto)item).getDescr());
     				qiBundle.putString("Date", ((GeoPhoto)item).getDate());
     				inte.putExtras(qiBundle);    				
     				owner.startActivityForResult(inte, 4);
				}
			}
			
			this.baloon.setVisibility(View.INVISIBLE); 
			this.arrow.setVisibility(View.INVISIBLE);
			this.text.setVisibility(View.INVISIBLE);
			this.subText.setVisibility(View.INVISIBLE);
			this.moreDetailsImgBtn.setVisibility(View.INVISIBLE);	
			this.icon.setVisibility(View.INVISIBLE);
		
		}
	}

	/**
	 * Asks NavManager for info around view point (x, y), within a radius of 40 view pixels in map
	 * units. Depending on the reply's prefix it opens TideActivity, CurrentActivity or
	 * QuickInfoActivity.
	 */
	public void doGCQuickInfo(int x, int y){
		Point point = new Point(x,y);
		String info;
		this.extents.xyToMM(point, point);
		// Example: an east-west span of 100000 with maxSide 1000 gives radius 100 * 40 = 4000.
		int radius = (int)(((float)(extents.east - extents.west)/extents.maxSide)*40);
		info = NavManager.getInstance().quickInfo(point.x,point.y, radius);
		Activity owner = ((Activity)this.getContext());
		Bundle qiBundle = new Bundle();
		Log.e("INFO",info);
		if(info.startsWith("@TIDE@")){
			// Parses replies shaped like "@TIDE@url^x^y|...": start is just past the second '@',
			// end is the first '|' after it, and the three '^' tokens give URL, X and Y. X and Y
			// are parsed as doubles and truncated.
			int start = info.indexOf('@', 1) +1;
			int end = info.indexOf('|', start);
			String url = info.substring(start, end);
			StringTokenizer s = new StringTokenizer(url,"^");
			qiBundle.putString("TideURL",s.nextToken());
			qiBundle.putInt("X",(int)Double.parseDouble(s.nextToken()));
			qiBundle.putInt("Y",(int)Double.parseDouble(s.nextToken()));
			Intent myIntent = new Intent(this.getContext(),TideActivity.class);
			myIntent.putExtras(qiBundle);
			if(owner != null)
				owner.startActivity(myIntent);
		}else
		if(info.startsWith("@CURRENT@")){
			int start = info.indexOf('@', 1) +1;
			int end = info.indexOf('|', start);
			String url = info.substring(start, end);
			StringTokenizer s = new StringTokenizer(url,"^");
			qiBundle.putString("CurrentURL",s.nextToken());
			// Here X and Y must be whole numbers, because Integer.parseInt throws on decimals.
			qiBundle.putInt("X",Integer.parseInt(s.nextToken()));
			qiBundle.putInt("Y",Integer.parseInt(s.nextToken()));
			Intent myIntent = new Intent(this.getContext(),CurrentActivity.class);
			myIntent.putExtras(qiBundle);
			if(owner != null)
				owner.startActivity(myIntent);
			
		}else
		{
			qiBundle.putString("QuickInfo",info);
			// Also lists overlay items at the same spot through doQuickInfo. It uses the x and y
			// passed in, because point now holds map coordinates.
			qiBundle.putString("OverInfo",this.doQuickInfo(x, y));	
			qiBundle.putInt("XCoord",point.x);
			qiBundle.putInt("YCoord",point.y);
			qiBundle.putString("scale",((TextView)scaleText).getText().toString());
			Intent myIntent = new Intent(this.getContext(),QuickInfoActivity.class);
			myIntent.putExtras(qiBundle);
			if(owner != null)
				owner.startActivityForResult(myIntent, 1);
		}
	}

	/**
	 * Updates the pin labels now; the scale label changes on the next setViewsInPosition.
	 */
	public void setDistanceUnits(int distanceUnits) {
		this.distanceUnits = distanceUnits;
		this.setDistanceForPins();
	}

	public void setScaleLine(View scaleLine) {
		this.scaleLine=scaleLine;
	}
	public void setScaleText(View scaleText) {
		this.scaleText=scaleText;
	}

	/**
	 * True only when there is an active track and its editing flag is set.
	 */
	public boolean isTracking() {
		if(activeTrack!=null&&activeTrack.editing)
			return true;
		return false;
	}

	/**
	 * Recomputes the length label from the active route's current points; it does nothing when no
	 * route is active.
	 */
	public void updateRoutes() {
		if(activeR!=null){
			Vector<WayPoint> points=activeR.getPoints();
			float totD=0;
			for(int i=1;i<points.size();i++){
				WayPoint p1=points.elementAt(i-1);
				WayPoint p2=points.elementAt(i);
				totD+= NavManager.getDistance( p1.getX(), p1.getY(), p2.getX(), p2.getY());
			}
			SettingsData s = new SettingsData(getContext().getString(R.string.real_app_name));
			routeL.setText(Utils.getDistanceText(totD, s));
		}
	}

	/**
	 * Must be set before the first GPS fix or SpeedRemover run, since both use it.
	 */
	public void setSpeedLabel(TextView speedText) {
		this.speedText=speedText;
		this.speedText.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Sends the sight's current map position with the URL stored by toggleUGCComponents.
	 */
	public void applyUgcMove() {
		NavManager.getInstance().ugcMove(mirino.item.getX(),mirino.item.getY(),ugc_url);
	}
	
	/**
	 * Same as the call above, but with explicit coordinates instead of the sight's position.
	 */
	public void applyUgcMove(int x, int y) {
		NavManager.getInstance().ugcMove(x,y,ugc_url);
	}

	/**
	 * Hides the sights and move controls only if they are shown; unlike toggleUGCComponents, it
	 * never shows them.
	 */
	public void disableUGC() {
		if(mirino.getVisibility()==View.VISIBLE){
			this.mirino.setVisibility(INVISIBLE);
			this.mirino2.setVisibility(INVISIBLE);
			this.ugc_move.setVisibility(INVISIBLE);
		}	
		
	}

}
