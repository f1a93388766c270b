/*
 * Runs the chart download screen and decides at launch whether a download is needed. onCreate
 * builds the progress views and starts a "Downloader" thread running DownloaderThread, whose
 * DownloaderListener posts Messages to mDownloadHandler. The handler turns those messages into
 * status text, progress and time-remaining updates, or retry/quit dialogs. The static
 * ensureDownloaded checks the .done marker and the UNZIP_DONE_ preference, then either migrates an
 * older install, starts the given intent, or constructs a CheckUpdateThread. interruptThread and
 * ensureDownloaded share the static DownloaderCommonCostants.isInterrupted flag: the first sets it
 * to true, the second clears it.
 */
package com.talbenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.R;

import it.brinotor.CommonBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xml.sax.SAXException;

public class DownloaderMainActivity extends Activity {
	/**
	 * Millisecond units that onReportProgress uses to choose days, hours, minutes or seconds for
	 * the remaining-time text.
	 */
	private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final long MS_PER_HOUR = 1000 * 60 * 60;
    private static final long MS_PER_MINUTE = 1000 * 60;
    private static final long MS_PER_SECOND = 1000;
    static ProgressDialog pd;
    TextView custom;
    static int mProgressStatus = 0;
    TextView mProgress;
    TextView mTimeRemaining;
    TextView speed;
	/**
	 * elapsedRealtime of the first progress report in the current phase. A value of 0 means unset,
	 * and the next report fills it in.
	 */
	private long mStartTime;
	protected boolean mSuppressErrorMessages;
	/**
	 * The current worker thread; starDownloaderThread replaces it on each retry, and
	 * interruptThread interrupts and joins it.
	 */
	private Thread mDownloader = null;
	TextView operation = null;

