/*
 * Checks in the background whether the server has a newer data version, then routes the user. The
 * constructor stores the activity and intent and at once starts a thread running CheckUpdateTask.
 * That task downloads a config XML into the data directory, parses it, and compares the version
 * text in .currentVersion and .done with Config.fileVersion. Results travel through a
 * DownloaderListener as Message codes to mDownloadHandler, which shows the update dialog, opens
 * the main screen, or handles a failed config.
 */
package com.talbenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.R;

import it.brinotor.CommonBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class CheckUpdateThread {
	private Intent intent;
	private Activity activity;

	public void onDownloadFailed(int title, int message) {

		// A non-empty CommonBase.chartsDir means charts are already known, so the app goes on
		// without the update; with none there is nothing to show, and the activity closes.
		if (!CommonBase.chartsDir.equals(""))
			DownloaderHelper.startMainActivity(activity);
		else {
			Log.d(DownloaderCommonCostants.DEBUG_TAG,
					"no charts found, exiting..");
			activity.finish();
		}
	}

	public void updateDialog() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
		Log.d("update dialog", " " + activity.getApplicationInfo());
		myAlertDialog.setMessage(activity
				.getText(R.string.update_available_messagge));
		// Ok launches the intent given to the constructor and closes this activity; Cancel keeps
		// the current data and opens the main screen.
		myAlertDialog.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(intent);
						activity.finish();
					}
				});

		myAlertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DownloaderHelper.startMainActivity(activity);
					}
				});
		myAlertDialog.show();

	}

	public CheckUpdateThread(Activity act, Intent in) {
		intent = in;
		activity = act;
		// Field initializers, including mDownloadHandler, run before this body, so the handler
		// exists before the thread can post to it.
		startCheckUpdateThread();
	}

	static public boolean update = false;

	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
	 * object, and handleMessage runs there rather than on the worker.
	 */
	final Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes with no case are ignored. A failed HTTP get first posts DOWNLOAD_FAILED_ERROR,
			// which falls through here; getConfig then returns null, so GET_CONFIG_ERROR follows.
			switch (msg.what) {
			case DownloaderCommonCostants.GET_CONFIG_ERROR:
				onDownloadFailed(R.string.download_failed_title,
						R.string.download_failed_messagge);
				break;
			case DownloaderCommonCostants.UPDATE_AVAILABLE:
				Log.d("Hello there", "update available");
				updateDialog();
				break;
			case DownloaderCommonCostants.UPDATE_NOT_AVAILABLE:
				DownloaderHelper.startMainActivity(activity);
				Log.d("Hello there", "update not available");
				break;
			}
		}
	};

	public void startCheckUpdateThread() {
		DownloaderListener d = new DownloaderListener(mDownloadHandler);
		// CheckUpdateTask is an inner class, so the worker reaches activity through this instance.
		Runnable r = new CheckUpdateTask(d);
		Thread t = new Thread(r, "thr");
		t.start();
	}

	class CheckUpdateTask implements Runnable {

		private DefaultHttpClient mHttpClient;
		private File mDataDir;
		DownloaderListener downloadListener = null;

		public CheckUpdateTask(DownloaderListener listener) {
			super();
			downloadListener = listener;
		}

		public CheckUpdateTask() {
		}

		@Override
		public void run() {

			mDataDir = new File(DownloaderCommonCostants.mDataPath);
			mHttpClient = new DefaultHttpClient();
			Config config = getConfig();

			if (config == null)
				downloadListener.onGetConfigError("CANNOT GET THE CONFIG");
			else {

				// An update is needed when either marker file holds a version below the server's.
				// A missing file counts as no update, so with neither file present the result is
				// UPDATE_NOT_AVAILABLE.
				if (compareVersion(config,
						DownloaderCommonCostants.CURRENT_VERSION)
						|| compareVersion(config,
								DownloaderCommonCostants.UNZIP_DONE))
					downloadListener.notifyUpdateNeeded("update available");
				else
					downloadListener.notifyUpdateNotNeeded("No new update");

			}

		}

		/**
		 * Returns the parsed Config, or null when the download, open or parse fails; run reports
		 * every such null as onGetConfigError.
		 */
		public Config getConfig() {
			File tmpxml;
			String url;
			String deviceId;

			Config ret = null;
			Log.d(DownloaderCommonCostants.GET_TAG, "Getting Config");
			if (!mDataDir.exists()) {
				Log.d(DownloaderCommonCostants.GET_TAG, "creating directory "
						+ mDataDir);
				mDataDir.mkdirs();
				mDataDir.mkdir();
				Log.d(DownloaderCommonCostants.GET_TAG, "directory created "
						+ mDataDir.exists());
			}

			url = DownloaderCommonCostants.getUrl();
			TelephonyManager telephonyManager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
			// The device id is appended directly to whatever getUrl returns.
			url += deviceId;
			tmpxml = download(url,
					DownloaderCommonCostants.LOCAL_CONFIG_FILE);
			if (tmpxml != null) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(tmpxml);
				} catch (FileNotFoundException e) {
					return null;
				}

				try {
					// Any parse exception becomes null, which run reports the same way as a failed
					// download.
					ret = DownloaderXmlHandler.parse(fis);
					Log.d(DownloaderCommonCostants.GET_TAG, "Config retrieved");
				} catch (Exception e) {
					ret = null;
				}
				try {
					fis.close();
				} catch (IOException e) {
				}

			} else
				Log.d(DownloaderCommonCostants.GET_TAG, "tmpxml error");

			return ret;
		}

		/**
		 * Streams the response body into mDataDir/filename, truncating any earlier copy. The file
		 * is opened even when get returned null, so a failed fetch leaves an empty file and
		 * returns null.
		 */
		private File download(String url, String filename) {
			File downloadedFile;

			InputStream is;
			FileOutputStream os;
			int BUFFER = 32 * 1024;
			int count;
			byte[] mBuffIo = new byte[BUFFER];

			is = get(url, -1, 0);
			downloadedFile = new File(mDataDir, filename);

			try {
				os = new FileOutputStream(downloadedFile, false);
			} catch (FileNotFoundException e) {
				return null;
			}
			if (is == null)
				downloadedFile = null;
			else {

				try {
					// read returns -1 only at end of stream; a 0-byte read writes nothing and
					// loops again.
					while ((count = is.read(mBuffIo, 0, BUFFER)) >= 0) {

						os.write(mBuffIo, 0, count);
					}
				} catch (IOException e) {
					downloadedFile = null;
				}

			}
			try {
				os.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				downloadedFile = null;
			}

			return downloadedFile;
		}

		/**
		 * Opens a GET and returns the body stream positioned at offset, or null, in some cases
		 * after reporting onGetError. With offset > 0 it asks for a range and expects 206; for
		 * example, offset 500 with expected 999 builds the header "bytes= 500-999".
		 */
		private InputStream get(String url, long offset, long expected) {
			InputStream is = null;
			HttpResponse response;
			URI uri;
			int expectedStatusCode = HttpStatus.SC_OK;
			HttpEntity entity;
			HttpGet mHttpGet;

			long start = 0;

			Log.d(DownloaderCommonCostants.DEBUG_TAG, "Get " + url);

			HttpParams params = mHttpClient.getParams();
			// Both timeouts are 1000 * 10 = 10000 ms, set on the client's shared params, so later
			// requests on this client keep them.
			HttpConnectionParams.setSoTimeout(params, 1000 * 10);

			HttpConnectionParams.setConnectionTimeout(params, 1000 * 10);
			try {
				// The URL is percent-decoded before parsing, so encoded characters reach URI in
				// decoded form.
				uri = new URI(URLDecoder.decode(url));
				Log.e("uri", " " + uri);
			} catch (URISyntaxException e) {

				return null;
			}
			mHttpGet = new HttpGet();
			mHttpGet.setURI(uri);
			mHttpGet.setParams(params);
			try {
				if (offset > 0) {
					String range = "bytes= " + offset + "-";
					if (expected >= 0) {
						range += expected;
					}
					Log.d(DownloaderCommonCostants.GET_TAG,
							"offset > 0! download from " + range);
					mHttpGet.addHeader("Range", range);
					expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
				}
				response = mHttpClient.execute(mHttpGet);
			} catch (Exception e) {
				downloadListener.onGetError(e.getMessage());

				return null;
			}

			if (response.getStatusLine().getStatusCode() != expectedStatusCode) {
				// a server ignoring the Range header answers 200: skip the bytes already held
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						&& expectedStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
					start = offset;
					Log.d(DownloaderCommonCostants.GET_TAG, "skip " + start
							+ "bytes");
				}

				else {
					Log.d(DownloaderCommonCostants.GET_TAG,
							"error.. expectedStatusCode is not what's expected");
					// Draining the body releases the connection before giving up.
					try { response.getEntity().consumeContent(); } catch (Exception e) {}
					return null;
				}

			}

			Log.d(DownloaderCommonCostants.DEBUG_TAG, "file correctly downloaded");

			entity = response.getEntity();
			try {
				is = entity.getContent();
				long skipped;
				// skip may move fewer bytes than asked: for offset 500 it might skip 300, then
				// 200, ending at 0. A return of 0 stops the loop early.
				while (start > 0 && (skipped = is.skip(start)) > 0) {
					start -= skipped;
				}
			} catch (IllegalStateException e) {
				downloadListener.onGetError(e.getMessage());

				is = null;
			} catch (IOException e) {
				downloadListener.onGetError(e.getMessage());

				is = null;
			}
			return is;
		}

		/**
		 * Returns true only when the version text in mDataDir/file is numerically lower than the
		 * static Config.fileVersion; the passed Config is not read. For example, file "2.1" and
		 * fileVersion "2.3" give true; a missing file or a null fileVersion gives false.
		 */
		public boolean compareVersion(Config c, String file) {

			byte version[] = new byte[16];
			double currentVersion, checkVersion;
			int succ;
			boolean err = false;
			String verStr;

			FileInputStream fis = null;
			succ = 0;
			if (configFileExists(mDataDir, file)) {
				try {
					fis = new FileInputStream(new File(mDataDir, file));
				} catch (FileNotFoundException e) {
					downloadListener.onCompareVersionError(e.getMessage());
					err = true;
				}
				if (!err) {
					try {
						int len;
						// Each read refills the 16-byte buffer from index 0, while succ counts all
						// bytes read.
						while ((len = fis.read(version)) > 0) {
							succ += len;
						}
						fis.close();
					} catch (IOException e) {
						downloadListener.onCompareVersionError(e.getMessage());
						return false;
					}
				}

				try {
					fis.close();

				} catch (IOException e) {
					return false;
				}
				if (succ == 0) {
					// An empty file is taken as version 1.0.
					verStr = "1.0";
				} else {

					verStr = new String(version, 0, succ);

				}
				
				// parseDouble trims surrounding whitespace, so a trailing newline in the file is
				// accepted.
				double storedVersion = Double
				.parseDouble(verStr);
				Log.d(DownloaderCommonCostants.VERSION_TAG, " "
						+ storedVersion);
				currentVersion = storedVersion;
				Log.d(DownloaderCommonCostants.VERSION_TAG, " "
						+ Config.fileVersion);
				if(Config.fileVersion == null)
					return false;
				else
				checkVersion = new Double(
						Config.fileVersion).doubleValue();
				Log.d(DownloaderCommonCostants.VERSION_TAG,
						"in checkverision.. current " + currentVersion
								+ " config version " + checkVersion);
				if (currentVersion < checkVersion) {
					return true;

				}
				

			}

			return false;

		}

		public boolean configFileExists(File mDataDir, String file) {
			return new File(mDataDir, file).exists();
		}

	}
}
