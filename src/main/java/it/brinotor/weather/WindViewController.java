/*
 * Draws a grid of wind-forecast arrows over a map view and drives a forecast bar whose back, home
 * and forward buttons step through forecast hours. setExtents, enable and zoomUp check the zoom
 * level, show or hide the bar, and call refreshModel, which builds a WindModel centred on the
 * visible area with this view as its listener. The onDataLoaded, onOldDataLoaded and onDataError
 * callbacks set the starting hour, fetch the GribData grid for it, redraw and relabel the date.
 * onDraw and getWindInfo walk the grid the same way: lat/long to map units through
 * NavManager.latLongToMm, clip to a box of at least 320 km, then map units to screen pixels
 * through extents.MMToXy. Call setExtents before enable, and setDateView before any bar toggling,
 * because both dereference those fields.
 */
package it.brinotor.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class WindViewController extends View implements OnClickListener, WindModel.ModelEventListener{
    /**
     * When the map is coarser than this, onDraw and getWindInfo do nothing and the forecast bar
     * shows the zoom-in message instead of its buttons.
     */
    private final int zoomLimit = 1024;    //meters per pixel
	/**
	 * Alpha out of 255 used to dim a bar button that can move no further; 255 marks it as usable.
	 */
	private final int alphaTransparent = 128;
	/**
	 * Grid for the current hour; null until loaded, and onDraw and getWindInfo fetch it from the
	 * model lazily when it is missing.
	 */
	private GribData data;
    /**
     * Moves in steps of 3 between basehour and 72, so from a basehour that is a multiple of 3 it
     * lands exactly on 72.
     */
    private int hour; //hour from base for forecast
    /**
     * Earliest selectable hour, set by onDataLoaded to the last 3-hour step already reached, or 0
     * when the model is 72 or more hours old.
     */
    private int basehour;
    private Calendar basetime;
	private TextView dateview;
    /**
     * Overlay switch kept apart from View's own enabled state; onDraw, getWindInfo and the zoom
     * handlers read this field.
     */
    private boolean enabled;
    /**
     * Null means no model has been requested; refreshModel builds one only in that state, so
     * dropping it to null forces a reload.
     */
    private WindModel model;
    private MapInfos extents;
    private Timer mTimer;

    private ViewGroup forecastBar;
    private ImageButton back, home, forward;
    /**
     * Accumulated pan in pixels from scroll, added to every arrow position in onDraw until
     * resetScroll zeroes it.
     */
    private int offsetX, offsetY;
    
    /**
     * Thirteen icons, one per speed band chosen in getWindDrawable.
     */
    private Drawable[] windIcons;
    /**
     * Taken from icon 0 and used as the size of every icon and as the hit box in getWindInfo.
     */
    private int windWidth, windHeight;

	/**
	 * Only the two-argument constructor loads the icons, builds the timer and sets basetime; this
	 * one leaves them null.
	 */
	public WindViewController(Context context) {
		super(context);
	}
    
	public WindViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
        data = null;
        hour = 0;
        dateview = null;
        enabled = false;
        model = null;
        extents = null;
        mTimer = new Timer();
        windIcons = new Drawable[13];
        windIcons[0]=context.getResources().getDrawable(R.drawable.windicon0);
        windIcons[1]=context.getResources().getDrawable(R.drawable.windicon1);
        windIcons[2]=context.getResources().getDrawable(R.drawable.windicon2);
        windIcons[3]=context.getResources().getDrawable(R.drawable.windicon3);
        windIcons[4]=context.getResources().getDrawable(R.drawable.windicon4);
        windIcons[5]=context.getResources().getDrawable(R.drawable.windicon5);
        windIcons[6]=context.getResources().getDrawable(R.drawable.windicon6);
        windIcons[7]=context.getResources().getDrawable(R.drawable.windicon7);
        windIcons[8]=context.getResources().getDrawable(R.drawable.windicon8);
        windIcons[9]=context.getResources().getDrawable(R.drawable.windicon9);
        windIcons[10]=context.getResources().getDrawable(R.drawable.windicon10);
        windIcons[11]=context.getResources().getDrawable(R.drawable.windicon11);
        windIcons[12]=context.getResources().getDrawable(R.drawable.windicon12);
        // All icons are drawn in this single size, so they are assumed to share icon 0's
        // dimensions.
        windWidth=windIcons[0].getIntrinsicWidth();
        windHeight=windIcons[0].getIntrinsicHeight();
        basetime = Calendar.getInstance();
        basetime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        basetime.set(Calendar.MILLISECOND, 0);
        basetime.set(Calendar.SECOND, 0);
        basetime.set(Calendar.MINUTE, 0);
        basetime.set(Calendar.HOUR_OF_DAY, 0);//midnight GMT. Replaced when the model is loaded.
	}

	/**
	 * Stores the new view area and, when the overlay is on, reapplies the zoom gate; refreshModel
	 * does nothing if a model already exists.
	 */
	public void setExtents(MapInfos extents){
        this.extents = extents;
        if(enabled) {
            if(extents.metersPerPixel > zoomLimit){
                setForecastBarActive(false);
            } else {
                setForecastBarActive(true);
                refreshModel();
            }
        }
	}

    /**
     * Turns the overlay on; extents must already be set, because metersPerPixel is read at once.
     */
    public void enable(){
        enabled = true;
        if(extents.metersPerPixel > zoomLimit){
            setForecastBarActive(false);
        } else {
            setForecastBarActive(true);
            refreshModel();
        }
    }

    /**
     * Clears only the flag; the model and grid stay, so enable shows them again without a
     * download.
     */
    public void disable(){
        enabled = false;
    }

    /**
     * Starts a download only when no model exists, the view area is known and the overlay is on,
     * so repeated calls do not start parallel requests.
     */
    private void refreshModel(){
        if( model==null && extents!=null && enabled ) {
            if(dateview != null){
                dateview.setText(getResources().getString(R.string.downloading));
            }
            // Resets the base time to today's midnight GMT as a placeholder; onDataLoaded replaces
            // it with the model's own base time.
            basetime = Calendar.getInstance();
            basetime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            basetime.set(Calendar.MILLISECOND, 0);
            basetime.set(Calendar.SECOND, 0);
            basetime.set(Calendar.MINUTE, 0);
            basetime.set(Calendar.HOUR_OF_DAY, 0);//midnight GMT. Replaced when the model is loaded.
            // Centres the request on the midpoint of the view in map units; for example west 0 and
            // east 400000 give 200000. The GribHour is always TWELVE_PM here.
            model = new WindModel(extents.west + (extents.east-extents.west)/2,
                                  extents.south + (extents.north-extents.south)/2,
                                  basetime, WindModel.GribHour.TWELVE_PM, this);
        }
    }
	
	@Override
	public void onDraw(Canvas canvas){
        // Draws nothing unless the overlay is on, the model has finished loading and the zoom is
        // within the limit.
        if(enabled && model!=null && model.isLoaded() && !(extents.metersPerPixel > zoomLimit)){
            int w = extents.west;
            int e = extents.east;
            int n = extents.north;
            int s = extents.south;
                //si assicura di inglobare almeno 320km
                if((e-w)<320000 || (n-s)<320000){
                    // If either side is under 320 km, both sides are replaced by a 320 km square
                    // centred on the view, even a side that was wider; a view 100 km wide centred
                    // at x=500000 gets w=340000 and e=660000.
                    int cx = w + (e - w) / 2;
                    int cy = s + (n - s) / 2;
                    e = cx + 160000;
                    w = cx - 160000;
                    n = cy + 160000;
                    s = cy - 160000;
                }
		    if(data == null){
				data = model.getData(hour);
            }
		    if(data != null){
                // Below 512 metres per pixel, extra arrows are also drawn at the midpoints toward
                // the next row, the next column and the diagonal neighbour.
                boolean interpolate = extents.metersPerPixel<512;
                Location tmploc = new Location("");
			    Point mmp = new Point(); //mt in mm
			    Point scrp = new Point();
                // Rows step through latitude and columns through longitude; the grid is taken to
                // have at least one row.
                int rowsno = data.vdata.length;
                int colsno = data.vdata[0].length;
                float base_long = data.longitude_start;
                // Shifts a start longitude given in 0..360 into the -180..180 range used by
                // latLongToMm; 350 becomes -10.
                if(base_long > 180) base_long-=360;
                for(int row=0; row<rowsno; row++)
                    for(int col=0; col<colsno; col++){
                        float latitude = data.latitude_start + data.sample_step_y*row;
                        float longitude = base_long + data.sample_step_x*col;
                        if(longitude > 180) longitude-=360;
                        tmploc.setLatitude(latitude);
                        tmploc.setLongitude(longitude);
                        NavManager.latLongToMm(tmploc, mmp);
                        // Only the grid sample itself is tested against the box; its midpoint
                        // arrows are drawn whenever the sample passes.
                        if((mmp.x>= w) && (mmp.x<= e) && (mmp.y>= s) && (mmp.y<= n)){
                            // Combines the v and u components into a speed and divides by
                            // 0.51444445, the metres per second in one knot; 5.1444445 m/s gives
                            // 10 knots.
                            double speed = Math.hypot(data.vdata[row][col], data.udata[row][col])/0.51444445;
                            // atan2(u, v) gives a bearing clockwise from north toward which the
                            // wind blows: u=0, v=5 gives 0 and u=5, v=0 gives 90.
                            double angle = Math.toDegrees(Math.atan2(data.udata[row][col], data.vdata[row][col]));
                            extents.MMToXy(mmp, scrp);
                            scrp.x+=offsetX;
                            scrp.y+=offsetY;
                            drawWind(scrp.x, scrp.y, (float)speed, (float)angle, canvas);
                            if(interpolate){
                                if(row<rowsno-1){
                                     // Averages u and v before computing speed and angle, so two
                                     // opposite winds average to a short vector rather than to an
                                     // average of two speeds.
                                     float u = (data.udata[row][col] + data.udata[row+1][col])/2;
                                     float v = (data.vdata[row][col] + data.vdata[row+1][col])/2;
                                     speed = Math.hypot(v, u)/0.51444445;
                                     angle = Math.toDegrees(Math.atan2(u, v));
                                     tmploc.setLatitude(data.latitude_start + data.sample_step_y*(row+.5f));
                                     tmploc.setLongitude(base_long + data.sample_step_x*col);
                                     NavManager.latLongToMm(tmploc, mmp);
                                     extents.MMToXy(mmp, scrp);
                                     scrp.x+=offsetX;
                                     scrp.y+=offsetY;
                                     drawWind(scrp.x, scrp.y, (float)speed, (float)angle, canvas);
                                }
                                if(col<colsno-1){
                                    float u = (data.udata[row][col] + data.udata[row][col+1])/2;
                                    float v = (data.vdata[row][col] + data.vdata[row][col+1])/2;
                                    speed = Math.hypot(v, u)/0.51444445;
                                    angle = Math.toDegrees(Math.atan2(u, v));
                                    tmploc.setLatitude(data.latitude_start + data.sample_step_y*row);
                                    tmploc.setLongitude(base_long + data.sample_step_x*(col+.5f));
                                    NavManager.latLongToMm(tmploc, mmp);
                                    extents.MMToXy(mmp, scrp);
                                    scrp.x+=offsetX;
                                    scrp.y+=offsetY;
                                    drawWind(scrp.x, scrp.y, (float)speed, (float)angle, canvas);
                                }
                                // The diagonal midpoint averages only the two opposite corners,
                                // not all four surrounding samples.
                                if(col<colsno-1 && row<rowsno-1){
                                    float u = (data.udata[row][col] + data.udata[row+1][col+1])/2;
                                    float v = (data.vdata[row][col] + data.vdata[row+1][col+1])/2;
                                    speed = Math.hypot(v, u)/0.51444445;
                                    angle = Math.toDegrees(Math.atan2(u, v));
                                    tmploc.setLatitude(data.latitude_start + data.sample_step_y*(row+.5f));
                                    tmploc.setLongitude(base_long + data.sample_step_x*(col+.5f));
                                    NavManager.latLongToMm(tmploc, mmp);
                                    extents.MMToXy(mmp, scrp);
                                    scrp.x+=offsetX;
                                    scrp.y+=offsetY;
                                    drawWind(scrp.x, scrp.y, (float)speed, (float)angle, canvas);
                                }
                            }
                        }
                    }
			    }
		    }
		}

    /**
     * Sixteen compass points clockwise from north; for angles in [-180, 180] compassPoint's index
     * stays at most 15, so the two empty entries are not reached.
     */
    public static final String[] NSWE = new String[]{"N","NNE","NE","ENE",
                                                        "E","ESE","SE","SSE",
                                                        "S","SSW","SW","WSW",
                                                        "W","WNW","NW","NNW",
                                                        "",""
                                                        };

    /**
     * The point the wind comes from, for an arrow blowing toward angle (in [-180, 180]):
     * (angle+180)%360 is the direction it comes from, and half a sector (11.25) first centres each
     * of the 16 sectors on its point. An arrow blowing toward north (angle 0) gives
     * 191.25/22.5 = 8, "S".
     */
    static String compassPoint(double angle) {
        return NSWE[(int)(((angle+180+11.25d)%360) / 22.5d)];
    }
    /**
     * Moves the origin to the point and rotates it clockwise by windAngle degrees, then draws the
     * icon centred on the origin; save and restore keep each arrow's transform from carrying over
     * to the next.
     */
    private void drawWind(float x, float y, float windSpeed, float windAngle, Canvas canvas){
        canvas.save();
        canvas.translate(x,y);
        canvas.rotate(windAngle);
        Rect bounds = new Rect(-windWidth/2, -windHeight/2, windWidth/2, windHeight/2);
        Drawable icon = getWindDrawable(windSpeed);
        icon.setBounds(bounds);
        icon.draw(canvas);
        canvas.restore();
    }

    /**
     * Maps knots to icons: up to 2 gives 0, under 8 gives 1, then one icon per 5-knot band up to
     * 58 and above; 20 knots falls in [18, 23) and gives icon 4.
     */
    private Drawable getWindDrawable(float windSpeed){
        int iconIndex;
        if(windSpeed <= 2)
            iconIndex = 0;
        else if(windSpeed > 2 && windSpeed < 8)
            iconIndex = 1;
        else if(windSpeed >= 8 && windSpeed < 13)
            iconIndex = 2;
        else if(windSpeed >= 13 && windSpeed < 18)
            iconIndex = 3;
        else if(windSpeed >= 18 && windSpeed < 23)
            iconIndex = 4;
        else if(windSpeed >= 23 && windSpeed < 28)
            iconIndex = 5;
        else if(windSpeed >= 28 && windSpeed < 33)
            iconIndex = 6;
        else if(windSpeed >= 33 && windSpeed < 38)
            iconIndex = 7;
        else if(windSpeed >= 38 && windSpeed < 43)
            iconIndex = 8;
        else if(windSpeed >= 43 && windSpeed < 48)
            iconIndex = 9;
        else if(windSpeed >= 48 && windSpeed < 53)
            iconIndex = 10;
        else if(windSpeed >= 53 && windSpeed < 58)
            iconIndex = 11;
        else
            iconIndex = 12;
        return windIcons[iconIndex];
    }
	
	/**
	 * Reacts to a change of zoom: hides the bar when too far out; otherwise relabels the date and,
	 * when there is no model or checkModel returns true for the new extents, drops the model and
	 * requests a fresh one.
	 */
	public void zoomUp(){
        if(enabled){
            if(extents.metersPerPixel > zoomLimit){
                setForecastBarActive(false);
            } else {
                setForecastBarActive(true);
                if(model!=null && model.isLoaded())
                    refreshDate();
                if(model == null || model.checkModel(extents)) {
                    model = null;
                    refreshModel();
                }
            }
            // isEnabled() is View's own enabled state, not the enabled field. The field is cleared
            // here and set back by enable() 600 ms later, on the main thread. Until then
            // onDraw draws nothing and getWindInfo returns null.
            if(isEnabled()){
                disable();
                postDelayed(new Runnable() {
                    public void run() {enable();}
                }, 600);
            }
        }
	}

	/**
	 * Zooming out gets the same handling as zooming in.
	 */
	public void zoomDown(){
        zoomUp();
	}
	
    /**
     * Subtracts the drag distance so the arrows follow the map while it is dragged; nothing is
     * reloaded until resetScroll. Timer.cancel stops the timer for good.
     */
    public void scroll(int dx, int dy){
        offsetX -= dx;
        offsetY -= dy;
         mTimer.cancel();
        invalidate();
    }
    
    /**
     * Ends a pan by clearing the pixel offset; unlike zoomUp, a reload is requested only when a
     * model already exists and checkModel returns true for the current extents.
     */
    public void resetScroll(){
        offsetX=0;
        offsetY=0;
        if(model!=null && model.checkModel(extents)) {
            model = null;
            refreshModel();
        }
    }

    /**
     * Result of a tap lookup: the sample's lat/long, the angle the wind blows toward in degrees,
     * the speed in knots, its screen point and the compass point the wind comes from.
     */
    public static class WindInfo{
        public Drawable icon;
        public float latitude;
        public float longitude;
        public float angle;
        public float speed;
        public int x, y;
        public String nswe;
    }
    
    /**
     * Hit test for a tap at screen point (x, y), using the same gate, clip box and grid walk as
     * onDraw. It returns the first arrow whose icon-sized box contains the point, checking each
     * sample before its midpoints, or null. Screen points here do not include the scroll offset.
     */
    public WindInfo getWindInfo(int x, int y){
        if(model==null || !(enabled && model.isLoaded() && !(extents.metersPerPixel > zoomLimit)))
                return null;
        int w = extents.west;
        int e = extents.east;
        int n = extents.north;
        int s = extents.south;
            //si assicura di inglobare almeno 320km
            if((e-w)<320000 || (n-s)<320000){
                int cx = w + (e - w) / 2;
                int cy = s + (n - s) / 2;
                e = cx + 160000;
                w = cx - 160000;
                n = cy + 160000;
                s = cy - 160000;
            }
        if(data == null || data.vdata==null || data.udata==null) {
            data = model.getData(hour);
        }
        boolean interpolate = extents.metersPerPixel<512;
        Location tmploc = new Location("");
        Point mmp = new Point(); //mt in mm
        Point scrp = new Point();
        int rowsno = data.vdata.length;
        int colsno = data.vdata[0].length;
        float base_long = data.longitude_start;
        if(base_long > 180) base_long-=360;
        for(int row=0; row<rowsno; row++)
            for(int col=0; col<colsno; col++){
                tmploc.setLatitude(data.latitude_start + data.sample_step_y*row);
                tmploc.setLongitude(base_long + data.sample_step_x*col);
                NavManager.latLongToMm(tmploc, mmp);
                if((mmp.x>= w) && (mmp.x<= e) && (mmp.y>= s) && (mmp.y<= n)){
                    double speed = Math.hypot(data.vdata[row][col], data.udata[row][col])/0.51444445;
                    double angle = Math.toDegrees(Math.atan2(data.udata[row][col], data.vdata[row][col]));
                    extents.MMToXy(mmp, scrp);
                    // Counts as a hit when the tap is within half an icon of the arrow's centre on
                    // both axes; with a 32-pixel-wide icon, |dx| must be under 16.
                    if(Math.abs(scrp.x-x)<windWidth/2 && Math.abs(scrp.y-y)<windHeight/2){
                        WindInfo wi = new WindInfo();
                        wi.latitude = (float)tmploc.getLatitude();
                        wi.longitude = (float)tmploc.getLongitude();
                        wi.angle = (float)angle;
                        wi.speed = (float)speed;
                        wi.x=scrp.x;
                        wi.y=scrp.y;
                        wi.icon = getWindDrawable(wi.speed);
                        wi.nswe = compassPoint(wi.angle);
                        return wi;
                    }
                    if(interpolate){
                    	// Unlike onDraw, row and column midpoints are tested only for interior
                    	// rows and columns, hence the extra row>0 and col>0 checks.
                    	if(row<rowsno-1 && row>0){
	                         float u = (data.udata[row][col] + data.udata[row+1][col])/2;
	                         float v = (data.vdata[row][col] + data.vdata[row+1][col])/2;
	                         speed = Math.hypot(v, u)/0.51444445;
	                         angle = Math.toDegrees(Math.atan2(u, v));
	                         tmploc.setLatitude(data.latitude_start + data.sample_step_y*(row+.5f));
	                         tmploc.setLongitude(base_long + data.sample_step_x*col);
	                         NavManager.latLongToMm(tmploc, mmp);
	                         extents.MMToXy(mmp, scrp);
		                    if(Math.abs(scrp.x-x)<windWidth/2 && Math.abs(scrp.y-y)<windHeight/2){
		                        WindInfo wi = new WindInfo();
                        wi.latitude = (float)tmploc.getLatitude();
                        wi.longitude = (float)tmploc.getLongitude();
		                        wi.angle = (float)angle;
		                        wi.speed = (float)speed;
		                        wi.x=scrp.x;
		                        wi.y=scrp.y;
		                        wi.icon = getWindDrawable(wi.speed);
                        wi.nswe = compassPoint(wi.angle);
		                        return wi;
		                    }
	                         }
                        if(col<colsno-1 && col>0){
                            float u = (data.udata[row][col] + data.udata[row][col+1])/2;
                            float v = (data.vdata[row][col] + data.vdata[row][col+1])/2;
                            speed = Math.hypot(v, u)/0.51444445;
                            angle = Math.toDegrees(Math.atan2(u, v));
                            tmploc.setLatitude(data.latitude_start + data.sample_step_y*row);
                            tmploc.setLongitude(base_long + data.sample_step_x*(col+.5f));
                            NavManager.latLongToMm(tmploc, mmp);
                            extents.MMToXy(mmp, scrp);
                            if(Math.abs(scrp.x-x)<windWidth/2 && Math.abs(scrp.y-y)<windHeight/2){
                                WindInfo wi = new WindInfo();
                        wi.latitude = (float)tmploc.getLatitude();
                        wi.longitude = (float)tmploc.getLongitude();
                                wi.angle = (float)angle;
                                wi.speed = (float)speed;
                                wi.x=scrp.x;
                                wi.y=scrp.y;
                                wi.icon = getWindDrawable(wi.speed);
                        wi.nswe = compassPoint(wi.angle);
                                return wi;
                            }
                        }
                        if(col<colsno-1 && row<rowsno-1){
                            float u = (data.udata[row][col] + data.udata[row+1][col+1])/2;
                            float v = (data.vdata[row][col] + data.vdata[row+1][col+1])/2;
                            speed = Math.hypot(v, u)/0.51444445;
                            angle = Math.toDegrees(Math.atan2(u, v));
                            tmploc.setLatitude(data.latitude_start + data.sample_step_y*(row+.5f));
                            tmploc.setLongitude(base_long + data.sample_step_x*(col+.5f));
                            NavManager.latLongToMm(tmploc, mmp);
                            extents.MMToXy(mmp, scrp);
                            if(Math.abs(scrp.x-x)<windWidth/2 && Math.abs(scrp.y-y)<windHeight/2){
                                WindInfo wi = new WindInfo();
                        wi.latitude = (float)tmploc.getLatitude();
                        wi.longitude = (float)tmploc.getLongitude();
                                wi.angle = (float)angle;
                                wi.speed = (float)speed;
                                wi.x=scrp.x;
                                wi.y=scrp.y;
                                wi.icon = getWindDrawable(wi.speed);
                        wi.nswe = compassPoint(wi.angle);
                                return wi;
                            }
                        }
                    }
                }
            }
        return null;
    }
    
	/**
	 * Shows the current forecast time as soon as a label is attached.
	 */
	public void setDateView(TextView dateview){
		this.dateview = dateview;
		if(basetime!=null)
			refreshDate();
	}
	
	/**
	 * Looks up the three buttons in the bar; home and back start dimmed because hour starts at
	 * basehour.
	 */
	public void setForecastBar(ViewGroup bar){
		forecastBar = bar;
		home = (ImageButton)bar.findViewById(R.id.weather_home);
		back = (ImageButton)bar.findViewById(R.id.weather_skip_backward);
		forward = (ImageButton)bar.findViewById(R.id.weather_skip_forward);
		home.setAlpha(alphaTransparent);
	    back.setAlpha(alphaTransparent);
		if(basetime!=null)
			refreshDate();		
	}
	
	/**
	 * Counts hour from midnight of basetime's day in basetime's own time zone, then shows the
	 * result in the device zone; base midnight plus hour 15 is 15:00 in that zone. hour*3600000
	 * stays within int for hours up to 72.
	 */
	private void refreshDate(){
		if(dateview!=null){
            Calendar shown = (Calendar) basetime.clone();
            shown.set(Calendar.HOUR_OF_DAY, 0);
            shown.setTimeInMillis(shown.getTimeInMillis()+hour*60*60*1000);
            shown.setTimeZone(TimeZone.getDefault());
			// Prints the abbreviated weekday, month and day, the 12-hour clock hour with :00, and
			// an upper-case AM or PM marker.
			dateview.setText(String.format("%ta, %<tb %<td %<tI:00 %<Tp",
							shown));
		}
	}
	
	@Override
	public void onClick(View v){
        // Ignores taps until loading finishes; model must be non-null here, as it is dereferenced
        // first.
        if(model.isLoaded()) {
            final int id = v.getId();
            if (id == R.id.weather_skip_forward) {
                if (hour < 72) {
                    hour += 3;
                    back.setAlpha(255);
                    if(hour==basehour)
                        home.setAlpha(alphaTransparent);
                    else
		                home.setAlpha(255);
                    // Reaching 72 dims forward; from basehour 6, a tap at 69 goes to 72 and dims
                    // it.
                    if(hour==72){
                        forward.setAlpha(alphaTransparent);
                    }
                }
            } else if (id == R.id.weather_skip_backward) {
                // Back never goes below basehour, and arriving there dims both back and home.
                if (hour > basehour) {
                    hour -= 3;
                    forward.setAlpha(255);
                    if(hour==basehour){
                        home.setAlpha(alphaTransparent);
                        back.setAlpha(alphaTransparent);
                    } else {
                        home.setAlpha(255);
                    }
                }
            } else if (id == R.id.weather_home) {
                hour = basehour;
                back.setAlpha(alphaTransparent);
                home.setAlpha(alphaTransparent);
                forward.setAlpha(255);
            }
            forecastBar.invalidate();
            // Each tap fetches the grid for the new hour, redraws the arrows and relabels the
            // date.
            data = model.getData(hour);
            invalidate();
            refreshDate();
        }
	}
	
	/**
	 * Swaps the step buttons and date label for the zoom-in message, or back; dateview must be set
	 * whenever forecastBar is.
	 */
	private void setForecastBarActive( boolean active){
        if(forecastBar != null) {
            View skip_forward = forecastBar.findViewById(R.id.weather_skip_forward);
            View skip_backward = forecastBar.findViewById(R.id.weather_skip_backward);
            View home = forecastBar.findViewById(R.id.weather_home);
            View zoom_in = forecastBar.findViewById(R.id.weather_zoomin_msg);
            if (!active) {
                skip_forward.setVisibility(INVISIBLE);
                skip_backward.setVisibility(INVISIBLE);
                home.setVisibility(INVISIBLE);
                dateview.setVisibility(INVISIBLE);
                zoom_in.setVisibility(VISIBLE);
            } else {
                skip_forward.setVisibility(VISIBLE);
                skip_backward.setVisibility(VISIBLE);
                home.setVisibility(VISIBLE);
                dateview.setVisibility(VISIBLE);
                zoom_in.setVisibility(INVISIBLE);
            }
        }
	}

    /**
     * On a failed download, turns the overlay off and saves windForecast as false in the settings,
     * then shows an error and hides the bar. Dropping the model lets a later enable request a
     * fresh one.
     */
    @Override
    public void onDataError(WindModel model){
        enabled = false;
        SettingsData settingsData = new SettingsData(getResources().getString(R.string.real_app_name));
        settingsData.windForecast = false;
        settingsData.doSave();
        final AlertDialog error = Utils.buildErrorForMessage(getContext(),
                getResources().getString(R.string.error), getResources().getString(R.string.alert_cant_dwld_conn_not_available));
        error.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        error.dismiss();
                    }
                });
        error.show();
        forecastBar.setVisibility(INVISIBLE);
        this.model = null;
    }

    /**
     * Warns that only older data could be loaded, then proceeds exactly as a normal load.
     */
    @Override
    public void onOldDataLoaded(WindModel model){
        final AlertDialog error = Utils.buildErrorForMessage(getContext(),
                getResources().getString(R.string.error), getResources().getString(R.string.alert_cant_dwld_old_ver));
        error.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        error.dismiss();
                    }
                });
        error.show();
        onDataLoaded(model);
    }
    
    @Override
    public void onDataLoaded(WindModel model) {
        // Elapsed whole hours since the model's base time, truncated; 10.5 hours gives 10, which
        // rounds down to basehour 9.
        Calendar modeltime = model.getBaseTime();
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        long timedelta = (now.getTimeInMillis() - modeltime.getTimeInMillis()) / (1000*60*60);
        // A model 72 or more hours old starts at hour 0, because forward stepping stops at 72.
        if(timedelta >= 72) {
            basehour = 0;
            hour = 0;
        } else {
            basehour = (((int) timedelta / 3)*3);
            hour = basehour;
        }
        data = model.getData(hour);
        // Replacing basetime means refreshDate now counts from the model's own day rather than the
        // placeholder midnight.
        basetime = modeltime;
        invalidate();
        refreshDate();
    }

}
