package it.brinotor;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric is the host. Launches the manifest's launcher activity, starts each
 * activity the app asks for, taps Accept as a new user would, and saves a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Host.begin(true);
		try {
			Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Host.shot(a, "1-" + a.getClass().getSimpleName());
			for (int n = 2; n < 10; n++) {
				Intent next = Host.started(120000);
				if (next == null)
					break;
				a = Host.launch(next);
				Host.waitFor(() -> false, 3000);
				Host.shot(a, n + "-" + a.getClass().getSimpleName());
				System.out.println("screen " + n + ": " + a.getClass().getName());
				if (a instanceof DisclosureActivity)
					a.findViewById(R.id.ButtonAgree).performClick();
				if (a instanceof MainActivityInterface)
					break;
			}
		} finally {
			Host.end();
		}
	}
}
