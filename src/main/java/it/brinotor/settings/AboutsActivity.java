/*
 * Shows an about page locked to portrait. It displays the host part of a fixed configuration URL
 * and the geo core version reported by NavManager. A tap on the postaBrinotor text starts a send
 * intent addressed to a support mailbox.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.NavManager;

import java.net.URI;

public class AboutsActivity  extends Activity  implements OnClickListener {
	/**
	 * Only the host of this URL is used on this screen; here that is "store.example".
	 */
	private static final String FILE_CONFIG_URL = "http://store.example/tiles/marine_assets?app_name=ChartsAppSouth&device_id=";
    /**
     * Rebuilt on every click rather than reused.
     */
    private Intent emailIntent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.aboutpage);
		
		TextView tv = (TextView) findViewById(R.id.postaBrinotor);
		tv.setOnClickListener(this);

		TextView t = (TextView) findViewById(R.id.serverName);
		// URI.create throws IllegalArgumentException for text it cannot parse, so the constant
		// must stay a valid URI.
		t.setText(URI.create(FILE_CONFIG_URL).getHost());

		TextView geo = (TextView) findViewById(R.id.geocoreVersion);
		geo.setText(NavManager.getGeoCoreVersion());
	}

	@Override
	public void onClick(View v) {
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
		// Started directly, with no chooser around the intent.
		startActivity(emailIntent);
	}
}