	/** Dispatches the status messages posted by the downloader thread. */
	final Handler mDownloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// For the text cases, arg1 is a string resource id passed to getText. For REPORT_PROGRESS
			// it is the percent done, and for NOTIFY_SPEED it is the speed in kB/s.
			switch (msg.what) {
				// Config and download errors share one retry-or-quit dialog, and arg1 is not read
				// for them.
				case DownloaderCommonCostants.GET_CONFIG_ERROR:
				case DownloaderCommonCostants.DOWNLOAD_ERROR:
					onDownloadFailed(R.string.download_activity_download_stopped,
							R.string.download_failed_messagge);
					break;

				case DownloaderCommonCostants.CHECK_SPACE_ERROR:
					onCheckSpaceError(R.string.alert_no_disk_space_title, R.string.alert_no_disk_space);
					break;

				case DownloaderCommonCostants.VERIFY_SUCCEED:
				case DownloaderCommonCostants.DOWNLOAD_SUCCEED:
					operation.setText(getText(msg.arg1));
					break;

				// Verify and unzip phases hide the speed row and clear mStartTime, so the next
				// REPORT_PROGRESS starts a fresh time estimate for the new phase.
				case DownloaderCommonCostants.START_VERIFY:
				case DownloaderCommonCostants.START_UNZIP:
				case DownloaderCommonCostants.START_UNZIP_CS:
		    		findViewById(R.id.speedLayout).setVisibility(View.GONE);
		    		mStartTime=0;
					operation.setText(getText(msg.arg1));
	                break;

				case DownloaderCommonCostants.REPORT_PROGRESS:
					onReportProgress(msg.arg1);
					break;

				case DownloaderCommonCostants.START_DOWNLOAD:
					findViewById(R.id.speedLayout).setVisibility(View.VISIBLE);
					operation.setText(getText(msg.arg1));
					break;

				case DownloaderCommonCostants.NOTIFY_SPEED:
					speed.setText( msg.arg1 + " kB/s");
					break;	

				case DownloaderCommonCostants.VERIFY_FILE_ERROR:
					onDownloadFailed(R.string.verify_failed_error, R.string.download_verify_error);
					break;

				// Once unzipping succeeds, DownloaderHelper opens the main screen.
				case DownloaderCommonCostants.UNZIP_SUCCEED:
					operation.setText(getText(msg.arg1));
					DownloaderHelper.startMainActivity(DownloaderMainActivity.this);
					break;

				// Interrupted phases show the stopped dialog without a message, because -1 makes
				// createDialog skip it.
				case DownloaderCommonCostants.UNZIP_INTERRUPTED:
				case DownloaderCommonCostants.VERIFY_INTERRUPTED:
					onStoppedDownload(R.string.download_activity_download_stopped, -1);
					break;

				default:
					break;
			}
		}

	};
	
	/**
	 * Walks the tree depth-first and returns the first subdirectory that listFiles yields, also
	 * storing its name in CommonBase.chartsDir. With children [a.txt, maps/], it sets chartsDir to
	 * "maps" and returns maps. Recursing into a plain file only logs its name and returns null.
	 * Results of recursive calls are discarded. It returns null when file is not a directory or
	 * has no subdirectory.
	 */
	public static File fillChartsPath(File file){
		Log.d("fillChartsPath", "file: "+file.getName());
		if(file.isDirectory()){
			File[] files = file.listFiles();
			// listFiles returns null on an I/O error, so the loop uses an empty array in that
			// case.
			for (File f: files == null ? new File[0] : files) {
				Log.d("listing files", " " + f.getName());
				if (f.isDirectory()) {
					Log.d("listing files", "get parent " + f.getName());
					CommonBase.chartsDir = f.getName();
					return f;
				}
				else fillChartsPath(f);
			}
			
		}
		return null;
	}
	
	/**
	 * Returns false only when migrating an older install fails, either while reading its config or
	 * while writing the marker files; every other path returns true. It first clears the shared
	 * interrupt flag, which interruptThread sets to true.
	 */
	public static boolean ensureDownloaded(Activity ctx, Intent intent) {
		DownloaderCommonCostants.isInterrupted = false;
		File f = new File("/sdcard/Brinotor/charts/Lakes_US_S/", ".done");
		File file = new File("/sdcard/Brinotor/charts/Lakes_US_S/");
		Log.d("Debug", "in ensureDownload");
        // Not installed means both the .done marker and the UNZIP_DONE_ preference are absent;
        // "not_found" is the default for a missing preference.
        if (f.exists()==false && PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString("UNZIP_DONE_","not_found").equals("not_found")){
			// A subdirectory already in the charts folder is treated as an older install. This
			// call also sets CommonBase.chartsDir.
			File dir = fillChartsPath(file);
			if(dir!=null){
				Log.d("Debug", "an older version exists!!!");
				File oldConfigFile = new File("/sdcard/Brinotor/charts/Lakes_US_S/", ".downloadConfig");
				// Without .downloadConfig there is nothing to migrate, so control falls through to
				// starting intent.
				if (oldConfigFile.exists()){
				    InputStream fin;
				    try {
				    	fin = new FileInputStream(oldConfigFile);
				    } catch (FileNotFoundException e) {
				        return false;
				    }
				    Config config;
				    try
				    {
				         config = DownloaderXmlHandler.parse(fin);
				    }
				    catch (UnsupportedEncodingException e)
				    {
				        return false;
				    }
				    catch (IOException e)
				    {
				        return false;
				    }
				    catch (SAXException e)
				    {
				        return false;
				    }
				    finally
				    {
				        // Closing in finally releases the stream whether parsing succeeded or
				        // returned early.
				        try {
				            fin.close();
				        } catch (IOException e) {
				        }
				    }
				    if (config==null) return false;
				    
				    // An empty .done file is the marker that the top of this method checks on
				    // later calls.
				    File fDone = new File("/sdcard/Brinotor/charts/Lakes_US_S/", ".done");
				    FileOutputStream fout;
				    try {
				        fout = new FileOutputStream(fDone);
				    } catch (FileNotFoundException e) {
				        return false;
				    }
				    try {
				        fout.close();
				    } catch (IOException e) {
				        return false;
				    }
				    File fVersion = new File("/sdcard/Brinotor/charts/Lakes_US_S/", ".currentVersion");
				    try {
				        fout = new FileOutputStream(fVersion);
				    } catch (FileNotFoundException e) {
				        return false;
				    }
				    try {
				        // Records the parsed config version, encoded with the platform default
				        // charset.
				        fout.write(config.version.getBytes());
				        fout.close();
				    } catch (IOException e) {
				        try { fout.close(); } catch (IOException e2) {}
				        return false;
				    }
				    Log.d("Debug", "It is a old version. I ve written the unzip_done e currentVersion files. Now check for update.....");			    
				    // The old config is deleted only after both marker files are written.
				    oldConfigFile.delete();
				    new CheckUpdateThread(ctx,intent);
				    return true;
				}
			}
			// No older data to migrate: start the target activity and close the caller.
			ctx.startActivity(intent);
			ctx.finish(); 
			return true;
		}
		else {
			// Already installed: refresh CommonBase.chartsDir and check for an update.
			Log.d("Debug", "unzip_done file exists.");
			File chartsPath = new File("/sdcard/Brinotor/charts/Lakes_US_S/");
			Log.d("listing files", " " + chartsPath.getName());
			fillChartsPath(chartsPath);
			Log.d("Debug", "just before checking update");
			new CheckUpdateThread(ctx,intent);
			Log.d("Debug", "just after checking update");
			return true;
		}
	}

	/**
	 * Keeps the screen on and fixes portrait orientation while downloading, zeroes the counters,
	 * and wires Cancel to the stopped dialog. It then starts the worker thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Debug", "DownloaderMainActivity started");
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.downloader);
		custom = (TextView) findViewById(R.id.customText);
		custom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		custom.setText(getText(R.string.alert_wait_dwnld_once));
		operation = (TextView) findViewById(R.id.operationText);
		
		mProgress = (TextView) findViewById(R.id.progress);
        mTimeRemaining = (TextView) findViewById(R.id.time_remaining);
        speed = (TextView) findViewById(R.id.speed);
        mProgress.setText("0");
        mTimeRemaining.setText("0");
        speed.setText("0");
		Button button = (Button) findViewById(R.id.cancel);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onStoppedDownload(R.string.download_activity_download_stopped,
						-1);
			}
		});
		
		starDownloaderThread();
	}
	
	/**
	 * Each call creates a new DownloaderThread whose listener posts to mDownloadHandler, and
	 * overwrites mDownloader. interruptThread therefore acts only on the latest thread.
	 */
	private void starDownloaderThread() {
		OnDownloaderListener downloadListener = new DownloaderListener(
				mDownloadHandler);
		mDownloader = new Thread(new DownloaderThread(downloadListener, this),
				"Downloader");
		mDownloader.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		interruptThread();
	}
	
	/**
	 * Sets the shared flag before interrupting, so code that polls
	 * DownloaderCommonCostants.isInterrupted sees the stop as well. join blocks the calling UI
	 * thread until the worker ends, and an InterruptedException there is ignored.
	 */
	private void interruptThread(){
		DownloaderCommonCostants.isInterrupted = true;
        if( mDownloader != null){
            mDownloader.interrupt();
            try {
				mDownloader.join();
			} catch (InterruptedException e) {
			}
        }
	}
	
	/**
	 * Create an alert dialog with buttons
	 * @param title input resource id for title, or -1 for none
	 * @param message input resource id for message, or -1 for none
	 * @return the dialog
	 */
	public AlertDialog createDialog(int title, int message){
		AlertDialog builder = new AlertDialog.Builder(this).create();
		
		if(builder == null){
			builder = null;
		}else{
			if(title != -1){
				builder.setTitle(getText(title));
			}
			if(message != -1){
				builder.setMessage(getText(message));
			}
		}
        return builder;
	}
	
	/**
	 * Asks for confirmation. OK stops the worker and closes the activity; Cancel only dismisses
	 * the dialog.
	 */
	public void backDownDialog(){
 		AlertDialog builder = createDialog(R.string.back_pressed_title, R.string.back_pressed_message);
		
		builder.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("Debug", "mDwonaloder thread interrupted? " + mDownloader.isInterrupted());
				interruptThread();
				finish();
			}
		});
		
		builder.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// show throws BadTokenException when the activity's window is gone, and the dialog is then
		// dropped.
		try{
			builder.show();
		}catch(WindowManager.BadTokenException e){};
	}
	
	public void onGetConfigFailed(int title, int message) {
		interruptThread();
		finish();
	}

	/**
	 * Retry starts a new worker thread, and Quit stops the worker and closes the activity. The
	 * dialog is skipped once the activity is finishing.
	 */
	public void onDownloadFailed(int title, int message) {
		AlertDialog alert = createDialog(title, message);
		
		alert.setButton(getString(R.string.download_activity_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// START_VERIFY, START_UNZIP and START_UNZIP_CS hide the speed row, so a retry shows it again. A fresh
				// thread then replaces mDownloader.
				if( findViewById(R.id.speedLayout).getVisibility() == View.GONE){
					findViewById(R.id.speedLayout).setVisibility(View.VISIBLE);
				}
				starDownloaderThread();
				dialog.cancel();
			}
		});
		
		alert.setButton2(getString(R.string.download_activity_quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				interruptThread();
				dialog.dismiss();
				finish();
			}
		});
		
		try{
			if(!isFinishing()){
				alert.show();
			}
		}catch(WindowManager.BadTokenException e){};
	}
	
	/**
	 * Used by Cancel and by interrupted phases. Only Quit stops the worker; Retry just closes the
	 * dialog.
	 */
	private void onStoppedDownload(int title, int message) {

		AlertDialog alert = createDialog(title, message);
		alert.setButton(getString(R.string.download_activity_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		alert.setButton2(getString(R.string.download_activity_quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interruptThread();
				finish();
			}
		});
		try{
			alert.show();
		}catch(WindowManager.BadTokenException e){};
	}
	
	/**
	 * A space error can only be acknowledged, which stops the worker and closes the activity.
	 */
	private void onCheckSpaceError(int title, int message) {
		AlertDialog builder = createDialog(title, message);
		builder.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				interruptThread();
				dialog.dismiss();
				finish();
			}
		});
		try{
			builder.show();
		}catch(WindowManager.BadTokenException e){};
	}

	/**
	 * When receive event report
	 * @param percentComplete (0-100)
	 */
	private void onReportProgress(int percentComplete) {
		mProgress.setText(percentComplete +" %");
		Log.d("DownloaderMainAcitivity", "in onReportProgress "+percentComplete);
		// Update progress bar
		ProgressBar progBar = (ProgressBar) findViewById(R.id.ProgressBar);
		progBar.setProgress(percentComplete);

		// Calculate our time remaining.
		final long now = SystemClock.elapsedRealtime();
		if (mStartTime == 0) {
			mStartTime = now;
		}
		// On the first report after a reset, timePassed is 0, so the estimate shows as unknown.
		final long timePassed = now - mStartTime;

		String etaText;
		// Wait for a few seconds to get some data for our
		// time estimate.
		if (timePassed <= 3000 || percentComplete == 0) {
			etaText = getString(R.string.download_activity_time_remaining_unknown);
		} else {
			// Extrapolates the total from the share done: 30000 ms at 25 % gives 120000 ms total,
			// leaving 90000 ms.
			final long totalTime = (timePassed * 100) / percentComplete;
			Log.d("total time ", " "+ totalTime);
			// Clamped at 0 in case percentComplete goes above 100.
			long timeRemaining = Math.max(0, totalTime - timePassed);

			// A unit is used once the remaining time exceeds it, and the count rounds up. For
			// example, 90000 ms is over a minute, so (90000 + 59999) / 60000 gives 2 minutes.
			if (timeRemaining > MS_PER_DAY) {
				etaText = Long.toString((timeRemaining + MS_PER_DAY - 1)
						/ MS_PER_DAY)
						+ " "
						+ getString(R.string.download_activity_time_remaining_days);
			} else if (timeRemaining > MS_PER_HOUR) {
				etaText = Long.toString((timeRemaining + MS_PER_HOUR - 1)
						/ MS_PER_HOUR)
						+ " "
						+ getString(R.string.download_activity_time_remaining_hours);
			} else if (timeRemaining > MS_PER_MINUTE) {
				etaText = Long.toString((timeRemaining + MS_PER_MINUTE - 1)
						/ MS_PER_MINUTE)
						+ " "
						+ getString(R.string.download_activity_time_remaining_minutes);
			} else {
				etaText = Long.toString((timeRemaining + MS_PER_SECOND - 1)
						/ MS_PER_SECOND)
						+ " "
						+ getString(R.string.download_activity_time_remaining_seconds);
			}
		}
		mTimeRemaining.setText(etaText);
	}
}
