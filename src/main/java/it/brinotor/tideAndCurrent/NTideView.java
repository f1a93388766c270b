/*
 * Builds a week of tide heights, one sample every minutespersample minutes, starting from the
 * given time. It draws them as a filled curve, with labels for the daily highs above it and the
 * lows below it. Sample heights come from Tide's daily predictions; high and low events come from
 * Tide's daily events, with their times made absolute and the overall highest and lowest values
 * kept for scaling. setMinute reports the selected sample's height, its fraction of the range and
 * its trend to one OnSampleChanged listener. onDateSet reloads a week from Tide around an accepted
 * picked date.
 */
package it.brinotor.tideAndCurrent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.DatePicker;

import com.facebook.android.R;

import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class NTideView extends TCBaseView {

    private Vector<Tide.TideSample> max_events;
    private Vector<Tide.TideSample> min_events;
    private Tide tide;
    private float prediction[];
    private LinearGradient gradient;
    private SettingsData settings;

    public NTideView(Context context, Calendar date, Tide tide) throws IllegalArgumentException {
        super(context, date);
        this.tide = tide;
        Calendar base = (Calendar)date.clone();
        Tide.TideSample[] samples;
        int i, j, offset;
        // Index of the start time inside its day's samples, 20 per hour at three minutes each:
        // 13:47 gives 260 + 15 = 275.
        offset = base.get(Calendar.HOUR_OF_DAY) * 20 + base.get(Calendar.MINUTE) / minutespersample;
        // Un campione ogni 3 minuti per una settimana
        samples_no = 7 * 24 * 60 / minutespersample;
        prediction = new float[samples_no];
        // Up to eight days are read because the first day starts part-way through; offset is reset
        // to 0 after it, and filling stops once samples_no values are stored.
        for (i = j = 0; i < 8; i++, offset = 0) {
            samples = tide.getDailyPrediction(base);
            // A day without predictions aborts construction.
            if (samples == null) throw new IllegalArgumentException("Not enought data");
            for (; offset < samples.length && j < samples_no; offset++, j++) {
                prediction[j] = samples[offset].value;
            }

            base.add(Calendar.HOUR_OF_DAY, 24);
        }

        listener = null;
        max_events = new Vector<Tide.TideSample>();
        min_events = new Vector<Tide.TideSample>();
        // Must run after prediction is filled, since it seeds the extremes from prediction[0].
        initMaxMinNorm();
        settings = new SettingsData(context.getResources().getString(R.string.real_app_name));
    }

    public interface OnSampleChanged {
        void onSampleChanged(Calendar date, float value, float percent, int direction);
    }

    private OnSampleChanged listener;

    /**
     * Gathers eight days of high and low events from local midnight of base_time and turns their
     * minute-of-day times into epoch milliseconds. It also widens the extremes past prediction[0],
     * and sets normvalue to the resulting range.
     */
    private void initMaxMinNorm() {
        max_events.clear();
        min_events.clear();
        maxvalue = minvalue = prediction[0];
        Calendar base = (Calendar)base_time.clone();
        Tide.TideSample[][] samples;
        Tide.TideSample[] max;
        Tide.TideSample[] min;
        Tide.TideSample sample;
        // Forces field recomputation before the hour and minute are overwritten.
        base.get(Calendar.AM_PM);
        base.set(Calendar.HOUR_OF_DAY, 0);
        base.set(Calendar.MINUTE, 0);
        long daily_ms = 24 * 60 * 60 * 1000;
        long offset;
        for (int i = 0; i < 8; i++) {
            offset = base.getTimeInMillis();
            // The result is indexed by the HIGH and LOW constants of Tide.
            samples = tide.getDailyEvents(base);
            max = samples[Tide.HIGH_LEVEL_EVENTS];
            min = samples[Tide.LOW_LEVEL_EVENTS];
            int j;
            for (j = 0; j < max.length; j++) {
                sample = max[j];
                if (sample.value > maxvalue) {
                    maxvalue = sample.value;
                }
                // Minutes after midnight become absolute milliseconds: 390 becomes midnight plus
                // 23,400,000. The sample object itself is changed.
                sample.time = sample.time * 60 * 1000 + offset;
                max_events.add(sample);
            }
            for (j = 0; j < min.length; j++) {
                sample = min[j];
                if (sample.value < minvalue) {
                    minvalue = sample.value;
                }
                sample.time = sample.time * 60 * 1000 + offset;
                min_events.add(sample);
            }
            // Steps by a fixed 24 hours of milliseconds rather than by one calendar day.
            base.setTimeInMillis(base.getTimeInMillis() + daily_ms);
        }
        // Range used as divisor by percent and the curve scaling.
        normvalue = maxvalue - minvalue;
    }

    @Override
    public void setMinute(float minute) {
        super.setMinute(minute);
        // The fractional minute is truncated to a sample index.
        int i = (int)minute;
        if (listener != null && i >=0 && i < samples_no) {
            // Example: low 0.2, high 1.8, value 1.0 gives (1.0 - 0.2) / 1.6 = 0.5.
            float percent = (prediction[i] - minvalue) / normvalue;
            int direction = -1;
            // Rising when the next sample is higher; the last sample compares with the one before
            // it, where equality counts as rising.
            if (i < (prediction.length - 1)) direction = (prediction[i] < prediction[i + 1])? 1:-1;
            else direction = (prediction[i - 1] <= prediction[i])? 1:-1;
            // The reported time is base_time plus index times minutespersample minutes.
            Calendar date = (Calendar)base_time.clone();
            date.add(Calendar.MINUTE, i * minutespersample);
            listener.onSampleChanged(date, prediction[i], percent, direction);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient runs from below the events band to the bottom, white at 10% turning blue by
        // 40% of that span.
        if (changed) {
            float height = wave_bottom - wave_top;
            float eventsheight = height * 0.1f;
            gradient = new LinearGradient(0,
                    wave_top + eventsheight, 0, wave_bottom,
                    new int [] {Color.WHITE, Color.BLUE},
                    new float[] {0.1f, 0.4f},
                    Shader.TileMode.CLAMP);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawCurve(canvas);

        paint.setARGB(255, 11, 48, 90);
        // Dark band under the wave where the low-event labels are written.
        canvas.drawRect(0, wave_bottom, getWidth(), wave_bottom + local_min_height, paint);

        long base = base_time.getTimeInMillis();
        // Events later than one week after base_time are never labelled.
        long max = base + 7 * 24 * 60 * 60 * 1000;
        // Visible window in milliseconds; sample_start may be negative.
        long start_time = base + sample_start * minutespersample * 60 * 1000;
        long end_time = base + sample_end * minutespersample * 60 * 1000;
        // Max
        paint.setARGB(255, 0, 0, 0);
        for (int i = 0; i < max_events.size(); i++) {
            Tide.TideSample sample = max_events.elementAt(i);
            // Events before the window are skipped and the loop stops at the first one past it, so
            // this relies on the list being in time order.
            if (sample.time < start_time || sample.time < base) continue;
            if (sample.time > end_time || sample.time > max) break;
            float y = text_margin + max_text_size;
            // 180000 ms is one three-minute sample: an event 9 minutes after the window start with
            // 4 px per sample lands at x = 12.
            float x = (sample.time - start_time) / 180000f * pixelspersample;

            paint.setTextSize(max_text_size);
            paint.setTypeface(font_bold);
            // The time is set in GMT and then shown in the device's time zone; %<tM reuses the
            // same argument for the minutes.
            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
            date.setTimeInMillis(sample.time);
            date.setTimeZone(Calendar.getInstance().getTimeZone());
            canvas.drawText(String.format("%tH:%<tM", date),
                            x, y,
                            paint);
            y += text_margin + min_text_size;
            paint.setTextSize(min_text_size);
            paint.setTypeface(font_normal);
            canvas.drawText(formatPrediction(sample.value), x, y, paint);
        }
        // Min
        paint.setARGB(255, 255, 255, 255);
        for (int i = 0; i < min_events.size(); i++) {
            Tide.TideSample sample = min_events.elementAt(i);
            if (sample.time < start_time || sample.time < base) continue;
            if (sample.time > end_time || sample.time > max) break;
            // Low labels put the time just under the wave and the height at the bottom of the dark
            // band.
            float y = wave_bottom + text_margin + max_text_size;
            float x =  (sample.time - start_time) / 180000f * pixelspersample;

            paint.setTextSize(max_text_size);
            paint.setTypeface(font_bold);
            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
            date.setTimeInMillis(sample.time);
            date.setTimeZone(Calendar.getInstance().getTimeZone());
            canvas.drawText(String.format("%tH:%<tM", date), x, y, paint);
            y = wave_bottom + local_min_height - text_margin;
            paint.setTextSize(min_text_size);
            paint.setTypeface(font_normal);
            canvas.drawText(formatPrediction(sample.value), x, y, paint);
        }
        drawCurrentTime(start_time, end_time, canvas);
        drawTimeBar(start_time, end_time, canvas);
        // The target marks the height at the currently selected sample.
        drawTarget(canvas, prediction[(int)minute]);
    }

    private void drawCurve(Canvas canvas) {
        int s;
        int start = sample_start;
        float x = 0;
        float height = wave_bottom - wave_top;
        float valuesheight = height * wave_margin_proportion;
        // Margins at top and bottom leave room for labels; the lowest value maps to bottom and the
        // highest to bottom minus valueheight.
        float bottom = wave_bottom - valuesheight;
        float valueheight = height - 2 * valuesheight;
        // Level drawn where there is no data, 5% of the height above the lowest value.
        float flat = bottom - 0.05f * height;
        float y = flat;
        path.reset();
        paint.setShader(gradient);
        path.moveTo(x, wave_bottom);
        // With a negative start the curve runs flat from the left edge to where data begins: start
        // -10 at 4 px per sample gives x = 40.
        if (start < 0) {
            path.lineTo(x, flat);
            x = -start * pixelspersample;
            path.lineTo(x, flat);
            start = 0;
        }
        for (s = start; s <= sample_end && s < prediction.length; s++) {
            y = bottom - ((prediction[s] - minvalue) / normvalue) * valueheight;
            path.lineTo(x, y);
            x += pixelspersample;
        }
        // If the data ends before sample_end, the line drops to the flat level and carries on to
        // that sample's x; otherwise the last height extends to the right edge.
        if (s < sample_end) {
            s = sample_end;
            path.lineTo(x - pixelspersample, flat);
            path.lineTo(s * pixelspersample, flat);
        } else {
            path.lineTo(getWidth(), y);
        }
        // Closing along the bottom turns the line into a region the gradient can fill.
        path.lineTo(getWidth(), wave_bottom);
        path.lineTo(0, wave_bottom);
        canvas.drawPath(path, paint);
        paint.setShader(null);
    }

    /**
     * The listener is notified at once with base_time and a falling direction, so it must not be
     * null.
     */
    public void setOnSampleChangeListener(OnSampleChanged listener) {
        this.listener = listener;
        float percent = (prediction[(int)minute] - minvalue) / normvalue;
        listener.onSampleChanged(base_time, prediction[(int)minute], percent, -1);
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Sono accettati solo gli anni dal 2008 al 2018
        if (year > 2018 || year < 2008) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(getResources().getString(R.string.error));
            alert.setMessage(getResources().getString(R.string.alert_prev_date));
            alert.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                }
            );
            alert.show();

        } else {
            // Moves base_time to the selected sample first, so set() keeps that time of day.
            base_time.setTimeInMillis(base_time.getTimeInMillis() + ((int)getMinute() * 60 * 1000 * minutespersample));
            
            // The date is applied in the device's time zone; the get() calls force field
            // recomputation between zone changes.
            base_time.setTimeZone(TimeZone.getDefault());
            base_time.get(Calendar.DAY_OF_MONTH);

            base_time.set(year, monthOfYear, dayOfMonth);
            
            base_time.get(Calendar.DAY_OF_MONTH);
            base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            base_time.get(Calendar.DAY_OF_MONTH);

            // The week starts 12 hours before the chosen moment.
            base_time.setTimeInMillis(base_time.getTimeInMillis() - 12*60*60*1000);
            base_time.get(Calendar.DAY_OF_MONTH);
            
            // The week now comes from Tide in one call, and samples_no follows its length.
            prediction = tide.getWeekTidePrediction(base_time);
            samples_no = prediction.length;
            initMaxMinNorm();
            // 240 samples of three minutes are 12 hours, pointing the selection back at the chosen
            // moment.
            setMinute(60 * 4);
      
        }                 
    }

    private String formatPrediction(float height) {
        String unit;
        switch (settings.depthUnits) {
            case SettingsData.DUunitFeet:
                height *= 3.280839895;
                unit = "ft";
                break;
            case SettingsData.DUunitFathoms:
                height *= 0.54701999;
                unit = "fa";
                break;
            default:
                unit = "m";
        }
        // Example: 1.234 in feet mode becomes "4.05ft".
        return String.format(Locale.US, "%4.2f%s", height, unit);
    }
}
