/*
 * Shows the tutorial text as the help screen. The text sits in a TextView padded 10 pixels on each
 * side, inside a ScrollView so that long text scrolls, with the title taken from the help string
 * and the orientation fixed to portrait.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * Help page opened from the settings list: the tutorial text, scrollable.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(R.string.help);
		TextView text = new TextView(this);
		text.setText(R.string.tutorial);
		text.setPadding(10, 10, 10, 10);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
