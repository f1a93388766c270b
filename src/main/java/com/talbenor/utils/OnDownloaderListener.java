/*
 * A callback contract for a download-and-install flow. Nearly every event carries a varargs String
 * reason. Three carry a single number instead: notifyProgress and onCalculateSpace take an int,
 * and notifySpeed takes a long. Implementations must handle every event, because the interface
 * gives no defaults.
 */
package com.talbenor.utils;

/**
 * Events of the chart download, update check, verify and unzip, reported by DownloaderThread and
 * CheckUpdateThread.
 */
interface OnDownloaderListener {

	/**
	 * Because reason is varargs, a caller may pass no strings at all, and the implementation then
	 * receives an empty array rather than null.
	 */
	void onCompareVersionError(String... reason);

	void onDownloadPartError(String... reason);

	void onConfigConnectionError(String... reason);

	void onGetConfigError(String... reason);

	void onDownloadStreamError(String... reason);

	void onDownloadError(String... reason);

	void onWriteConfigFileError(String... reason);

	void onIntersectDownloadedFile(String... reason);

	void onVerifyError(String... reason);

	void onVerifyFileError(String... reason);

	void notifyProgress(int progress);

	void onUnzip(String... reason);

	void onUnzipSucced(String... reason);

	void onCreateDigestError(String... reason);

	void onCheckSpaceError(String... reason);

	void onAllocateSpaceError(String... reason);

	/**
	 * One of the few events with no reason strings; the space figure arrives as a plain int.
	 */
	void onCalculateSpace(int spaceNeeded);

	void onExtractEntryError(String... reason);

	void onUnzipError(String... reason);

	void onDownloadPartSucceed(String... reason);

	void onOpenOutputError(String... reason);

	void onDownloadFailedError(String... reason);

	void onDownloadStart(String... reason);

	void onVerifyStart(String... reason);

	void onUnzipStart(String... reason);

	void onUnzipCheckSpace(String... reason);

	void notifyUpdateNeeded(String... reason);

	void notifyUpdateNotNeeded(String... reason);

	void onNoWiFiAvailable(String... reason);

	void notifySpeed(long speed);

	void onGetError(String... reason);

	void onVerifySucceed(String... reason);

	void onDownloadSucceed(String... reason);

	void onUnzipInterrupted(String... reason);
}
