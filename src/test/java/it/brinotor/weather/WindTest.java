package it.brinotor.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.map.NMainView;
import it.brinotor.settings.SettingsActivity;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WindTest {
	@AfterClass
	public static void end() {
		Host.end();
	}

	@Test
	public void probe2() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity first = Host.map();
		first.finish();
		android.content.Intent in = new android.content.Intent(first, it.brinotor.MainActivity.class).putExtra("WIND_OVERLAY", true);
		Activity map = Host.launch(in);
		TextView date = map.findViewById(R.id.weather_datetime);
		System.out.println("PROBE bar " + map.findViewById(R.id.forecastInclude).getVisibility() + " msg " + map.findViewById(R.id.weather_zoomin_msg).getVisibility() + " date " + date.getText()+ " scale " + ((TextView) map.findViewById(R.id.scaleText)).getText());
		for (int k = 0; k < 5; k++) {
			map.findViewById(R.id.zoomup).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			System.out.println("PROBE zoom msg " + map.findViewById(R.id.weather_zoomin_msg).getVisibility() + " date " + date.getText() + " scale " + ((TextView) map.findViewById(R.id.scaleText)).getText());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Thread.sleep(1000);
		Host.waitFor(() -> false, 10000);
		System.out.println("PROBE end msg " + map.findViewById(R.id.weather_zoomin_msg).getVisibility() + " date " + date.getText() + " reqs " + Host.server.requests().size());
	}
}
