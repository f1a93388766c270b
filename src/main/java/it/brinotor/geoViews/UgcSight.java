/*
 * Pin-style view that draws a target drawable centred horizontally, 28 pixels from the top. Unless
 * text is turned off, it also draws two centred lines above the drawable with the item's latitude
 * and longitude in degrees and decimal minutes. Its minimum width is the measured width of twenty
 * M characters in the bold text paint.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.GeoIcon;

public class UgcSight extends PinView {

	private Paint mPaint = new Paint(); 
	/**
	 * Hides PinView.connected, so code that holds this view as a PinView reads and writes the
	 * inherited field, not this one.
	 */
	public boolean connected;
	private boolean mDrawText;
	
	public void setDrawText(boolean drawText) {
		this.mDrawText = drawText;
	}
	

	protected UgcSight(Context context, GeoIcon item) {
		super(context, item);
		// Opaque blue, 16-unit bold text for both coordinate lines.
		mPaint.setARGB(255, 0, 0, 255);
		mPaint.setTextSize(16);
		Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD );
		
		connected = false;
		mDrawText = true;
	}
	
	public static UgcSight create( Context context, int x, int y){
		return new UgcSight(context, new GeoIcon(x,y,-1, R.drawable.target40x40,"sight",""));
	}
	
	@Override
	public int getSuggestedMinimumHeight() {
        // Adds 56 to the icon height; the icon starts 28 pixels down, below the text baselines at
        // 12 and 26.
        return dr.getIntrinsicHeight() + 56;	
	}
	
	@Override
	public int getSuggestedMinimumWidth() {
        return (int) mPaint.measureText("MMMMMMMMMMMMMMMMMMMM");	
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		float x = ((float)getWidth() - dr.getIntrinsicWidth())/2;
		canvas.translate(x , 28);
        dr.draw(canvas);
        canvas.restore();
        
        if(mDrawText){
        	// The text is rebuilt from item.geoPoint on every draw, so a moved item shows new
        	// coordinates at the next redraw.
        	Location loc = NavManager.mMtoLatLong(item.geoPoint);
        
        	double lat = loc.getLatitude();
        	double lon = loc.getLongitude();
        
        	char directionLat;
        	char directionLong;
        
        	// A latitude or longitude of exactly zero counts as north or east.
        	if ( lat < 0.0)
        	{
        		directionLat = 'S';
        	}
        	else
        	{
        		directionLat = 'N';
        	}
        
        	if (lon < 0.0)
        	{
        		directionLong = 'W';
        	}
        	else
        	{
        		directionLong = 'E';
        	}        
        
        	// Prints whole degrees, then the minutes to two decimals, with the hemisphere taken
        	// from the sign. For example, -45.5 gives "45° 30.00S".
        	String latStr = String.format ("Lat: %d\u00b0 %.2f%c", (int)Math.abs(lat),Math.abs((lat-(int)lat) *60.0),directionLat);
        	String longStr = String.format ("Long: %d\u00b0 %.2f%c", (int)Math.abs(lon),Math.abs((lon-(int)lon) *60.0),directionLong);    
        	
        	float dLat = 	mPaint.measureText(latStr);
        	float dLong = 	mPaint.measureText(longStr);
        	
        	// Each line is centred by its own measured width, and baselines 12 and 26 put both
        	// lines above the icon.
        	x = ((float)getWidth() - dLat)/2;
        	canvas.drawText(latStr, x, 12, mPaint);
        	
        	x = ((float)getWidth() - dLong)/2;
        	canvas.drawText(longStr, x, 26, mPaint);
        }
    }
}
