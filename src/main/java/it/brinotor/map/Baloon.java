/*
 * Builds a vertical, centred layout that fills its parent and uses the baloon drawable as its
 * background, so child views it receives appear inside a balloon frame.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.facebook.android.R;

public class Baloon extends LinearLayout {
	
	public Baloon(Context context){		
		super(context);
		Drawable d = context.getResources().getDrawable(R.drawable.baloon);		
		this.setBackgroundDrawable(d);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
