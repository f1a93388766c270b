/*
 * Holds the values the downloader classes share: the Message.what codes posted by
 * DownloaderListener, the data directory and the hidden file names inside it, log tags, server
 * addresses, unit sizes and two mutable static flags.
 */
package com.talbenor.utils;

import it.brinotor.ServerSetting;

class DownloaderCommonCostants {

	/**
	 * Every code here and below is distinct, so a handler switch can tell them apart; a new code
	 * must not reuse one.
	 */
	static final short UPDATE_NOT_AVAILABLE = 288;
	static final short UPDATE_AVAILABLE = 289;
	static final short START_DOWNLOAD = 290;
	static final short DOWNLOAD_FAILED_ERROR = 291;
	static final short WIFI_NOT_AVAILABLE = 292;
	static final short NOTIFY_SPEED = 293;
	static final short VERIFY_FILE_ERROR = 294;
	static final short UNZIP_SUCCEED = 295;
	static final short DOWNLOAD_EXCEED = 308;

	/**
	 * Absolute path on external storage; CheckUpdateTask writes its files here, and
	 * DownloaderHelper fills the charts path from it.
	 */
	static final String mDataPath = "/sdcard/Brinotor/charts/Lakes_US_S/";

	static final String LOG_TAG = "Downloader";
	static final short REPORT_PROGRESS = 281;
	static final short START_UNZIP = 280;
	static final short OPERATIONS_COMPLETED = 278;
	static final short DOWNLOAD_SUCCEED = 277;
	static final short VERIFY_SUCCEED = 276;

	static final short UNZIP_ENTRY_ERROR = 274;
	static final short UNZIP_ERROR = 273;
	static final short CREATE_DIGEST_ERROR = 272;
	static final short ALLOCATE_SPACE_ERROR = 265;
	static final short CHECK_SPACE_ERROR = 264;
	static final short VERIFY_ERROR = 263;
	static final short INTERSECT_DOWNLOAD_ERROR = 262;
	static final short WRITE_CONFIGFILE_ERROR = 261;
	static final short DOWNLOAD_ERROR = 260;
	static final short DOWNLOAD_STREAM_ERROR = 259;
	static final short GET_CONFIG_ERROR = 258;
	static final short COMPARE_VERSION_ERROR = 256;
	static final short DOWNLOAD_PART_ERROR = 257;
	static final short OPEN_OUTPUT_ERROR = 275;
	static final short START_VERIFY = 279;
	static final short START_UNZIP_CS = 304;
	static final short UNZIP_INTERRUPTED = 305;
	static final short VERIFY_INTERRUPTED = 307;

	static final short OK_START_DOWNLOAD = -6;
	static final short OK_DOWNLOAD_PART = -5;
	static final short ERROR_DOWNLOAD_STREAM = -8;
	static final short ERROR_START_DOWNLOAD = -7;
	static final short ERROR_DOWNLOAD_PART = -9;

	/**
	 * Names relative to mDataPath. .currentVersion and .done hold plain version text read by
	 * compareVersion.
	 */
	static final String OLD_CONFIG_FILE = ".downloadConfig";
	static final String LOCAL_CONFIG_FILE = ".configFile";
	static final String DOWNLOADED_FILES = ".downloadedFiles";
	static final String UNZIP_DONE = ".done";
	static final String CURRENT_VERSION = ".currentVersion";

	static final String DEBUG_TAG = "Debug";
	static final String CLEAN_TAG = "Clean";
	static final String SEEK_TAG = "Seek";
	static final String GET_TAG = "Get_Config";
	static final String DOWNLOADER_TAG = "Downloader";
	static final String VERIFY_TAG = "Verify";
	static final String DOWNLOAD_STREAM_TAG = "Download strem";
	static final String UNZIPING_TAG = "Unzip";
	static final String VERSION_TAG = "Version";
	static final String HASH_TAG = "Hash";

	static final String URL_MULTI = "http://203.0.113.10/vendor/multi/charts.xml";

	static final String URL_SINGLE = "http://203.0.113.10/vendor/single/charts.xml";
	/**
	 * Not used directly: getUrl passes it through ServerSetting.url, and the caller appends the
	 * device id.
	 */
	private static final String FILE_CONFIG_URL = "http://store.vendor.example/tiles/marine_assets?app_name=APP_NAME&device_id=";


	private static boolean isMultiPart = true;
	/**
	 * Byte multipliers: 1024, and 1024 * 1024 = 1048576.
	 */
	static final int TO_KB = 1024;

	static final int TO_MEGA = 1024 * 1024;

	static final String UNZIP_DONE_SS = "UNZIP_DONE_";

	static final int TRIES = 3;

	/**
	 * Public, static and mutable, so any class can change it for every reader.
	 */
	public static boolean isInterrupted = false;

	public static String getUrl() {
		return ServerSetting.url(FILE_CONFIG_URL);
	}
	
	

	/**
	 * Reads the static flag; setMultiPart changes it for all callers at once.
	 */
	public static boolean getMultiPart() {
		return isMultiPart;
	}

	public static void setMultiPart(boolean multiPart) {
		isMultiPart = multiPart;
	}

}
