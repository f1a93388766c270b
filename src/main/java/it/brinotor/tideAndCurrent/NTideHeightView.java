/*
 * Draws a square gauge of the tide level for one sample, fed through NTideView.OnSampleChanged.
 * onLayout builds the border rectangles, the inner area and the two arrow paths from the square's
 * size. onSampleChanged only stores height, fraction and direction and requests a redraw. onDraw
 * then paints two rounded borders, a vertical gradient whose dark part rises with the fraction, an
 * up or down arrow, and the height in the depth unit chosen in SettingsData.
 */
package it.brinotor.tideAndCurrent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.android.R;

import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.Locale;

public class NTideHeightView extends View implements NTideView.OnSampleChanged {

    private int text_max_size;
    private int text_min_size;
    /**
     * Corner radius in pixels, shared by all three rounded rectangles.
     */
    private final float border_radius = 20;
    private float area_left;
    private float area_top;
    private float area_bottom;
    private float area_right;
    private RectF area;
    private RectF inner_border;
    private RectF outer_border;
    private Paint paint;
    private float tide_height;
    /**
     * Position of the height between the lowest and highest values, as computed by the sender; it
     * moves the gradient stops.
     */
    private float percent;
    /**
     * 1 means rising and draws the up arrow; any other value draws the down arrow.
     */
    private int direction;
    private Path triangle_up;
    private Path triangle_down;
    /**
     * The first two stops share one pale colour, so the top stays flat before fading to dark blue.
     */
    private int gradient_colors[] = {Color.argb(255, 230, 229, 254),
                                     Color.argb(255, 230, 229, 254),
                                     Color.argb(255,  17,  51, 158)};
    private Typeface font_bold;
    private Typeface font_normal;
    private SettingsData settings;

    public NTideHeightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        triangle_up = new Path();
        triangle_down = new Path();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        font_normal = Typeface.SANS_SERIF;
        // Settings are read again on every draw to pick the depth unit.
        settings = new SettingsData(context.getResources().getString(R.string.real_app_name));
    }

    public void onSampleChanged(Calendar date, float value, float percent, int direction) {
        this.tide_height = value;
        this.percent = percent;
        this.direction = direction;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float size;
        // The smaller side is used for both sides, e.g. 480 by 800 becomes 480 by 480, keeping the
        // gauge square.
        if(width < height){
            size = width;
        } else {
            size = height;
        }
        setMeasuredDimension((int) size, (int) size);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry and paths are rebuilt only when the bounds change.
        if (changed) {
            // Width stands for both sides because onMeasure makes the view square.
            float size = right - left;
            float outer_border_size = size * 0.03f;
            float inner_border_size = size * 0.05f;
            // Example: size 300 gives borders 9 and 15, so the area runs from 24 to 276; below
            // about 34 pixels the borders are forced to 1 and 2.
            if (outer_border_size < 1) {
                outer_border_size = 1;
                inner_border_size = 2;
            }
            area_left = outer_border_size + inner_border_size;
            area_top = area_left;
            area_bottom = size - area_top;
            area_right = area_bottom;
            area = new RectF(area_left, area_top, area_right, area_bottom);
            inner_border = new RectF(outer_border_size,
                                     outer_border_size,
                                     (float)getWidth() - outer_border_size,
                                     (float)getHeight() - outer_border_size);
            outer_border = new RectF(0,
                                     0,
                                     getWidth(),
                                     (float)getHeight());
            // Integer division: width 300 gives 75 and 50.
            text_max_size = getWidth() / 4;
            text_min_size = getWidth() / 6;
            float tmid = getWidth() / 2f;
            float tl = getWidth() / 3f;
            float tr = 2f * getWidth() / 3f;
            // For size 300: base at 276 - 15 - 9 = 252, tip at 252 - 75 = 177, and the triangles
            // span x from 100 to 200.
            float tb = area_bottom - inner_border_size - outer_border_size;
            float tt = tb - 0.25f * getHeight();
            // Paths are reset first so repeated layouts do not pile up segments.
            triangle_up.reset();
            triangle_up.moveTo(tl, tb);
            triangle_up.lineTo(tr, tb);
            triangle_up.lineTo(tmid, tt);
            triangle_up.lineTo(tl, tb);
            triangle_down.reset();
            // The down arrow is the up arrow flipped, with its tip on the base line.
            triangle_down.moveTo(tmid, tb);
            triangle_down.lineTo(tr, tt);
            triangle_down.lineTo(tl, tt);
            triangle_down.lineTo(tmid, tb);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Border
        paint.setStrokeWidth(5);
        paint.setARGB(255, 34, 71, 126);
        // The inner rectangle is drawn over the outer one, leaving only a rim of the outer colour.
        canvas.drawRoundRect(outer_border, border_radius, border_radius, paint);
        paint.setStrokeWidth(10);
        paint.setARGB(255, 65, 150, 207);
        canvas.drawRoundRect(inner_border, border_radius, border_radius, paint);
        // Background
        LinearGradient gradient = new LinearGradient(area_left, area_top,
                area_left, area_bottom,
                gradient_colors,
                new float[] { 0, 0.9f - percent, 1f - percent },
                Shader.TileMode.CLAMP);
        // Stops are 0, 0.9 - percent and 1 - percent; at percent 0.5 the pale colour holds to 40%
        // of the area height and is dark blue from 50% down.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);
        canvas.drawRoundRect(area, border_radius, border_radius, paint);
        // The shader is cleared so the arrow and the text use plain colours.
        paint.setShader(null);
        // Triangle
        if (direction == 1) {
            paint.setARGB(255, 127, 198, 240);
            canvas.drawPath(triangle_up, paint);
        } else {
            paint.setARGB(255, 181, 29, 28);
            canvas.drawPath(triangle_down, paint);
        }
        // Text
        String unit;
        double converted;
        paint.setARGB(255, 0, 0, 0);
        paint.setTextSize(text_max_size);
        paint.setTypeface(font_bold);
        // The height is taken as metres and converted; the default case keeps metres.
        switch (settings.depthUnits) {
            case SettingsData.DUunitFeet:
                converted = tide_height * 3.280839895;
                unit = "ft";
                break;
            case SettingsData.DUunitFathoms:
                converted = tide_height * 0.54701999;
                unit = "fa";
                break;
            default:
                converted = tide_height;
                unit = "m";
        }

        // Locale.US keeps a dot as decimal mark; %4.2f turns 1.234 into "1.23", drawn near the top
        // with the unit on the line below.
        canvas.drawText(String.format(Locale.US, "%4.2f", converted), getWidth() / 2f,
                text_max_size + 10, paint);
        paint.setTextSize(text_min_size);
        paint.setTypeface(font_normal);
        canvas.drawText(unit, getWidth() / 2f, text_max_size + 15 + text_min_size, paint);
    }
}
