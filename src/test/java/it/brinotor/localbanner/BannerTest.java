/*
 * Drives the map's local banner against the test host's banner server, with the same Host state
 * reset after each test. It agrees to the disclosure screen and builds the map. It then moves the
 * main looper's clock on past a minute so the first banner request fires. It checks that the
 * popup's "more info" reports action 101 and opens the in-app dialog, and that a later resume
 * shows the next banner at once, whose cancel reports 102. A third resume then makes a third
 * banners request and shows nothing.
 */
package it.brinotor.localbanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.DisclosureActivity;
import it.brinotor.Host;
import it.brinotor.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The local banner the map asks the banner server for on resume. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	@After
	public void end() {
		Host.end();
	}

	/**
	 * Gives the latest dialog only while it is on screen, so a dismissed or cancelled one reads as
	 * null; the "nothing shown" asserts rest on this.
	 */
	static Dialog showing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void bannerOnResumeMoreInfoAndCancelReachTheServer() throws Exception {
		Host.begin(true);
		Robolectric.buildActivity(DisclosureActivity.class).setup().get().findViewById(R.id.ButtonAgree).performClick();
		Host.launch(Host.started(60000));
		ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class, Host.started(60000)).setup();
		Host.idle();
		// Right after setup nothing is shown yet: the first resume's request waits for the clock
		// to move on.
		assertNull(showing());

		// the first resume asks a minute later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(Host.waitFor(() -> showing() instanceof LocalBannerPopUp, 10000));
		Dialog d = showing();
		assertEquals("Fuel dock open late", ((TextView) d.findViewById(R.id.title)).getText().toString());
		d.findViewById(R.id.moreinfobutton).performClick();
		// The action is reported asynchronously, so the server's record is polled through
		// Host.waitFor instead of read at once.
		assertTrue(Host.waitFor(() -> Host.server.bannerActions().contains("more info 101"), 10000));
		assertTrue(showing() instanceof LocalBannerDialog); // its link, in the app

		// later resumes ask at once
		showing().dismiss();
		map.pause().resume();
		assertTrue(Host.waitFor(() -> showing() instanceof LocalBannerPopUp, 10000));
		showing().findViewById(R.id.cancelbutton).performClick();
		// List equality also checks order and that no action other than these two was sent.
		assertTrue(Host.waitFor(() -> Host.server.bannerActions().equals(Arrays.asList("more info 101", "cancel 102")), 10000));
		assertNull(showing());

		// no banner left: nothing is shown
		map.pause().resume();
		// Three GETs on /banners/, one per resume: the first, the one after dismiss and this one.
		assertTrue(Host.waitFor(() -> Host.server.requests().stream().filter(r -> r.startsWith("GET /banners/")).count() == 3, 10000));
		// A condition that is never true makes this a plain pause of up to 500, giving a late
		// banner time to appear before the null check.
		Host.waitFor(() -> false, 500);
		assertNull(showing());
	}
}
