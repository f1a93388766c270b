/*
 * Tests GPS follow, track recording, the camera and their error paths on a fresh map from
 * MapTest.start. Fixes come from fix, which moves the clock on two seconds and feeds the shadow
 * LocationManager. Services the app starts or stops are only queued by Robolectric, so services()
 * turns those requests into one hosted TrackService, held in the field service. Tracks and photos
 * are checked through the GeoItems rows, the overlay's private fields and the drawn frame. The
 * camera test also registers Media as the "media" provider so that the photo can be written and
 * read back.
 */
package it.brinotor.map;

import static it.brinotor.map.MapTest.centreX;
import static it.brinotor.map.MapTest.centreY;
import static it.brinotor.map.MapTest.choose;
import static it.brinotor.map.MapTest.dialog;
import static it.brinotor.map.MapTest.items;
import static it.brinotor.map.MapTest.main;
import static it.brinotor.map.MapTest.menu;
import static it.brinotor.map.MapTest.mm;
import static it.brinotor.map.MapTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.android.R;

import it.brinotor.Host;
import it.brinotor.common.GeoItems;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.track.TrackInterface;
import it.brinotor.track.TrackService;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** GPS follow, track recording through TrackService, the camera, and their GPS error paths. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackTest {
	/**
	 * The TrackService this test hosts; null while none runs. Only services() creates or destroys
	 * it.
	 */
	private ServiceController<TrackService> service;

	@AfterClass
	public static void end() {
		Host.end();
	}

	/** The device's media store, as far as the camera flow uses it (scan, insert, write). */
	public static class Media extends ContentProvider {
		/**
		 * Count of uris handed out; add increments it first, so ids start at 1.
		 */
		private int n;

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Maps each handed-out uri string to the file behind it, which openFile then reads or
		 * writes.
		 */
		private final java.util.Map<String, File> files = new java.util.HashMap<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, add(Uri.parse("content://media/external/file"), new File(arg)));
			return b;
		}

		private Uri add(Uri dir, File f) {
			Uri u = Uri.withAppendedPath(dir, String.valueOf(++n));
			files.put(u.toString(), f);
			return u;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The file is named after the id add is about to give: with n at 0 it is media1 and
			// the uri ends in /1.
			return add(uri, new File(getContext().getCacheDir(), "media" + (n + 1)));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Looks the file up by the exact uri string, so the camera's output uri must be one
			// this provider gave out.
			return ParcelFileDescriptor.open(files.get(uri.toString()), ParcelFileDescriptor.parseMode(mode));
		}

		/**
		 * Only call, insert and openFile carry data; the remaining overrides give fixed answers.
		 */
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 1;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	static LocationManager gps(Activity a) {
		return (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
	}

	/** One GPS fix, two seconds after the last one. */
	static void fix(Activity a, double lat, double lon, float speed) {
		// Moving the clock on first gives each fix a later wall time and elapsed time than the one
		// before.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Speed is in metres per second: 5 m/s times 3.6 is the "18.0 km/h" asserted in the follow
		// test.
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(gps(a)).simulateLocation(l);
		Host.frames(a, 100);
	}

	/** The host runs the services the app starts and stops. */
	private void services() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// Stops are handled before starts, so a stop then start in one batch ends with a new
		// service; each stop destroys at most the one hosted service.
		while (shadowOf(app).getNextStoppedService() != null)
			if (service != null) {
				service.destroy();
				service = null;
			}
		// Only one service is built; further start requests while it runs are drained and ignored.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (service == null)
				service = Robolectric.buildService(TrackService.class, i).create().startCommand(0, 1);
		Host.idle();
	}

	static Cursor rows(Activity a, int type) {
		// In these tests type 3 rows hold the saved track and type 1 the camera photo.
		return a.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, null, "TYPE=" + type, null, null);
	}

	static int points(Activity a) {
		// Reads the overlay's private track to count its recorded points.
		TrackInterface t = ReflectionHelpers.getField(main(a).getOverlayView(), "track");
		return t.getPointCount();
	}

	static boolean red(int c) {
		// Loose thresholds so antialiased track pixels pass: 0xFFFF0000 gives 255, 0, 0 and is
		// red; a grey of 128 fails the red test.
		return Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100;
	}

	@Test
	public void gpsMenuCentresAndFollowsFixes() throws Exception {
		Activity a = MapTest.start();
		MapInfos e = main(a).extents;
		fix(a, 45, -85, 5);
		assertEquals("18.0 km/h", MapTest.text(a, R.id.speedText));
		assertEquals(View.VISIBLE, main(a).getOverlayView().gps.getVisibility());
		menu(a, 10);
		Point p = mm(45, -85);
		// Tolerance of two screen pixels, in map metres.
		double px = e.metersPerPixel * 2;
		assertEquals(p.x, centreX(e), px);
		assertEquals(p.y, centreY(e), px);
		// A fix far from the first; after the frames the centre must have followed it without
		// another menu tap.
		fix(a, 47, -80, 5);
		Host.frames(a, 600);
		p = mm(47, -80);
		assertEquals(p.x, centreX(e), px);
		assertEquals(p.y, centreY(e), px);
		// With a fix in hand, the GPS menu raises no warning.
		assertNull(dialog());
	}

	@Test
	public void withoutFixOrGpsTheMapWarns() throws Exception {
		Activity a = MapTest.start();
		// Menu item 10 before any fix: a no-signal alert instead of centring.
		menu(a, 10);
		assertEquals(a.getString(R.string.alert_no_gps_signal), shadowOf(dialog()).getTitle());
		dialog().dismiss();
		a.findViewById(R.id.camera).performClick();
		Host.idle();
		// The camera also needs a fix: it warns and starts no capture activity.
		assertEquals(a.getString(R.string.alert_gps_not_active), shadowOf(dialog()).getMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
		dialog().dismiss();

		// With the provider off the alert changes to not enabled; track item 40 still warns that
		// GPS is not active.
		shadowOf(gps(a)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.idle();
		assertEquals(a.getString(R.string.alert_gps_not_enabled), shadowOf(dialog()).getTitle());
		dialog().dismiss();
		menu(a, 40);
		assertEquals(a.getString(R.string.alert_gps_not_active), shadowOf(dialog()).getMessage());
	}

	@Test
	public void trackRecordedSavedDrawnContinuedAndDeleted() throws Exception {
		Activity a = MapTest.start();
		// Two zoom-ins make the track segment span enough pixels for the midpoint check later.
		a.findViewById(R.id.zoomup).performClick();
		Host.frames(a, 600);
		a.findViewById(R.id.zoomup).performClick();
		Host.frames(a, 600);
		// This fix comes before recording starts, so it is not among the track's points.
		fix(a, 49, -92, 5);
		menu(a, 40);
		// The track menu offers only a new track while none exists.
		assertEquals(Arrays.asList("New track", "Cancel"), items());
		choose(a, R.string.new_track);
		// Choosing a track queues a service start, which services() turns into the hosted
		// TrackService.
		services();
		assertNotNull(service);
		fix(a, 49, -91, 5);
		fix(a, 49, -90, 5);
		assertTrue(main(a).getOverlayView().isTracking());

		menu(a, 40);
		assertEquals(Arrays.asList("Save track", "Delete track", "Cancel"), items());
		choose(a, R.string.save_track);
		services();
		assertNull(service);
		Cursor c = rows(a, 3);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// EXTENDED_INFOS is split on '|' and its second field is the track file path, named after
		// the row id in column 0.
		String file = c.getString(c.getColumnIndex("EXTENDED_INFOS")).split("\\|")[1];
		assertTrue(file, file.endsWith("/navtrack" + c.getInt(0) + ".dat") && new File(file).exists());
		// After saving, fixes no longer add points: the count stays at the two taken while
		// recording.
		fix(a, 49, -89, 5); // not recorded any more
		assertEquals(2, points(a));
		Point p1 = screen(a, mm(49, -91)), p2 = screen(a, mm(49, -90));
		// The pixel halfway between the two recorded points must be red, so the segment is drawn.
		assertTrue(red(Host.frames(a, 50).getPixel((p1.x + p2.x) / 2, (p1.y + p2.y) / 2)));

		menu(a, 40);
		// A saved track adds Continue and Delete to the menu.
		assertEquals(Arrays.asList("New track", "Continue track", "Delete track", "Cancel"), items());
		choose(a, R.string.continue_track);
		services();
		assertNotNull(service);
		fix(a, 50, -90, 5);
		// Continuing adds to the saved points: two plus this fix make three.
		assertEquals(3, points(a));

		menu(a, 40);
		choose(a, R.string.del_track);
		services();
		assertNull(service);
		// Deleting removes both the row and the track file on disk.
		assertEquals(0, rows(a, 3).getCount());
		assertFalse(new File(file).exists());
	}

	@Test
	public void backWhileRecordingWarnsThenLeavesWithGpsOn() throws Exception {
		Activity a = MapTest.start();
		fix(a, 45, -85, 5);
		menu(a, 40);
		choose(a, R.string.new_track);
		services();
		// A full back key press, down then up, as a device sends it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertEquals(a.getString(R.string.alert_gps_wll_active), shadowOf(dialog()).getTitle());
		// While recording, back first shows the warning and leaves the activity open.
		assertFalse(a.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(a.isFinishing());
		// The positive button finishes the map, but no stop request is queued, so the hosted
		// service keeps running.
		services();
		fix(a, 45, -84, 5);
		// The fix taken before recording is not counted; the one after leaving is, giving one
		// point recorded with the screen gone.
		assertEquals(1, TrackService.getTrack().getPointCount());
	}

	@Test
	public void cameraPhotoStoredWithThumbnailAndShown() throws Exception {
		// Registers Media under the "media" authority so the camera flow's resolver calls reach
		// it.
		Robolectric.setupContentProvider(Media.class, "media");
		Activity a = MapTest.start();
		// Speed 0, so the photo is taken standing at this fix.
		fix(a, 45, -85, 0);
		a.findViewById(R.id.camera).performClick();
		Intent cam = shadowOf(a).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", cam.getAction());
		// the host's camera writes the picture where the app asked
		Bitmap pic = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		pic.eraseColor(Color.BLUE);
		// The output uri comes from Media, so this write lands in the file registered for it.
		try (OutputStream o = a.getContentResolver().openOutputStream(cam.getParcelableExtra("output"))) {
			pic.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// The file path the app keeps in CommonBase's static picture uri; the thumbnail name is
		// built from it.
		File out = new File(ReflectionHelpers.<Uri>getStaticField(it.brinotor.CommonBase.class, "picture").getPath());
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		Host.frames(a, 100);

		String base = out.getPath().substring(0, out.getPath().lastIndexOf('.'));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the size, without decoding the pixels.
		BitmapFactory.decodeFile(base + "_small.jpg", o);
		// The thumbnail keeps the 4:3 shape of the 1600 by 1200 picture: 840 by 630.
		assertEquals(840, o.outWidth);
		assertEquals(630, o.outHeight);
		Cursor c = rows(a, 1);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		Point p = mm(45, -85);
		// The photo row sits at the map point of the fix, 45, -85.
		assertEquals(p.x, c.getInt(c.getColumnIndex("X")));
		assertEquals(p.y, c.getInt(c.getColumnIndex("Y")));
		boolean shown = false;
		Vector<GeoIconView> markers = ReflectionHelpers.getField(main(a).getOverlayView(), "markers");
		// The photo counts as shown only if a visible marker carries the row's id.
		for (GeoIconView m : markers)
			shown |= m.item.dbId == c.getInt(0) && m.getVisibility() == View.VISIBLE;
		assertTrue(shown);
	}
}
