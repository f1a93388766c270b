/*
 * Turns each downloader callback into an Android Message sent to a wrapped handler, so code on a
 * worker thread can report to the thread that handler runs on. Most callbacks log their name and
 * reasons through printReasons, then post one DownloaderCommonCostants code. Several also put a
 * string resource id, progress or speed in arg1. onConfigConnectionError and onCalculateSpace do
 * nothing, and onUnzip only logs. Messages target mHandler, not this object, even though the class
 * extends Handler.
 */
package com.talbenor.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.android.R;

/**
 * The implicit super() is the no-argument Handler constructor, which binds to the constructing
 * thread's Looper, so this must be built on a thread that has one.
 */
class DownloaderListener extends Handler implements OnDownloaderListener {

	/**
	 * Must be non-null, since every posting callback dereferences it.
	 */
	private Handler mHandler = null;

	public DownloaderListener(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public void onCompareVersionError(String... reason) {
		printReasons("onCompareVersionError", reason);
		// Message.obtain takes a pooled message with its target set to mHandler, so that handler's
		// handleMessage receives the code in what.
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.COMPARE_VERSION_ERROR));

	}

	@Override
	public void onDownloadPartError(String... reason) {
		printReasons("onDownloadPartError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.DOWNLOAD_PART_ERROR));

	}

	@Override
	public void onConfigConnectionError(String... resson) {

	}

	@Override
	public void onGetConfigError(String... reason) {
		printReasons("onGetConfigError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.GET_CONFIG_ERROR));
	}

	@Override
	public void onDownloadStreamError(String... reason) {
		printReasons("onDownloadStreamError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.DOWNLOAD_STREAM_ERROR));

	}

	@Override
	public void onDownloadError(String... reason) {
		printReasons("onDownloadError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.DOWNLOAD_ERROR));
	}

	@Override
	public void onWriteConfigFileError(String... reason) {
		printReasons("onWriteConfigFileError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.WRITE_CONFIGFILE_ERROR));

	}

	@Override
	public void onIntersectDownloadedFile(String... reason) {
		printReasons("onIntersectDownloadedFile", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.INTERSECT_DOWNLOAD_ERROR));

	}

	@Override
	public void onVerifyError(String... reason) {
		printReasons("onVerifyError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.VERIFY_ERROR));

	}
	
	@Override
	public void onVerifyFileError(String... reason) {
		// Logged under the onVerifyError label, so the log alone cannot tell it from
		// onVerifyError, though the posted code differs.
		printReasons("onVerifyError",reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.VERIFY_FILE_ERROR));

	}



	@Override
	public void notifyProgress(int progress) {
		// Progress goes in arg1 with arg2 0, and nothing is logged.
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.REPORT_PROGRESS, progress, 0));

	}

	@Override
	public void onUnzip(String... reason) {
		printReasons("onUnzip", reason);

	}

	@Override
	public void onUnzipSucced(String... reason) {
		printReasons("onUnzip", reason);
		// arg1 carries a string resource id for the receiver to display.
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.UNZIP_SUCCEED,
		R.string.unzip_succeed, 0));
	}

	@Override
	public void onCreateDigestError(String... reason) {
		printReasons("onCreateDigestRrror", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.CREATE_DIGEST_ERROR));

	}

	@Override
	public void onCheckSpaceError(String... reason) {
		printReasons("onCheckSpaceError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.CHECK_SPACE_ERROR));

	}

	@Override
	public void onAllocateSpaceError(String... reason) {
		printReasons("onAllocateSpaceError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.ALLOCATE_SPACE_ERROR));

	}

	@Override
	public void onCalculateSpace(int spaceNeeded) {
	}

	@Override
	public void onExtractEntryError(String... reason) {
		printReasons("onExtractEntryError", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.UNZIP_ENTRY_ERROR));

	}

	@Override
	public void onUnzipError(String... reason) {
		printReasons("onErrorUnzip", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.UNZIP_ERROR));

	}

	@Override
	public void onDownloadPartSucceed(String... reason) {
		printReasons("onDownloadPart", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.OK_DOWNLOAD_PART));

	}
	
	@Override
	public void onOpenOutputError(String ...reason) {
		printReasons("onOpenOutputError",reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.OPEN_OUTPUT_ERROR));
		
	}
	/**
	 * Logs the name once, then one line per non-null reason; with no reasons passed, the varargs
	 * array is empty. For example, printReasons("x", "a", null) logs " x" and " x a".
	 */
	private void printReasons(String name, String... reason) {

		Log.e("ErrorListener", " " + name);
		for (String s : reason) {

			if (s != null)
				Log.e("ErrorListener", " " + name + " " + s);
		}

	}
	public void onDownloadFailedError(String ...reason){
		printReasons("onDownloadFailedError",reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.DOWNLOAD_FAILED_ERROR));	}

	@Override
	public void onDownloadStart(String... reason) {
		// Logged under the notifyUpdateNeeded label, as are onVerifyStart and onUnzipStart.
		printReasons("notifyUpdateNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
		DownloaderCommonCostants.START_DOWNLOAD,
		R.string.start_download, 0));
		
	}

	@Override
	public void onVerifyStart(String... reason) {
		printReasons("notifyUpdateNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.START_VERIFY,
				R.string.start_verify,0));

		
	}

	public void onUnzipStart(String ...reason){
		printReasons("notifyUpdateNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.START_UNZIP, R.string.start_unzip, 0));		
	}
	@Override
	public void onUnzipCheckSpace(String... reason) {
		printReasons("v", reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.START_UNZIP_CS, R.string.start_unzip_cs, 0));		
		
	}
	@Override
	public void notifyUpdateNeeded(String... reason) {
		printReasons("notifyUpdateNeeded",reason);
		// CheckUpdateThread's handler answers this code with the update dialog.
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.UPDATE_AVAILABLE));

		
	}

	@Override
	public void notifyUpdateNotNeeded(String... reason) {
		printReasons("notifyUpdateNotNeeded",reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UPDATE_NOT_AVAILABLE));		
		
	}

	@Override
	public void onNoWiFiAvailable(String... reason) {
		printReasons("onNoWiFiAvailable",reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.WIFI_NOT_AVAILABLE));
		
	}

	@Override
	public void notifySpeed(long speed) {
		// Narrowed to int for arg1, so speeds above 2147483647 keep only their low 32 bits.
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.NOTIFY_SPEED,
				(int) speed, 0));

		
	}

	@Override
	public void onGetError(String... reason) {
		printReasons("onGetError",reason);
		// Posts the same code as onDownloadFailedError, so a receiver cannot tell a failed HTTP
		// get from a failed download by what alone.
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.DOWNLOAD_FAILED_ERROR));
		
	}

	@Override
	public void onVerifySucceed(String... reason) {
		printReasons("onVerifySucceed",reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.VERIFY_SUCCEED, R.string.verify_succeed, 0));

		
	}

	@Override
	public void onDownloadSucceed(String... reason) {
		printReasons("onDownloadSucceed",reason);
		mHandler.sendMessage(Message.obtain(mHandler,
				DownloaderCommonCostants.DOWNLOAD_SUCCEED,
				R.string.download_succeed, 0));

		
	}
	
	@Override
	public void onUnzipInterrupted(String ...reason) {
		printReasons("onUnzipInterrupted",reason);
		// Posts the code with arg1 and arg2 at 0, unlike the start and succeed callbacks that
		// carry a resource id.
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UNZIP_INTERRUPTED));
		
	}

	
}
