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
		Host.begin(true);
		// the phone's part: a device id, which the chart config and the user-object server ask for
		org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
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
