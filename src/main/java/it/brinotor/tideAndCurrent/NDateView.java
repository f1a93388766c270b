/*
 * Shows a calendar's time in large text with its date in smaller text below, both centred. Tapping
 * the view opens a date picker seeded with the shown date. A picked year from 2008 to 2018
 * replaces the calendar, redraws and is passed to every registered listener. Any other year only
 * raises an alert. Text sizes come from the view height in onLayout and are read by onDraw.
 */
package it.brinotor.tideAndCurrent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.facebook.android.R;

import java.util.Calendar;
import java.util.Vector;

public class NDateView extends View implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Moment being shown; replaced by a new instance on each accepted pick.
     */
    private Calendar calendar;
    private Paint paint;
    /**
     * Both sizes are derived from the height on each layout and stay zero until the first layout.
     */
    private float max_text_size;
    private float min_text_size;
    private Vector<DatePickerDialog.OnDateSetListener> listeners;

    public NDateView(Context context) {
        this(context, null, 0);
    }

    public NDateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        calendar = Calendar.getInstance();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        setOnClickListener(this);
        listeners = new Vector<DatePickerDialog.OnDateSetListener>();
    }

    public void setDate(long date) {
        calendar.setTimeInMillis(date);
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: height 210 gives 70 for the time and 30 for the date line.
        max_text_size = (float) getHeight() / 3;
        min_text_size = (float) getHeight() / 7;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // 24-hour "HH.MM", e.g. 14.05; the date line uses the default locale's short weekday and
        // month names.
        String time = String.format("%1$tH.%1$tM", calendar);
        String day = String.format("%1$ta, %1$tb %1$te", calendar);

        paint.setTextSize(max_text_size);
        canvas.drawText(time, (float) width / 2, (float) height / 2, paint);
        paint.setTextSize(min_text_size);
        // The date baseline sits one large text size below the time baseline, which is at
        // mid-height.
        canvas.drawText(day, (float) width / 2, (float) height / 2 + max_text_size, paint);
    }

    @Override
    public void onClick(View v) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, as the picker expects, so they pass through unchanged.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        DatePickerDialog dialog = new DatePickerDialog(getContext(), this, year, month, day);
        dialog.show();
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Sono accettati solo gli anni dal 2008 al 2018
        if (year < 2008 || year > 2018) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            String msg;
            if (year < 2008) {
                msg = getResources().getString(R.string.alert_prev_date_min);
            } else {
                msg = getResources().getString(R.string.alert_prev_date_max);
            }
            alert.setTitle(getResources().getString(R.string.error));
            alert.setMessage(msg);
            alert.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }
            );
            alert.show();

        } else {
            // getInstance holds the current clock time, so after set() the view shows the picked
            // day at the present time of day, not the previously shown time.
            calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            // Forces the calendar to recompute its fields after set().
            calendar.getTime();

            invalidate();
            // Listeners run in registration order, after the redraw request, with the picker's own
            // arguments.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).onDateSet(view, year, monthOfYear, dayOfMonth);
            }

        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice per accepted date.
     */
    public void addOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        listeners.add(listener);
    }
}
