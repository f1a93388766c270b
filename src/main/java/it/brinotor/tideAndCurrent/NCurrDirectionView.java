/*
 * Square dial for the selected sample's current: an arrow bitmap turned by the sample direction in
 * degrees, red while speed magnitude is rising and blue otherwise, with the speed and its unit
 * centred on top. Values arrive through onSampleChanged, which stores them and requests a redraw.
 */
package it.brinotor.tideAndCurrent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.android.R;

import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.Locale;

public class NCurrDirectionView extends View implements NCurrentView.OnSampleChanged
{
	/**
	 * Last sample received; drawn on the next onDraw.
	 */
	private float current_speed;
	private float current_direction;
	private boolean current_speed_increasing;
	private Bitmap arrowblue;
	private Bitmap arrowred;
	private RectF arrow_box;
	private float scale_factor;
	private Paint paint;
	private Typeface font_bold;
	private Typeface font_normal;
	private int text_max_size;
	private int text_min_size;
	private float percent;
	private int direction;
	private final float border_radius = 20.0f;
	private SettingsData settings;

	/* (non-Javadoc)
	 * @see it.brinotor.tideAndCurrent.NCurrentView.OnSampleChanged#onSampleChanged(java.util.Calendar, it.brinotor.tideAndCurrent.Current.CurrentSample, boolean)
	 */
	@Override
	public void onSampleChanged(Calendar time, Current.CurrentSample cur, boolean isCurrentSpeedIncreasing)
	{
		current_speed = (float)cur.speed;
		current_direction = (float)cur.direction;
		current_speed_increasing = isCurrentSpeedIncreasing;
		invalidate();
	}
	
	public NCurrDirectionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The unit choice used in onDraw comes from this SettingsData, built once in the
		// constructor.
		settings = new SettingsData(context.getResources().getString(R.string.real_app_name));
		paint = new Paint();
		
		arrowblue = BitmapFactory.decodeResource(context.getResources(), R.drawable.currentarrowblue);
		arrowred = BitmapFactory.decodeResource(context.getResources(), R.drawable.currentarrowred);
		arrow_box = new RectF();
		
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		font_normal = Typeface.SANS_SERIF;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float side;

		// Side is the smaller of the two offered sizes; the empty branch keeps the width. So 300
		// by 500 measures as 300 by 300.
		if((side = MeasureSpec.getSize(widthMeasureSpec)) < (float)MeasureSpec.getSize(heightMeasureSpec))
			;
		else 
			side = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension((int)side, (int)side);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if(changed)
		{
			// Sizes are recomputed only when bounds change: text scales with width, and the arrow
			// is inset by a tenth of the side. A side of 300 gives text sizes 60 and 42 and an
			// arrow box from 30 to 270.
			float side = right - left;
			float border;
           	text_max_size = getWidth()/5;
           	text_min_size = getWidth()/7;
			
			border = (side / 10.0f);
			arrow_box.top = border;
			arrow_box.left = border;
			arrow_box.right = side - border;
			arrow_box.bottom = side - border;
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		String text;
		String textU;

		// Rotation is about the view centre and is undone by restore, so only the arrow turns, not
		// the text.
		canvas.save();
		canvas.rotate(current_direction, (float)getWidth() / 2.0f, (float)getHeight() / 2.0f);
		
		if(current_speed_increasing)
		{
    		canvas.drawBitmap(arrowred, null, arrow_box, paint);
    	}
    	else
    		canvas.drawBitmap(arrowblue, null, arrow_box, paint);
		canvas.restore();
    	
    	paint.setARGB(255, 0, 0, 0);
    	paint.setTextSize(text_max_size);
    	paint.setTypeface(font_bold);
    	// Speed is taken as knots and converted by the distance-unit setting: 2 knots shows as
    	// 3.70 km/h or 2.30 mph, and any other setting keeps knots.
    	float speedT = current_speed;
    	switch (settings.distanceUnits) {
        	case SettingsData.DiUunitKM:
        		speedT = (float) (speedT * 1.8522700032);
        		textU = "km/h";
        		break;
        	case SettingsData.DIUunitMI:
        		speedT = (float) (speedT * 1.1511900425);
        		textU = "mph";
        		break;
        	default:
        		textU = "kts";
        }
    	// The sign is dropped, so -1.5 prints as 1.50; the unit label sits one small-text height
    	// below the centre.
    	text = String.format(Locale.US, "%4.2f", Math.abs(speedT));
    	canvas.drawText(text, (float)getWidth() / 2.0f, (float)getHeight() / 2.0f, paint);
    	paint.setTextSize(text_min_size);
    	paint.setTypeface(font_normal);
    	canvas.drawText(textU, (float)getWidth() / 2.0f,
    			(float)getHeight() / 2.0f + text_min_size, paint);
	}
}
