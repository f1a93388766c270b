/*
 * Writes the server's chart zip and a small hand-made zip under /sdcard/Brinotor, starts
 * UnzipService on each through a zipFile extra, and checks that the entries land under
 * ApplicationCommonPaths.chartPath and that each zip is deleted. The service extracts on a static
 * unzipThread, so each run is joined before its files are read. The second run comes after the
 * first has ended, to show that the service extracts again after a finished run.
 */
package it.brinotor.common;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chart zip extraction service. */
@RunWith(RobolectricTestRunner.class)
public class UnzipServiceTest {
	@After
	public void end() {
		// Stops the chart server that begin started.
		Host.end();
	}

	@Test
	public void startedWithAChartZipItExtractsItIntoTheChartsFolder() throws Exception {
		Host.begin(true);
		Application app = RuntimeEnvironment.getApplication();
		// getServiceInfo throws NameNotFoundException when the manifest does not declare the
		// service, which fails the test.
		app.getPackageManager().getServiceInfo(new ComponentName(app, UnzipService.class), 0); // registered
		File charts = new File(ApplicationCommonPaths.chartPath);
		charts.mkdirs();
		File zip = new File("/sdcard/Brinotor/charts.zip");
		Files.write(zip.toPath(), Host.server.chartZip());

		Intent intent = new Intent(app, UnzipService.class).putExtra("zipFile", zip.getPath());
		// Calling create and then startCommand with flags 0 and start id 1 runs onCreate and
		// onStartCommand in the order the system uses.
		Robolectric.buildService(UnzipService.class, intent).create().startCommand(0, 1);
		// Waits up to ten seconds for the extraction; the files are read only after it.
		UnzipService.unzipThread.join(10000);

		// The extracted file must match, byte for byte, the copy under stubs/charts, the folder
		// the server was started on.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/charts/chartdata/objects.txt")),
				Files.readAllBytes(new File(charts, "chartdata/objects.txt").toPath()));
		assertTrue(new File(charts, "chartdata/plani.nv2").length() > 0);
		assertFalse(zip.exists());

		// a second zip, started after the first has ended
		File second = new File("/sdcard/Brinotor/more.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(second))) {
			// A folder entry ahead of its file checks that a zip with explicit folder entries
			// extracts too.
			out.putNextEntry(new ZipEntry("extra/"));
			out.putNextEntry(new ZipEntry("extra/notes.txt"));
			out.write("second".getBytes());
		}
		// A second command with start id 2; unzipThread now refers to the thread this run started.
		Robolectric.buildService(UnzipService.class, new Intent(app, UnzipService.class).putExtra("zipFile", second.getPath())).create().startCommand(0, 2);
		UnzipService.unzipThread.join(10000);
		assertEquals("second", new String(Files.readAllBytes(new File(charts, "extra/notes.txt").toPath())));
		assertFalse(second.exists());
	}
}
