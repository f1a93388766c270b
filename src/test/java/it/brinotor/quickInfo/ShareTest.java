/*
 * Saves a marker named Reef from the quick info at the map's centre, reopens it from a second tap,
 * and opens its share screen; the tests then share it by e-mail or to the social options. The map,
 * tap, row, click, back and alert helpers come statically from QuickInfoTest, and each intent is
 * read back with Host.started before Host.launch runs it. Each test builds its own marker through
 * shareMarker, so the order of the tests does not matter.
 */
package it.brinotor.quickInfo;

import static it.brinotor.quickInfo.QuickInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.settings.SettingsActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing a marker as the marker screen starts it: a KMZ by e-mail, Facebook and Twitter. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@AfterClass
	public static void end() {
		// Runs once, after both tests, not after each one.
		Host.end();
	}

	/** A marker added at the tap, opened again from the next tap, and its share screen. */
	static ShareActivity shareMarker() throws Exception {
		Activity map = map();
		Intent qiIntent = tapCentre(map);
		QuickInfoActivity qi = Host.launch(qiIntent);
		click(qi.getListView(), row(qi.getListView(), qi.getString(R.string.add_fav)));
		Intent addIntent = Host.started(1000);
		AddMarkerActivity add = Host.launch(addIntent);
		((EditText) add.findViewById(R.id.EditText01)).setText("Reef");
		add.findViewById(R.id.AddMarker).performClick();
		// Results go back innermost first, add screen to quick info and then quick info to map, so
		// the map is resumed before the second tap.
		back(qi, addIntent, add);
		back(map, qiIntent, qi);

		// The second tap at the same centre now lists the saved marker, whose row is found by its
		// name.
		qi = Host.launch(tapCentre(map));
		click(qi.getListView(), row(qi.getListView(), "Reef"));
		add = Host.launch(Host.started(1000));
		add.findViewById(R.id.share).performClick();
		Intent share = Host.started(1000);
		// The share intent must carry ActivityId 2; the test fails here before the share screen is
		// launched.
		assertEquals(2, share.getIntExtra("ActivityId", -1));
		return Host.launch(share);
	}

	@Test
	public void markerGoesAsAKmzByEmail() throws Exception {
		ShareActivity s = shareMarker();
		((CheckBox) s.findViewById(R.id.CheckBoxEmailEnabled)).setChecked(true);
		s.findViewById(R.id.ButtonShare).performClick();
		// The e-mail intent is wrapped in a chooser, and EXTRA_INTENT holds the real ACTION_SEND
		// intent.
		Intent chooser = Host.started(1000);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attachment is opened through the URI's path, so this only works for a file URI.
		File kmz = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		Set<String> names = new HashSet<String>();
		String kml;
		// The try block closes the archive before the assertions run.
		try (ZipFile z = new ZipFile(kmz)) {
			for (ZipEntry e : java.util.Collections.list(z.entries()))
				names.add(e.getName());
			kml = new String(z.getInputStream(z.getEntry("doc.kml")).readAllBytes(), "UTF-8");
		}
		// The message lists the entry names, so a failure shows what the archive held; doc.kml
		// plus at least one other entry is required.
		assertTrue(names.toString(), names.contains("doc.kml") && names.size() > 1);
		assertTrue(kml.contains("<name>Reef</name>") || kml.contains("Reef"));
	}

	@Test
	public void noChoiceOrNoSessionAlertsAndTheStandInsRefuse() throws Exception {
		ShareActivity s = shareMarker();
		// No option is checked yet, so the select-an-option alert is expected.
		s.findViewById(R.id.ButtonShare).performClick();
		assertEquals(s.getString(R.string.alert_select_share_opt), alert());
		((CheckBox) s.findViewById(R.id.CheckBoxFacebookEnabled)).setChecked(true);
		((CheckBox) s.findViewById(R.id.CheckBoxTwitterEnabled)).setChecked(true);
		s.findViewById(R.id.ButtonShare).performClick();
		// Both options are checked but no token is stored, so the single not-logged-in alert is
		// expected.
		assertEquals(s.getString(R.string.alert_not_logged_tw_fb), alert());

		// The tokens go into the settings file named BRINOTOR_SETTINGS plus real_app_name; commit
		// writes them before the next click reads them.
		s.getSharedPreferences(SettingsActivity.BRINOTOR_SETTINGS + s.getString(R.string.real_app_name), 0).edit()
				.putString(SettingsActivity.FACEBOOK_ACCESS_TOKEN, "t").putString(SettingsActivity.TWITTER_ACCESS_TOKEN, "t")
				.putString(SettingsActivity.TWITTER_ACCESS_SECRET, "s").commit();
		s.findViewById(R.id.ButtonShare).performClick();
		// Both failures are reported in one alert, Facebook first, joined by a newline.
		String want = s.getString(R.string.alert_fb_connection) + "\n" + s.getString(R.string.alert_tw_connection_error);
		// The connection attempts finish asynchronously, so the alert is polled for up to 5000 ms,
		// and alert() throwing before any dialog is shown counts as not yet.
		assertTrue(Host.waitFor(() -> {
			try {
				return want.equals(alert());
			} catch (RuntimeException e) {
				return false;
			}
		}, 5000));
	}
}
