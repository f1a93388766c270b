/*
 * Draws a waypoint as a white disc with a black outline and its number in red, centred, with the
 * text size chosen by how many digits the number has. Paints and sizes are static, so every
 * instance shares them, and they are set up only once, from the first context's resources.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.facebook.android.R;

import it.brinotor.common.GeoItems;
import it.brinotor.common.WayPoint;

public class WayPointView extends GeoItemsView {

	private static Paint fillPaint;
	private static Paint strokePaint;
	private static Paint textPaint;
	private static float suggested_size;
	private static float unit_text_size, tens_text_size, hundreds_text_size;
	private static float unit_y, tens_y, hundreds_y;
	private final static int y_correction=2;
	/**
	 * Set by init_dimensions so that later instances skip reloading the dimension resources.
	 */
	private static boolean initializated=false;
	
	public WayPointView(Context context, GeoItems item) {
		super(context, item);
		
		if(fillPaint == null){
			fillPaint = new Paint();
			strokePaint = new Paint();
			textPaint= new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setARGB(255, 255, 255, 255);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2);
			strokePaint.setARGB(255, 0, 0, 0);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setARGB(255, 255, 0, 0);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}
		
		if(!initializated){
			init_dimensions(context);
		}

	}
	
	private void init_dimensions(Context context) {
		Resources resources = context.getResources();
		suggested_size = resources.getDimension(R.dimen.waypoint_size);
		unit_text_size = resources.getDimension(R.dimen.waypoint_unit_textsize);
		tens_text_size = resources.getDimension(R.dimen.waypoint_tens_textsize);
		hundreds_text_size = resources.getDimension(R.dimen.waypoint_hundreds_textsize);
		// Each baseline sits half the text size below the centre, less 2 pixels, to roughly centre
		// the digits; for example, size 30 and text size 20 give 15 + 10 - 2 = 23.
		unit_y = suggested_size/2 + unit_text_size/2 - y_correction;
		tens_y = suggested_size/2 + tens_text_size/2 - y_correction;
		hundreds_y = suggested_size/2 + hundreds_text_size/2 - y_correction;
		initializated = true;		
	}

	@Override
	public int getSuggestedMinimumWidth() {
        return (int) suggested_size;
	}
	
	
	@Override
	public int getSuggestedMinimumHeight() {
		return (int) suggested_size;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int no = ((WayPoint)item).getNo();
        int x, y;
        x = (int) (suggested_size/2);
        y = x;
        // One pixel less than half the size, so the 2-pixel stroke, which straddles the circle,
        // ends exactly at the view edge.
        int radius = (int) (suggested_size/2) - 1;
        canvas.drawCircle(x, y, radius, fillPaint);
        canvas.drawCircle(x, y, radius, strokePaint);
        // Below 10 uses the units size, negative numbers included, below 100 the tens size, and
        // anything else the hundreds size; the size is set on each draw because the paint is
        // shared by every instance.
        if (no < 10){
            textPaint.setTextSize(unit_text_size);
            y = (int) unit_y;
        }
        else if (no < 100){
            textPaint.setTextSize(tens_text_size);
            y = (int) tens_y;
        }
        else{
            textPaint.setTextSize(hundreds_text_size);
            y = (int) hundreds_y;
        }
		canvas.drawText("" + ((WayPoint)item).getNo(), x, y, textPaint); 
    }
	
}
