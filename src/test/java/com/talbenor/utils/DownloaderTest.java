/*
 * Drives the app's start under Robolectric, from the splash and agreement screens through the
 * chart download to the map, and checks the files and preferences each path leaves in the data
 * directory. Each test begins with an emptied /sdcard/Brinotor and a fresh chart server from Host,
 * whose chart can be broken, split into parts or given a new version. The helpers chain together:
 * accept taps Agree on a new DisclosureActivity, expect waits for the next started activity and
 * checks its class, Host.launch runs that activity, and alert waits for the dialog it shows.
 */
package com.talbenor.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.facebook.android.R;

import it.brinotor.DisclosureActivity;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.Host;
import it.brinotor.MainActivity;
import it.brinotor.SplashActivity;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Launch, the first chart download and the update check on later launches. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * Data directory the downloader writes to; the zip, the extracted chartdata, .currentVersion
	 * and .done are all looked up here.
	 */
	static final File DIR = new File(DownloaderCommonCostants.mDataPath);

	@Before
	public void begin() throws Exception {
		// Passing true empties /sdcard/Brinotor, so every test starts as a new install with no
		// version, zip or charts.
		Host.begin(true);
	}

	@After
	public void end() {
		// Stopping and dropping the server makes the next begin start a new one, so broken, part
		// and version settings do not carry into the next test.
		Host.end();
	}

	/** The next activity the app starts, which must be of class c. */
	static Intent expect(Class<?> c) {
		// Waits up to 60 seconds, idling the main looper, for the next activity the app asks to
		// start.
		Intent i = Host.started(60000);
		assertNotNull("nothing started, expected " + c.getSimpleName(), i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static DisclosureActivity accept() {
		DisclosureActivity d = Robolectric.buildActivity(DisclosureActivity.class).setup().get();
		d.findViewById(R.id.ButtonAgree).performClick();
		return d;
	}

	/** Waits for an alert dialog to show (the ones before it were closed). */
	static AlertDialog alert() {
		// ShadowDialog keeps the latest dialog even after it closes, so the condition also needs
		// isShowing.
		assertTrue("no dialog", Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 60000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DIR, name).toPath()));
	}

	static List<String> chartRequests() {
		// Logged requests are matched by their text, so only those naming charts.zip count; their
		// number is the number of chart fetches.
		return Host.server.requests().stream().filter(r -> r.contains("charts.zip")).collect(Collectors.toList());
	}

	@Test
	public void splashAgreementAndFirstDownloadReachTheMap() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity d = Host.launch(expect(DisclosureActivity.class));
		d.findViewById(R.id.ButtonAgree).performClick();
		DownloaderMainActivity dl = Host.launch(expect(DownloaderMainActivity.class));
		expect(MainActivity.class);
		assertTrue(new File(DIR, "chartdata/objects.txt").isFile());
		assertFalse(new File(DIR, "charts.zip").exists());
		// After the first install, the version in .done and the UNZIP_DONE_ preference both read
		// 1.0.
		assertEquals("1.0", text(".done"));
		assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("UNZIP_DONE_", null));
		// The progress label was left showing a percentage.
		assertTrue(dl.mProgress.getText().toString().endsWith(" %"));
	}

	@Test
	public void acceptWithoutSdCardShowsAnAlertThatFinishes() {
		// With storage unmounted, Agree shows the alert at once, so the latest dialog is read
		// without waiting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		DisclosureActivity d = accept();
		AlertDialog a = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(d.getText(R.string.sd_mounted_title), shadowOf(a).getTitle());
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(d.isFinishing());
		// Half a second with no new activity shows that the alert's button only finishes the
		// agreement screen.
		assertNull(Host.started(500));
	}

	@Test
	public void brokenDownloadShowsFailedDialogAndRetryDownloadsAgain() throws Exception {
		// The server serves an unusable chart until it is reset below, so the first attempt fails
		// and the retry succeeds.
		Host.server.setChartBroken(true);
		accept();
		DownloaderMainActivity dl = Host.launch(expect(DownloaderMainActivity.class));
		AlertDialog a = alert();
		assertEquals(dl.getText(R.string.download_failed_messagge), shadowOf(a).getMessage());
		assertFalse(new File(DIR, "charts.zip").exists());
		Host.server.setChartBroken(false);
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry
		expect(MainActivity.class);
		assertTrue(new File(DIR, "chartdata/objects.txt").isFile());
	}

	@Test
	public void tooLittleSpaceShowsAnAlertAndDownloadsNothing() throws Exception {
		// 1<<20 blocks with 0 free and 0 available, against the 1<<19 that Host registers, so the
		// space check fails before any chart request.
		ShadowStatFs.registerStats("/sdcard", 1 << 20, 0, 0);
		accept();
		DownloaderMainActivity dl = Host.launch(expect(DownloaderMainActivity.class));
		AlertDialog a = alert();
		assertEquals(dl.getText(R.string.alert_no_disk_space_title), shadowOf(a).getTitle());
		// Joining the downloader thread lets anything it would still report be posted before the
		// dialogs are counted.
		ReflectionHelpers.<Thread>getField(dl, "mDownloader").join(10000);
		Host.idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size()); // reported once
		assertTrue(chartRequests().isEmpty());
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(dl.isFinishing());
	}

	@Test
	public void chartInThreePartsDownloadsWhole() throws Exception {
		// The three parts are fetched as three separate requests, and the result still extracts.
		Host.server.setChartParts(3);
		accept();
		Host.launch(expect(DownloaderMainActivity.class));
		expect(MainActivity.class);
		assertEquals(3, chartRequests().size());
		assertTrue(new File(DIR, "chartdata/objects.txt").isFile());
	}

	/** What an interrupted download leaves: the version file and the zip so far. */
	static void leftovers(byte[] zip) throws Exception {
		// mkdirs is needed because begin emptied the directory.
		DIR.mkdirs();
		Files.write(new File(DIR, ".currentVersion").toPath(), "1.0".getBytes());
		Files.write(new File(DIR, "charts.zip").toPath(), zip);
	}

	@Test
	public void interruptedDownloadResumesWhereItStopped() throws Exception {
		byte[] zip = Host.server.chartZip();
		// For example, a 1000-byte zip leaves 500 bytes on disk, and the resumed request must ask
		// from byte 500 on.
		int half = zip.length / 2;
		leftovers(Arrays.copyOf(zip, half));
		accept();
		Host.launch(expect(DownloaderMainActivity.class));
		expect(MainActivity.class);
		List<String> got = chartRequests();
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).contains("Range: bytes= " + half + "-"));
		assertTrue(new File(DIR, "chartdata/objects.txt").isFile());
	}

	@Test
	public void completeButDamagedZipFailsItsCheck() throws Exception {
		byte[] zip = Host.server.chartZip();
		// Flipping the lowest bit of the middle byte keeps the length, so the zip looks fully
		// downloaded and nothing is fetched, yet its check fails and the file is deleted.
		zip[zip.length / 2] ^= 1;
		leftovers(zip);
		accept();
		DownloaderMainActivity dl = Host.launch(expect(DownloaderMainActivity.class));
		AlertDialog a = alert();
		assertEquals(dl.getText(R.string.verify_failed_error), shadowOf(a).getTitle());
		assertTrue(chartRequests().isEmpty());
		assertFalse(new File(DIR, "charts.zip").exists());
	}

	@Test
	public void laterStartOffersANewerVersionElseOpensTheMap() throws Exception {
		accept();
		Host.launch(expect(DownloaderMainActivity.class));
		expect(MainActivity.class);

		// Version 1.0 is now installed, so each later accept goes through the update check instead
		// of the first download.
		Host.server.setChartVersion("2.0");
		Activity d = accept();
		AlertDialog a = alert();
		assertEquals(d.getText(R.string.update_available_messagge), shadowOf(a).getMessage());
		// Negative declines and opens the map; the next accept offers the update again because 2.0
		// was not installed.
		a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // to the map
		expect(MainActivity.class);

		accept();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download
		Host.launch(expect(DownloaderMainActivity.class));
		expect(MainActivity.class);
		assertEquals("2.0", text(".done"));

		// an update in three parts after the one-part install: each part whole, from its start
		Host.server.setChartVersion("3.0");
		Host.server.setChartParts(3);
		// Counts the requests logged so far, so that only those of the 3.0 update are taken below.
		int before = chartRequests().size();
		accept();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.launch(expect(DownloaderMainActivity.class));
		expect(MainActivity.class);
		List<String> parts = chartRequests().subList(before, chartRequests().size());
		assertEquals(3, parts.size());
		assertFalse(parts.toString(), parts.toString().contains("Range"));
		assertEquals("3.0", text(".done"));

		// Turning on googleMaps for the Lakes_US_S chart and saving it makes the next start open
		// GoogleMapsMainActivity.
		SettingsData s = new SettingsData("Lakes_US_S");
		new File("/sdcard/Brinotor/Lakes_US_S").mkdirs();
		s.googleMaps = true;
		s.doSave();
		Dialog last = ShadowDialog.getLatestDialog();
		accept();
		expect(GoogleMapsMainActivity.class);
		// The latest dialog is unchanged, so the start reached that activity without showing any
		// dialog.
		assertSame(last, ShadowDialog.getLatestDialog());
	}
}
