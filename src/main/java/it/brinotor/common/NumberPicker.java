package it.brinotor.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.android.R;

/**
 * A vertical picker of one whole number in a range: an increment button, the value and a
 * decrement button, laid out by R.layout.number_picker. The buttons step by one and wrap around
 * at the ends. The value may also be typed, as a number or as one of the displayed labels.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {

	private final EditText mText;
	private String[] mDisplayedValues;
	private int mStart;
	private int mEnd;
	private int mCurrent;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		findViewById(R.id.increment).setOnClickListener(this);
		findViewById(R.id.decrement).setOnClickListener(this);
		mText = (EditText) findViewById(R.id.timepicker_input);
		mText.setOnFocusChangeListener(this);
		updateView();
	}

	public void setRange(int start, int end) {
		setRange(start, end, null);
	}

	/**
	 * displayedValues[i], when given, labels the value start + i. The current value becomes start.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		mDisplayedValues = displayedValues;
		mStart = start;
		mEnd = end;
		mCurrent = start;
		updateView();
	}

	/**
	 * A value outside the range is taken as the nearest end.
	 */
	public void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		updateView();
	}

	/**
	 * Text still being typed counts, as if the field had lost focus.
	 */
	public int getCurrent() {
		readText();
		return mCurrent;
	}

	public void onClick(View v) {
		readText();
		int next = mCurrent + (v.getId() == R.id.increment ? 1 : -1);
		mCurrent = next > mEnd ? mStart : next < mStart ? mEnd : next;
		updateView();
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus)
			readText();
	}

	// Takes the typed text when it is a displayed label or a number in range, then shows the value.
	private void readText() {
		String s = mText.getText().toString().trim();
		for (int i = 0; mDisplayedValues != null && i < mDisplayedValues.length; i++)
			if (mDisplayedValues[i].equalsIgnoreCase(s))
				mCurrent = mStart + i;
		try {
			int n = Integer.parseInt(s);
			if (n >= mStart && n <= mEnd)
				mCurrent = n;
		} catch (NumberFormatException e) {
		}
		updateView();
	}

	private void updateView() {
		int i = mCurrent - mStart;
		mText.setText(mDisplayedValues != null && i >= 0 && i < mDisplayedValues.length
				? mDisplayedValues[i] : String.valueOf(mCurrent));
	}
}
