/*
 * Renders a map area by having NavManager draw into a direct pixel buffer, copying that into a
 * bitmap and drawing the bitmap through a BitmapDrawable whose bounds place it on screen. The
 * MapInfos extents (edges in metres, metersPerPixel, mapSize, maxSide) are the shared state: the
 * zoom, pan and centre methods change them, and loadMap renders from them. Dragging only moves the
 * drawable's bounds until checkAndRedraw turns the offset back into new extents. Zoom and centre
 * methods update the extents first and then play a view animation. onAnimationEnd renders the new
 * extents, recentres the drawable and clears the animationGoing flag, which blocks overlapping
 * animations.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import it.brinotor.NavManager;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class NMapView extends View  {
	public NavManager nm;
	/**
	 * A new drawable is made on each loadMap, so its bounds must be set again after every render.
	 */
	private BitmapDrawable bitmapDrawable;
	private boolean animationGoing, initialized;
	/**
	 * All four at zero means not yet placed; onLayout or checkAndRedraw then fills them with the
	 * centred square.
	 */
	private int boundLeft=0, boundRight=0, boundTop=0, boundBottom=0;
	/**
	 * Static like buffer, so all instances share one bitmap, sized by the mapSize of the first
	 * instance.
	 */
	private static Bitmap screen;
	private static ShortBuffer buffer;
	private float ret[];
	/**
	 * Snapshot taken by saveBounds; scroll offsets are applied to it, and scroll dereferences it,
	 * so saveBounds must run first.
	 */
	private Rect actualRect;
	/**
	 * maxSide for which the extents were last computed; checkAndRedraw recomputes around the
	 * centre when maxSide no longer matches it.
	 */
	private int tmpSide, width, height;
	private double tmpoMPP;
	/**
	 * Copy of the extents taken by zoomAtPoint and setCenter before they change them, read through
	 * getTmpExtents.
	 */
	private MapInfos tmpExtents;
    private GestureDetector gestureScanner;
    private boolean transparent;
	private MapInfos extents;

	/**
	 * Not supported: always throws.
	 */
	public NMapView(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
		throw new Exception("Uninplemented");
	}
	
	public NMapView(Context context, MapInfos extents, boolean transparent) {
		super(context);
		this.transparent = transparent;
		ret=new float[2];
		// Four bytes per pixel to match ARGB_8888. For example, mapSize 512 gives 512*512*4 =
		// 1048576 bytes.
		if(buffer == null)
			buffer = ByteBuffer.allocateDirect(extents.mapSize*extents.mapSize*4).asShortBuffer();
		else
			Log.e("BUFFER RECICLED", "ALREADY EXISTED");
		
		if(screen==null)
			screen = Bitmap.createBitmap(extents.mapSize, extents.mapSize, Bitmap.Config.ARGB_8888);
	  	
		  	this.extents = extents;
		  	animationGoing=false;
			initialized=true;
			// Seeding tmpSide from maxSide means checkAndRedraw sees no size change until maxSide
			// is altered.
			tmpSide=extents.maxSide;
			// nm must be set before loadMap, which draws through it.
			nm = NavManager.getInstance();
		  	loadMap();
	}
	
	public void setTransparent(boolean value) {
		transparent = value;
		refreshMap();
		invalidate();
	}
	
	public void refreshMap() {
		loadMap();
		// loadMap has just replaced the drawable, so the stored bounds are applied to the new one.
		bitmapDrawable.setBounds(boundLeft, boundTop, boundRight, boundBottom);
	}
	
	private void loadMap() {
		// Rewinds the shared buffer so the draw starts at the first pixel.
		buffer.position(0);
	    nm.selectMap(extents.west, extents.south, extents.east, extents.north);
        nm.draw(buffer, this.transparent);
		screen.copyPixelsFromBuffer(buffer);
		// Wraps the shared bitmap; the paint filters when the square is scaled onto the view and
		// is fully opaque.
		bitmapDrawable = new BitmapDrawable(screen);
		bitmapDrawable.getPaint().setFilterBitmap(true);
		bitmapDrawable.getPaint().setAlpha(255);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		this.width = right-left;
		this.height = bottom-top;
		// The map square is as large as the longer side, so it covers the whole view.
		extents.maxSide = width>height?width:height;
		// Bounds centre the square only on the first layout; for a 480x800 view maxSide is 800,
		// giving left -160, top 0, right 640, bottom 800.
		if(boundLeft==0 && boundRight==0 && boundTop==0 && boundBottom==0) {
			boundLeft = (width-extents.maxSide)/2;
			boundTop = (height-extents.maxSide)/2;
			boundRight = (width-extents.maxSide)/2+extents.maxSide;
			boundBottom = (height-extents.maxSide)/2+extents.maxSide;
			bitmapDrawable.setBounds(boundLeft, boundTop, boundRight, boundBottom);
		}
		tmpSide = extents.maxSide;
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public double getScaleFactcor() {
		// Map pixels per screen pixel; mapSize 512 on maxSide 800 gives 0.64.
		double fact=((double)extents.mapSize)/extents.maxSide;
		Log.e("SCALE FACTOR", "scale factor: "+fact);
		return fact;
	}
	
	public double getMetersPerPixel() {
		return extents.metersPerPixel;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(initialized) {
			bitmapDrawable.draw(canvas);
			this.setVisibility(VISIBLE);
		}
	}
	
	private void calculateExtents(double oldMPP) {
		// east minus half the old width in metres is the horizontal centre, and north minus half
		// is the vertical centre; the new edges are spread round that centre using the new
		// metersPerPixel. For example east 10000, mapSize 512, old 2, new 1: centre 9488,
		// semilength 256, so west 9232 and east 9744. Callers change metersPerPixel before the
		// call and pass the old value.
		int fixedX = extents.east-(int)(extents.mapSize*oldMPP/2);
		int fixedY = extents.north-(int)(extents.mapSize*oldMPP/2);
		int semilength = (int)((extents.mapSize*extents.metersPerPixel)/2);
		extents.west = fixedX-semilength;
		extents.east = fixedX+semilength;
		extents.north = fixedY+semilength;
		extents.south = fixedY-semilength;
	}
	
	public boolean checkAndRedraw(boolean ref) {
		boolean ret=false;
		// Redraws when forced or when the drawable has been dragged away from its centred
		// position; returns whether it redrew.
		if(ref || bitmapDrawable.getBounds().left!=(getWidth()-extents.maxSide)/2 || bitmapDrawable.getBounds().top !=(getHeight()-extents.maxSide)/2) {
	  		ret=true;
			if(tmpSide != extents.maxSide) {
				calculateExtents(extents.metersPerPixel);
				tmpSide = extents.maxSide;
			}
			else {
				// Converts the drag offset from screen pixels to metres: pixels times
				// mapSize/maxSide times metersPerPixel. A 100 px drag to the right with mapSize
				// 512, maxSide 800 and 2 m per pixel moves west back by 128 m; a drag down raises
				// south, since screen y grows downward.
				extents.west = (int)(extents.west-(bitmapDrawable.getBounds().left-(getWidth()-extents.maxSide)/2)*((double)extents.mapSize/extents.maxSide*extents.metersPerPixel));
				extents.south = (int)(extents.south+(bitmapDrawable.getBounds().top-(getHeight()-extents.maxSide)/2)*((double)extents.mapSize/extents.maxSide*extents.metersPerPixel));
				// East and north are rebuilt from west and south so the span stays
				// mapSize*metersPerPixel.
				extents.east = (int)(extents.west+extents.mapSize*extents.metersPerPixel);
				extents.north = (int)(extents.south+extents.mapSize*extents.metersPerPixel);
				// diff is the horizontal centre; once it passes half of the constant, both edges
				// shift by the whole constant, keeping the centre within plus or minus half of it.
				int diff = extents.east+(extents.west-extents.east)/2;
				if(diff>(40076600L/2l)) {
					extents.east -= (40076600L);
					extents.west -= (40076600L);
				}
				else if(diff<(-40076600L/2l)) {
					extents.east += (40076600L);
					extents.west += (40076600L);
				}
			}
	  		loadMap();
			// After the render the drawable is put back at the stored centred bounds, or at
			// freshly computed ones if none are stored yet.
			if(boundLeft != 0 || boundRight != 0 || boundTop != 0 || boundBottom != 0)
				bitmapDrawable.setBounds(boundLeft, boundTop, boundRight, boundBottom);
			else {
				boundLeft = (getWidth()-extents.maxSide)/2;
				boundTop = (getHeight()-extents.maxSide)/2;
				boundRight = (getWidth()-extents.maxSide)/2+extents.maxSide;
				boundBottom = (getHeight()-extents.maxSide)/2+extents.maxSide;
				bitmapDrawable.setBounds(boundLeft, boundTop, boundRight, boundBottom);
			}
			this.invalidate();
		}
		return ret;
	}
	
	public void saveBounds() {
        actualRect = bitmapDrawable.copyBounds();
	}
	
	public int getScaledRadius() {
		// Metres per screen pixel times 40; a 1024 m wide extent on maxSide 800 gives 51.
		int radius = (int)(((float)(extents.east - extents.west)/extents.maxSide)*40);
		Log.e("SCALE RADIUS", "radius: "+radius);
		return radius;
	}
	
	public float[] getRealScroll(float distanceX, float distanceY) {
		float ret[]=new float[2];
        int diff = extents.south-(int)((actualRect.top-(int)distanceY)*extents.metersPerPixel);
        
        // Vertical drag is checked against the latitude limits by converting the new top to a
        // south edge the same way as checkAndRedraw.
        int move=actualRect.top-(int)distanceY;
        diff = (int)(extents.south+(move-(getHeight()-extents.maxSide)/2)*((double)extents.mapSize/extents.maxSide*extents.metersPerPixel));
        int north = (int)(diff+extents.mapSize*extents.metersPerPixel);
        
        // If the new south or north edge would leave the allowed range, the vertical move is
        // cancelled and ret[1] becomes 0; otherwise ret[1] is distanceY truncated. Horizontal
        // movement is never limited.
        if(diff<MapInfos.minlat) {
        	move=actualRect.top;
        }
        if(north>MapInfos.maxlat) {
        	move=actualRect.top;
        }
        ret[0]=distanceX;
		ret[1]=actualRect.top-move;
		return ret;
	}
	
	public void scroll(float distanceX, float distanceY){
		getRealScroll(distanceX, distanceY);
		
        int move=actualRect.top-(int)distanceY;
		// Moves the drawable against the scroll distances, keeping it a maxSide square, then
		// refreshes actualRect so successive calls add up.
		bitmapDrawable.setBounds(actualRect.left - (int)distanceX, move, actualRect.left - (int)distanceX + extents.maxSide, extents.maxSide + move);
        actualRect = bitmapDrawable.copyBounds();
		invalidate();
	}
	
	public void zoomUp() {
		// Refuses while animating or when halving would go under the lower limit.
		if(animationGoing || (extents.metersPerPixel/2.0<0.395))
			return;
		animationGoing = true;
		double oMPP = extents.metersPerPixel;
		extents.metersPerPixel/=2;
		// Clamps small scales, so 2 halves to 1 and is then set to 0.79.
		if(extents.metersPerPixel<=1)
			extents.metersPerPixel = 0.79;
		calculateExtents(oMPP);
        // Doubles the picture about its centre, matching the halved scale that onAnimationEnd
        // renders.
        ScaleAnimation anim = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(MapInfos.ANIMATION_TIME);
        startAnimation(anim);
	}
	
	/**
	 * Builds the same animation as zoomAtPoint without touching the extents or starting it.
	 */
	protected AnimationSetCloneable getZoomAtPointAnimation(int x, int y) {
    	int centerX = getWidth()/2;
    	int centerY = getHeight()/2;
    	int offX = x - centerX;
    	int offY = y - centerY;
        AnimationSetCloneable as = new AnimationSetCloneable(true);
        // The 2x scale about the centre doubles the tapped point's distance from the centre, so a
        // translation of twice the offset in the opposite direction matches it.
        TranslateAnimation tr = new TranslateAnimation(0, -offX*2, 0, -offY*2);
        ScaleAnimation anim = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(MapInfos.ANIMATION_TIME);
        tr.setDuration(MapInfos.ANIMATION_TIME);
        as.setDuration(MapInfos.ANIMATION_TIME);
        as.addAnimation(anim);
        as.addAnimation(tr);
        return as;
	}

	public AnimationSet zoomAtPoint(int x, int y) {
		if(animationGoing || (extents.metersPerPixel/2.0<0.74))
			return null;
		animationGoing = true;
		double oMPP = extents.metersPerPixel;
    	int centerX = getWidth()/2;
    	int centerY = getHeight()/2;
    	int offX = x - centerX;
    	int offY = y - centerY;
    	saveExtentsBeforeAnimation();
    	// Moves the extents by the tap's offset from the view centre in metres; y is subtracted
    	// because north grows upward. A tap 100 px right with mapSize 512, maxSide 800 and 2 m per
    	// pixel shifts east by 128 m.
    	extents.west+=(offX*(((double)extents.mapSize/extents.maxSide))*oMPP);
    	extents.east+=(offX*(((double)extents.mapSize/extents.maxSide))*oMPP);
    	extents.north-=(offY*(((double)extents.mapSize/extents.maxSide))*oMPP);
    	extents.south-=(offY*(((double)extents.mapSize/extents.maxSide))*oMPP);
    	extents.metersPerPixel/=2;
		// The scale is halved first, so calculateExtents keeps the shifted centre and narrows the
		// extents.
		calculateExtents(oMPP);
        AnimationSetCloneable as = new AnimationSetCloneable(true);
        TranslateAnimation tr = new TranslateAnimation(0, -offX*2, 0, -offY*2);
        ScaleAnimation anim = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(MapInfos.ANIMATION_TIME);
        anim.setDuration(MapInfos.ANIMATION_TIME);
        tr.setDuration(MapInfos.ANIMATION_TIME);
        as.setDuration(MapInfos.ANIMATION_TIME);
        as.addAnimation(anim);
        as.addAnimation(tr);
        startAnimation(as);
		// Returns a clone, leaving the running animation untouched by the caller.
		return as.clone();
	}
	
	protected void saveExtentsBeforeAnimation() {
		// Copies field by field into a new object, so later changes to extents do not reach the
		// snapshot.
		tmpExtents = new MapInfos();
		tmpExtents.east = extents.east;
		tmpExtents.mapSize = extents.mapSize;
		tmpExtents.maxSide = extents.maxSide;
		tmpExtents.metersPerPixel = extents.metersPerPixel;
		tmpExtents.north = extents.north;
		tmpExtents.originX = extents.originX;
		tmpExtents.originY = extents.originY;
		tmpExtents.south = extents.south;
		tmpExtents.west = extents.west;
	}
    
    public MapInfos getTmpExtents() {
		return tmpExtents;
	}
    
    @Override
    protected void onAnimationEnd() {
    	Log.e("AA", "ANIMATION END");
    	super.onAnimationEnd();
    	// The extents were already updated when the animation started, so the view is hidden while
    	// it renders them, drawn centred, and shown again.
    	this.setVisibility(INVISIBLE);
		this.loadMap();
        bitmapDrawable.setBounds((getWidth()-extents.maxSide)/2, (getHeight()-extents.maxSide)/2, (getWidth()-extents.maxSide)/2+extents.maxSide, (getHeight()-extents.maxSide)/2+extents.maxSide);
        this.invalidate();
        this.setVisibility(VISIBLE);
		// Cleared only here, so every zoom or centre animation blocks the next one until it ends.
		animationGoing=false;
    }
    
    public void setCenterZoomed(Point point) {
		int x = point.x;
    	int y = point.y;
    	Log.e("MPU - center zoomed", "MPU: "+extents.metersPerPixel);
    	// Fixes the scale at 1.5 and centres the extents on the point: with mapSize 512 each edge
    	// lies 384 m from it. No animation and no animationGoing check.
    	extents.metersPerPixel=1.5;
    	extents.west = x-(int)((extents.mapSize*extents.metersPerPixel)/2);
    	extents.east = (int)((extents.mapSize*extents.metersPerPixel)/2)+x;
    	extents.north = (int)((extents.mapSize*extents.metersPerPixel)/2)+y;
    	extents.south = y-(int)((extents.mapSize*extents.metersPerPixel)/2);
    	Log.e("MPU - center zoomed", "extent west: "+extents.west);
		Log.e("MPU - center zoomed", "extent east: "+extents.east);
		Log.e("MPU - center zoomed", "extent north: "+extents.north);
		Log.e("MPU - center zoomed", "extent south: "+extents.south);
		loadMap();
		Log.e("WIDTH HEIGHT", width+" "+height);
		bitmapDrawable.setBounds(boundLeft, boundTop, boundRight, boundBottom);
		this.invalidate();
	}
	
	public void setCenterNotZoomed(Point point) {
		int x = point.x;
    	int y = point.y;
    	Log.e("MPU - center zoomed", "MPU: "+extents.metersPerPixel);
    	// Same as setCenterZoomed(Point) but keeps the current scale.
    	extents.west = x-(int)((extents.mapSize*extents.metersPerPixel)/2);
    	extents.east = (int)((extents.mapSize*extents.metersPerPixel)/2)+x;
    	extents.north = (int)((extents.mapSize*extents.metersPerPixel)/2)+y;
    	extents.south = y-(int)((extents.mapSize*extents.metersPerPixel)/2);
    	Log.e("MPU - center zoomed", "extent west: "+extents.west);
		Log.e("MPU - center zoomed", "extent east: "+extents.east);
		Log.e("MPU - center zoomed", "extent north: "+extents.north);
		Log.e("MPU - center zoomed", "extent south: "+extents.south);
		loadMap();
		Log.e("WIDTH HEIGHT", width+" "+height);
		bitmapDrawable.setBounds(boundLeft, boundTop, boundRight, boundBottom);
		this.invalidate();
	}
	
	public void setCenterZoomed(int mpu) {
		// Keeps the current centre and only changes the scale to the given whole number.
		int x = extents.west+(extents.east-extents.west)/2;
    	int y = extents.south+(extents.north-extents.south)/2;
    	Log.e("MPU - center zoomed", "MPU: "+extents.metersPerPixel);
    	extents.metersPerPixel=mpu;
    	extents.west = x-(int)((extents.mapSize*extents.metersPerPixel)/2);
    	extents.east = (int)((extents.mapSize*extents.metersPerPixel)/2)+x;
    	extents.north = (int)((extents.mapSize*extents.metersPerPixel)/2)+y;
    	extents.south = y-(int)((extents.mapSize*extents.metersPerPixel)/2);
		loadMap();
		Log.e("WIDTH HEIGHT", width+" "+height);
		bitmapDrawable.setBounds(boundLeft, boundTop, boundRight, boundBottom);
		this.invalidate();
	}

	public void zoomDown() {
		// Refuses while animating or when doubling would exceed the largest scale MapInfos allows.
		if(animationGoing || (extents.metersPerPixel*2>extents.getMaxMpu()))
			return;
		animationGoing = true;
		double oMPP = extents.metersPerPixel;
		extents.metersPerPixel*=2;
		calculateExtents(oMPP);
        int move=0;
		// If the wider extents go past the northern limit they are pinned at the top; move is the
		// overshoot turned into screen pixels (metres over metersPerPixel gives map pixels,
		// divided by mapSize/maxSide gives screen pixels) so the animation can slide to match. The
		// southern case mirrors it.
		if(extents.north>MapInfos.maxlat) {
			move = (int)(-((MapInfos.maxlat - extents.north)/extents.metersPerPixel)/((double)extents.mapSize/extents.maxSide));
			extents.north=13400000;
			extents.south=(int)(extents.north-extents.mapSize*extents.metersPerPixel);
		}
        if(extents.south<MapInfos.minlat) {
        	move = (int)(((8500000l + extents.south)/extents.metersPerPixel)/((double)extents.mapSize/extents.maxSide));
        	extents.south=-8500000;
    		extents.north=(int)(extents.south+extents.mapSize*extents.metersPerPixel);
        }
        AnimationSet as = new AnimationSet(true);
        TranslateAnimation tr;
        if(move!=0)
        	tr = new TranslateAnimation(0, 0, 0, -move*2);
        else
        	tr = new TranslateAnimation(0, 0, 0, 0);
        // Halves the picture about its centre to match the doubled scale.
        ScaleAnimation anim = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		tr.setDuration(MapInfos.ANIMATION_TIME);
        anim.setDuration(MapInfos.ANIMATION_TIME);
        as.addAnimation(tr);
        as.addAnimation(anim);
        startAnimation(as);
	}
	
	public AnimationSet setCenter(Point point) {
		if(animationGoing)
			return null;
		int x = point.x;
    	int y = point.y;
    	// Ignores a target closer than 100 on both axes to the current centre.
    	if(Math.abs(x-(extents.west+(extents.east-extents.west)/2))<100 && Math.abs(y-(extents.south+(extents.north-extents.south)/2))<100)
			return null;
    	animationGoing=true;
    	// diffX and diffY are the shift between the current and target edges in map pixels, later
    	// divided by mapSize/maxSide to screen pixels. A target 200 m east with 2 m per pixel
    	// gives diffX -100, about -156 screen px for mapSize 512 and maxSide 800, sliding the map
    	// left.
    	int diffX = (int)((extents.west-(x-((extents.mapSize*extents.metersPerPixel)/2)))/extents.metersPerPixel);
    	int diffY = -(int)((extents.north-(y+((extents.mapSize*extents.metersPerPixel)/2)))/extents.metersPerPixel);
        AnimationSetCloneable as = new AnimationSetCloneable(true);
        TranslateAnimation tr = new TranslateAnimation(0, (int)(diffX/(((float)extents.mapSize/extents.maxSide))), 0, (int)(diffY/(((float)extents.mapSize/extents.maxSide))));
        tr.setDuration(MapInfos.ANIMATION_TIME);
        as.setDuration(MapInfos.ANIMATION_TIME);
        Log.e("DOING TRANSLATION", ((int)(diffX/(((float)extents.mapSize/extents.maxSide)))+" "+(int)(diffY/(((float)extents.mapSize/extents.maxSide)))));
        as.addAnimation(tr);
        startAnimation(as);
        // The snapshot is taken before the extents move, so getTmpExtents returns the position
        // before the move; onAnimationEnd renders the new extents.
        saveExtentsBeforeAnimation();
    	extents.west = x-(int)((extents.mapSize*extents.metersPerPixel)/2);
    	extents.east = (int)((extents.mapSize*extents.metersPerPixel)/2)+x;
    	extents.north = (int)((extents.mapSize*extents.metersPerPixel)/2)+y;
    	extents.south = y-(int)((extents.mapSize*extents.metersPerPixel)/2);
		return as.clone();
	}
}
