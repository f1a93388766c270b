/*
 * Icon view that shows the pin drawable and carries a public connected flag that starts false.
 */
package it.brinotor.geoViews;

import android.content.Context;

import com.facebook.android.R;

import it.brinotor.common.GeoIcon;

public class PinView extends GeoIconView {

	public boolean connected;
	
	protected PinView(Context context, GeoIcon item) {
		super(context, item);
		connected = false;
	}
	
	public static PinView create( Context context, int x, int y){
		// Builds a pin at x, y; the constructor is protected, so code outside the package that is
		// not a subclass must use this.
		return new PinView(context, new GeoIcon(x,y,-1, R.drawable.pin,"pin",""));
	}
	

}
