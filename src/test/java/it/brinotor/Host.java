package it.brinotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.facebook.android.R;

import it.brinotor.stubserver.StubServer;

/** Plays the host's part for the start and the tests: storage, the stand-in server, started activities, screens. */
public final class Host {
	public static StubServer server;
	private static java.nio.channels.FileLock sdcard;

	/** Points external storage at /sdcard (cleared of Brinotor) and starts the stand-in server, named by brinotor.server. */
	public static void begin(boolean clear) throws Exception {
		if (sdcard == null) // /sdcard is one place for every test JVM on the machine: one at a time
			sdcard = new java.io.RandomAccessFile("/tmp/brinotor-sdcard.lock", "rw").getChannel().lock();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/sdcard", 1 << 20, 1 << 19, 1 << 19);
		if (clear)
			delete(new File("/sdcard/Brinotor"));
		if (server == null)
			server = StubServer.start(Paths.get("stubs/charts"));
		System.setProperty("brinotor.server", server.url());
	}

	public static void end() {
		if (server != null)
			server.stop();
		server = null;
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list)
				delete(c);
		f.delete();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, letting background threads work; false on time-out. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		idle();
		return cond.getAsBoolean();
	}

	/** The next activity the app asked to start, waiting for it, or null. */
	public static Intent started(long ms) {
		final Intent[] got = new Intent[1];
		waitFor(() -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
		return got[0];
	}

	/** Starts the activity an intent names, as the host does, through its first layout. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** A new user's way to the map: Accept on the agreement, the chart download, then the map activity. */
	public static Activity map() throws Exception {
		begin(true);
		Robolectric.buildActivity(DisclosureActivity.class).setup().get().findViewById(R.id.ButtonAgree).performClick();
		Intent next;
		while ((next = started(60000)) != null) {
			Activity a = launch(next);
			if (a instanceof MainActivityInterface)
				return a;
		}
		throw new AssertionError("the map was not reached");
	}

	/** Saves a PNG of the activity's window, and of a dialog shown over it, under target/screens/. */
	public static void shot(Activity a, String name) {
		View root = a.getWindow().getDecorView();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			root = d.getWindow().getDecorView();
		if (root.getWidth() == 0)
			return;
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Draws the activity's window every 16 ms of clock for ms, as a device's screen does: view
	 * animations advance and end (View.onAnimationEnd) on drawn frames. Returns the last frame.
	 */
	public static Bitmap frames(Activity a, long ms) {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (long t = 0; t <= ms; t += 16) {
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
			org.robolectric.util.ReflectionHelpers.setField(
					org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
					android.os.SystemClock.uptimeMillis());
			root.draw(new Canvas(b));
			idle();
		}
		return b;
	}
}
