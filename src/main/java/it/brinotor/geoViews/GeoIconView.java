/*
 * Draws one drawable, loaded from the GeoIcon's icon id, at the view's top-left corner and reports
 * that drawable's intrinsic size as the view's minimum size.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import it.brinotor.common.GeoIcon;

public class GeoIconView extends GeoItemsView {

	protected Drawable dr;
	
	
	public GeoIconView(Context context, GeoIcon item) {
		super(context,item);
		dr = context.getResources().getDrawable(item.getIconId());
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		// Sizes the view frame to the drawable right away, before any layout pass by a parent.
		layout(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());

	}

	@Override
	public int getSuggestedMinimumWidth() {
        return dr.getIntrinsicWidth();	
	}


	public void setIconId(int id){
		((GeoIcon)item).setIconId(id);
		dr = getContext().getResources().getDrawable(item.getIconId());
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		// Only a redraw is requested, so a new icon of a different size keeps the old layout until
		// a layout is requested.
		invalidate();
	}
	@Override
	public int getSuggestedMinimumHeight() {
        return dr.getIntrinsicHeight();	
	}
	
	@Override
	public void onDraw(Canvas canvas) {
        dr.draw(canvas);
    }
}
