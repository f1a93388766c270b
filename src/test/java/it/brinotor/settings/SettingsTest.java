/*
 * Opens the settings screen the way the map's options menu does, changes settings through its list
 * rows, dialogs and row views, then hands the result back to the map and checks the stored
 * SettingsData and what the map did. The open method records the request that back later answers,
 * so each back pairs with the latest open. Save is menu item 0, while some checkboxes finish the
 * screen, or write preferences, at once.
 */
package it.brinotor.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.facebook.android.R;
import com.talbenor.twitter.TwitterDialog;

import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.common.NumberPicker;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import winterwell.jtwitter.OAuthScribeClient;

/** The settings screen opened from the map's menu, and what the map does with its result. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Created by the first open() and reused, so later opens within a test go through the same
	 * map.
	 */
	Activity map;
	/**
	 * Set by open() and read by back(); a second open replaces it.
	 */
	ShadowActivity.IntentForResult request;

	@After
	public void end() {
		// Runs after each test, so every test starts from a new map.
		Host.end();
	}

	/** The map's Settings menu item (60), and the settings screen it asks for. */
	SettingsActivity open() throws Exception {
		if (map == null)
			map = Host.map();
		// The menu is created and prepared as the options panel would be, so item 60 exists and
		// holds its current state when it is selected.
		MenuBuilder m = new MenuBuilder(map);
		map.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		map.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(60));
		request = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		// setup() takes the screen through create, start and resume with the map's intent.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		Host.idle();
		return s;
	}

	/** Hands the settings screen's result back to the map, as the host does. */
	void back(SettingsActivity s) {
		// Only a finished screen has set its final result.
		assertTrue(s.isFinishing());
		shadowOf(map).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		Host.idle();
	}

	static void click(SettingsActivity s, int position) {
		// No row view and id 0 are passed, so the screen's handler must act on the position alone.
		s.getListView().performItemClick(null, position, 0);
		Host.idle();
	}

	/** Sets the pickers of the dialog shown and presses Ok. */
	static void pick(int whole, int tenth) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.numberPicker)).setCurrent(whole);
		// A negative tenth leaves the second picker untouched, for dialogs with one picker.
		if (tenth >= 0)
			((NumberPicker) d.findViewById(R.id.numberPicker2)).setCurrent(tenth);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** A view of the settings list's rows (the rows need not be on screen). */
	static View view(SettingsActivity s, int id) {
		// Each row is built fresh with a null convertView, so rows off screen are searched too;
		// the first match wins.
		for (int i = 0; i < s.getListView().getAdapter().getCount(); i++) {
			View v = s.getListView().getAdapter().getView(i, null, s.getListView()).findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	static String text(SettingsActivity s, int id) {
		// Throws if no row holds the id.
		return ((TextView) view(s, id)).getText().toString();
	}

	@Test
	public void unitsAreConvertedSavedAndAppliedByTheMap() throws Exception {
		SettingsActivity s = open();
		click(s, 8); // cruising speed
		pick(10, 0);
		click(s, 9); // fuel consumption
		pick(10, 0);
		click(s, 4); // safety depth
		// Picker value 2 shows as 5 m: the picker chooses an entry, not metres.
		pick(2, -1);
		assertEquals("5 m", text(s, R.id.depthValue));
		view(s, R.id.nauticaMsSel).performClick();
		view(s, R.id.gallonsSel).performClick();
		view(s, R.id.feetSel).performClick();
		// 10,0 Km/h is 5,4 kts (10 / 1.852), and 10 per hour becomes 2,6 G/h; the expected texts
		// use a comma separator.
		assertEquals("5,4 kts", text(s, R.id.cruisingText));
		assertEquals("2,6 G/h", text(s, R.id.fuelConsumptionText));
		assertEquals("18 ft", text(s, R.id.depthValue));
		view(s, R.id.kmetersSel).performClick();
		// Going back to km shows 10,0 again, so switching units does not drift the value.
		assertEquals("10,0 Km/h", text(s, R.id.cruisingText));
		view(s, R.id.nauticaMsSel).performClick();
		shadowOf(s).clickMenuItem(0); // Save
		back(s);

		SettingsData d = new SettingsData("Lakes_US_S");
		assertEquals(2, d.distanceUnits);
		// Speed is stored in the unit chosen last, nautical: 5 and decimal 4 for 5,4 kts.
		assertEquals(5, d.cruisingSpeed);
		assertEquals(4, d.cruisingSpeedDecimal);
		assertEquals(2, d.fuelUnits);
		assertEquals(2, d.depthUnits);
		assertEquals(2, 4 - d.safetyDepths);
		// The map's scale text follows the saved distance unit once it receives the result.
		assertTrue(((MainActivityInterface) map).getBase().getMainView().scaleS.endsWith(" nm"));
	}

	@Test
	public void windForecastAndGoogleMapsCloseTheScreenAndTheMapFollows() throws Exception {
		SettingsActivity s = open();
		view(s, R.id.windForecastCheckBox).performClick();
		// The wind checkbox finishes the screen at once with result code 10, without Save.
		assertEquals(10, shadowOf(s).getResultCode());
		back(s);
		assertEquals(View.VISIBLE, map.findViewById(R.id.forecastInclude).getVisibility());
		assertTrue(new SettingsData("Lakes_US_S").windForecast);

		s = open();
		view(s, R.id.googleMapsOnOff).performClick();
		back(s);
		Intent next = Host.started(1000);
		assertEquals(GoogleMapsMainActivity.class.getName(), next.getComponent().getClassName());
		// The extra is true because the first half of the test turned the wind forecast on.
		assertTrue(next.getBooleanExtra("WIND_OVERLAY", false));
		assertTrue(map.isFinishing());
	}

	@Test
	public void ugcFacebookAndTwitterLogInAndOut() throws Exception {
		SettingsActivity s = open();
		SharedPreferences p = s.getSharedPreferences("BRINOTOR_SETTINGS_Lakes_US_S", Context.MODE_PRIVATE);
		view(s, R.id.ugcCheckBox).performClick();
		// The UGC checkbox writes the preference at once, before any Save.
		assertFalse(p.getBoolean(SettingsActivity.UGC_ON, true));

		view(s, R.id.facebookConnectButton).performClick();
		Host.idle();
		assertEquals("local-session-YOUR_FACEBOOK_APP_ID", p.getString(SettingsActivity.FACEBOOK_ACCESS_TOKEN, null));

		view(s, R.id.twitterConnectButton).performClick();
		// The Twitter dialog appears asynchronously, so it is polled for.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwitterDialog, 5000));
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The callback URL is fed to the WebView client as a redirect; the token exchange that
		// follows stores the access token asynchronously.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "navapp://localhost/?oauth_token=t&oauth_verifier=v");
		assertTrue(Host.waitFor(() -> p.getString(SettingsActivity.TWITTER_ACCESS_TOKEN, null) != null, 5000));
		shadowOf(s).clickMenuItem(0); // Save
		back(s);

		// a later visit restores both sessions from the stored tokens, and logs out of them
		s = open();
		assertFalse(((CheckBox) view(s, R.id.ugcCheckBox)).isChecked());
		// The private client field is read to check that the session came back from the stored
		// token.
		Field f = SettingsActivity.class.getDeclaredField("client");
		f.setAccessible(true);
		assertEquals(p.getString(SettingsActivity.TWITTER_ACCESS_TOKEN, null), ((OAuthScribeClient) f.get(s)).getAccessToken().getToken());
		// While logged in, the same button logs out and clears the token before returning.
		view(s, R.id.twitterConnectButton).performClick();
		assertNull(p.getString(SettingsActivity.TWITTER_ACCESS_TOKEN, null));
		View fb = view(s, R.id.facebookConnectButton);
		fb.performClick();
		assertNull(p.getString(SettingsActivity.FACEBOOK_ACCESS_TOKEN, null));
		// The Facebook button leaves the layout during logout and comes back later, so its parent
		// is polled for.
		assertTrue(Host.waitFor(() -> fb.getParent() != null, 5000)); // the button is back after the logout
	}

	@Test
	public void helpAndAboutOpenFromTheList() throws Exception {
		SettingsActivity s = open();
		click(s, 3);
		assertEquals(HelpActivity.class.getName(), Host.started(1000).getComponent().getClassName());
		click(s, 12);
		Activity about = Host.launch(Host.started(1000));
		assertEquals("navnative stand-in 1.0", ((TextView) about.findViewById(R.id.geocoreVersion)).getText().toString());
	}
}
