/*
 * An ImageView that draws its own drawable turned rot degrees about the view centre.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class WindCustomImageView extends ImageView {
	
	private int rot;
	private Drawable image;
	
	public WindCustomImageView(Context context, Drawable image, int rot) {
		super(context);
		this.rot=rot;
		this.image=image;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// Stores the drawable without invalidating, so it shows on the next redraw.
		image = drawable;
	}
	
	public void setRotation(int rot) {
		this.rot=rot;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// Moving the origin to the centre before rotating makes the turn pivot there; the bounds
		// are centred on that origin.
		canvas.translate(this.getWidth()/2, this.getHeight()/2);
		canvas.rotate(rot);
        Rect rect = new Rect(-getWidth()/2, -getHeight()/2, getWidth()/2, getHeight()/2);
        image.setBounds(rect);
        image.draw(canvas);
		canvas.restore();
	}
}
