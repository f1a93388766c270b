package com.talbenor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helper class to retrieve a configuration file describing what has to be downloaded and to handle the 
 * download of each file specified.
 * It also checks if the devices has space enough to retrieve all the files specified.
 */
class DownloaderThread implements Runnable {

	private File mDataDir = null;

	private DefaultHttpClient mHttpClient;

	private HttpGet mHttpGet;

	public final static int REPORT_PROGRESS = 0;

	// download chunk and buffer size
	private static final int CHUNK_LEN = 32 * 1024;

	// download buffer
	private final byte[] mBufferIO = new byte[CHUNK_LEN];
	private String fileMd5 = null;

	private long fileSize = 0;
	private long totalBytesDownloaded = 0;
	private long totalBytesUnziped = 0;
	private long byteCorrectyWritten = 0;

	boolean myupdate = false;
	// maps each downloaded part url to the bytes written so far
	private Map<String, Long> fileDownloaded = new LinkedHashMap<String, Long>();
	
	// part urls from xml..
	private Set<String> partFromXml = null;
	
	private Map<String,Set<String>> fileFromXml = new HashMap<String,Set<String>>();
	
	Thread mDownloader;
	DownloaderListener downloadListener = null;
	
	private static final String DOWNLOAD_FILE_LIST = ".downloadedFiles";
	private static final String DOWNLOAD_VERSION_FILE_CHECK = ".currentVersion";
	private static final String DOWNLOAD_CONFIG_FILE = ".configFile";

	private Context context;
	HttpRequestRetryHandler retry = null;
	
	long totalUnzipped = 0;

	public DownloaderThread(OnDownloaderListener downloadListener, Context context) {
		this.context = context;
		this.downloadListener = (DownloaderListener) downloadListener;
	}
	
	@Override
	public void run() {
		mDataDir = new File("/sdcard/Brinotor/charts/Lakes_US_S/");
		mHttpClient = new DefaultHttpClient();

		// 1. Download and parse the config file
		Config config = getConfig();
		// the config's bytes are not part of the chart download
		totalBytesDownloaded = 0;

		if(config == null){
			//the config file cannnot be retrieved. stop here!
			Log.d("RUN", "config null.. exiting");
			downloadListener.onGetConfigError("ERROR, CANNOT GET THE CONFIG FILE");
			return;
		}
		this.fileSize = config.getSize();
		// load part from xml...
		loadPart(config);

		if(configFileExists(mDataDir, DOWNLOAD_VERSION_FILE_CHECK)){

			Log.d("Debug", "a version file exists.");

			// if the current version matches the new version do not download it again!
			if(!compareVersion(config, DOWNLOAD_VERSION_FILE_CHECK)){
				Log.d("Debug", "In run, current version == new version");


				String unzippedVersion = PreferenceManager.getDefaultSharedPreferences(context).getString("UNZIP_DONE_", "not_found");
				if(!unzippedVersion.equals("not_found") && !compareVersion(config, DownloaderCommonCostants.UNZIP_DONE)){

					Log.d("Debug", "In run, unzip done file exitsts");

					downloadListener.onUnzipSucced("ok");
					return;
				}

				Log.d("Debug", "In run, the unzip done file does not exitsts.");

				//if it does, i should check if the download is completed
				if(configFileExists(mDataDir, DOWNLOAD_FILE_LIST)){

					Log.d("Debug", "In run, check if i need to recover.");

					// if the list of downloaded parts cannot be used, reload all the parts of the dest file
					if(!intersectDownloadedFiles()){

						Log.d("Debug", "intersect is not empty..... check for errors");

						loadPartByName(config,Config.File.dest);
					}

				}else{

					//if the downloaded files list does not exist....

					if(!DownloaderCommonCostants.getMultiPart()){


						Log.d("Debug", "no multipart");

						// a non multi part config file: if the dest file is already there
						// with the right size and hash, only the unzip is needed

						if(configFileExists(mDataDir, Config.File.dest)){
							Log.d("Debug", "dest file exitst");
							File destFile  = new File(mDataDir, Config.File.dest);
							if(destFile.isFile() && destFile.length() == this.fileSize){

								//do the checking

								short sucess = verify(Config.File.md5,Config.File.dest);


								if(sucess == DownloaderCommonCostants.VERIFY_SUCCEED){
									Log.d("Debug", "check ok");

									short unzipResult = tryUnzip();
									if(unzipResult == DownloaderCommonCostants.UNZIP_SUCCEED){
										Log.d("Debug", "try unzip");
										//notify the  success
										downloadListener.onUnzipSucced("unzip succeed");
										return;
									}
									else if(unzipResult == DownloaderCommonCostants.UNZIP_ERROR){
										downloadListener.onUnzipError("cannot unzip");
										return;
									}
									else{
										downloadListener.onUnzipInterrupted("back or stop button pressed exit");
										return;
									}
								} 
								else{

									// check failed, delete the file unless the verify was interrupted
									if(sucess != DownloaderCommonCostants.VERIFY_INTERRUPTED){
										deleteAll(mDataDir);
										downloadListener.onVerifyFileError("hash not match");
									}

									return;
								}
							}
						}
					}
				}
			}
		}

		if(checkSpace(config)){
			Log.d("Debug", "just before writing the current version file. new value is" + Config.fileVersion);

			// overwrite the check version file!
			writeConfigFile(Config.fileVersion, mDataDir, DOWNLOAD_VERSION_FILE_CHECK);

			// there is space enought..
			// download it
			int response = startDownload(config);


			// cannot proceed if any of the part is missing!!!
			if(response == DownloaderCommonCostants.ERROR_START_DOWNLOAD || response == DownloaderCommonCostants.VERIFY_ERROR){
				downloadListener.onDownloadError("error, an error as occurred " + response);
			}
			else if(response == DownloaderCommonCostants.VERIFY_INTERRUPTED){
				downloadListener.onUnzipInterrupted("verify interrupted");
			}
			else{
				//i need to start the unzip considering the data come correctly

				short unzipResult = tryUnzip();
				if(unzipResult == DownloaderCommonCostants.UNZIP_SUCCEED){
					//notify the  success
					downloadListener.onUnzipSucced("unzip succeed");
				}
				else if(unzipResult == DownloaderCommonCostants.UNZIP_ERROR){
					downloadListener.onUnzipError("cannot unzip");
				}
				else{
					downloadListener.onUnzipInterrupted("back or stop button pressed exit...");
				}
			}
		}
		else{
			downloadListener.onCheckSpaceError("not enough space availabe");
		}

	}





	/**
	 * Load the parts of every file of the config
	 * @param config
	 */
	private void loadPart(Config config){
		for (Config.File file : config.file) {

			if(file.part.size() == 1){
				Log.d("Debug", "the config is no multi part!");
			}
			DownloaderCommonCostants.setMultiPart(file.part.size() != 1);
			partFromXml = new LinkedHashSet<String>();


			//loop for each part
			for (Config.File.Part p : file.part) {
				partFromXml.add(p.src);


			}
			fileFromXml.put(Config.File.dest, partFromXml);
		}
	}

	/**
	 * Load the part of the file specified by name
	 * @param config
	 * @param dest
	 */
	private void loadPartByName(Config config, String dest){
		for (Config.File file : config.file) {
			if(dest.equalsIgnoreCase(Config.File.dest)){
				Log.d("Debug", "in loadPartByName.. dest fils is" + dest);
				partFromXml = new LinkedHashSet<String>();
				for (Config.File.Part p : file.part) {
					partFromXml.add(p.src);
				}
			}
		}
	}





	/**
	 * Removes the parts listed in DOWNLOAD_FILE_LIST from the parts still to download
	 * and restores the download counters.
	 * @return false if the list cannot be read or if all the parts are downloaded but the dest file is missing
	 */
	public boolean intersectDownloadedFiles(){


		File downloadedList = new File(mDataDir, DOWNLOAD_FILE_LIST);
		if(downloadedList.exists()){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(downloadedList);
			} catch (FileNotFoundException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			}

			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(fis);
			} catch (StreamCorruptedException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			} catch (IOException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			}

			try {
				fileDownloaded = (LinkedHashMap<String, Long>) ois.readObject();
			} catch (OptionalDataException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			} catch (ClassNotFoundException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			} catch (IOException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			}

			try {
				ois.close();
			} catch (IOException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			}
		}



		Set<String> fileDowloadedKeysSet = fileDownloaded.keySet();
		Collection<Long> fileDownloadedValues = fileDownloaded.values();
		Long[] longValues = new Long[fileDownloadedValues.size()];
		fileDownloadedValues.toArray(longValues);

		Iterator<String> itr = fileDowloadedKeysSet.iterator();

		String key = "";
		while(itr.hasNext()){
			key = itr.next();
			if(this.partFromXml.contains(key))
				this.partFromXml.remove(key);
		}

		Log.d("Debug", "check if partFromXml is empty: "+ this.partFromXml.isEmpty());



		boolean result = false;
		if(this.partFromXml.isEmpty() && !configFileExists(mDataDir, Config.File.dest)){

			// the dest file does not exist.. 
			// clear the list and start with a fresh new download
			Log.d("Debug", "OMG, the dest file does not exist. Clearing what i need to clear.. sorry dude..!");
			deleteFile(mDataDir, DOWNLOAD_FILE_LIST);
			resetCounter();
			return result;
		}


		int size = longValues.length;
		byteCorrectyWritten = size > 0 ? longValues[size-1].longValue():0;
		totalBytesDownloaded = byteCorrectyWritten;
		Log.d("Debug","byteCorretWritten " + byteCorrectyWritten);
		Log.d("Debug","totalBytesDownloaded " + totalBytesDownloaded );

		downloadListener.notifyProgress((int)(byteCorrectyWritten * 100/fileSize));


		result = true;

		return result;
	}

	private long retrieveSpaceOnSD(){

		File sdcard = Environment.getExternalStorageDirectory();
		StatFs statfs = new StatFs(sdcard.getAbsolutePath());
		return (long) statfs.getAvailableBlocks() * statfs.getBlockSize();
	}


	/** 
	 * Device has enough free space for one of the files of the config?
	 * 
	 * @param config - pointer to config File
	 * @return true if the size of a file fits in the available space, false if not
	 */
	public boolean checkSpace(Config config) {

		boolean result = false;

		long availableSpace = retrieveSpaceOnSD();

		for (Config.File f : config.file) {

			fileSize = f.getSize();

			Log.d("Verify", "space available " + toMega(availableSpace));
			Log.d("Verify", "space required " + toMega(fileSize));

			if(availableSpace >= fileSize){

				this.allocateSpace(f);
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Check if there is more available space than the given size
	 * @param size
	 * @return
	 */
	private boolean checkSpace(long size) {

		boolean result = false;

		long availableSpace = retrieveSpaceOnSD();
		if(availableSpace > size){
			//it seems we have enough space
			result = true;
		}
		return result;
	}

	// nothing is allocated in advance
	private void allocateSpace(Config.File f) {
	}

	public boolean configFileExists(File mDataDir, String fileName){

		File tmpFileVersion  = new File(mDataDir, fileName);

		if(tmpFileVersion.exists())
			return true;

		return false;
	}


	public void writeConfigFile(String toBeWritten, File mDataDir, String fileName){
		File tmpFileVersion = new File(mDataDir, fileName);
		FileOutputStream writeVersion = null;
		try {
			writeVersion = new FileOutputStream(tmpFileVersion);
			writeVersion.write(toBeWritten.getBytes());
			writeVersion.close();
		} catch (IOException e) {
			downloadListener.onWriteConfigFileError(e.getMessage());
		}

	}


	/**
	 * Compare the version stored in the given file with the version of the config
	 * @param config
	 * @param fileName
	 * @return true if the stored version is older than the config version
	 */
	public boolean compareVersion(Config config,String fileName){
		byte[] version = new byte[8];


		if(configFileExists(mDataDir, fileName)){

			FileInputStream is = null;
			try {
				is = new FileInputStream(new File(mDataDir, fileName));
			} catch (FileNotFoundException e) {
				downloadListener.onCompareVersionError(e.getMessage());
			}

			try {
				while(is.read(version) > 0);
				closeStream(is);
			} catch (IOException e) {
				downloadListener.onCompareVersionError(e.getMessage());
			}

			double current =  new Double(new String(version));

			if(Config.fileVersion == null){
				return false;
			}

			double configVersion = new Double(Config.fileVersion);
			Log.d("Version","in checkverision.. current " + current + " config version " + configVersion);


			if(current < configVersion){

				return true;
			}
		}

		return false;

	}



	private void resetCounter(){
		totalBytesDownloaded = 0;
		downloadListener.notifySpeed(totalBytesDownloaded);
		downloadListener.notifyProgress((int)totalBytesDownloaded);
	}

	private long toMega(long number){
		return number / DownloaderCommonCostants.TO_MEGA;
	}

	private RandomAccessFile openOutput(File dst) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(dst, "rw");
		} catch (FileNotFoundException e) {
			downloadListener.onOpenOutputError("eeee");
		}

		return file;
	}



	/**
	 * Download the url into the given file of the data dir
	 * @param url
	 * @param dst
	 * @param md5
	 * @param digest
	 * @return the destination file, or null on failure
	 */
	private File download (String url, String dst, String md5, MessageDigest digest) {

		// get download destination
		File dest = new File(mDataDir, dst);
		//delete the config file after use!
		deleteFile(mDataDir, DOWNLOAD_CONFIG_FILE);


		// download and return dst on success or null otherwise
		int repeat = DownloaderCommonCostants.TRIES;
		boolean ok = false;

		do {
			// open destination
			RandomAccessFile os = openOutput(dest);

			if (os == null) {

				Log.d("DOWNLOAD", "os null");
				if (--repeat > 0) continue;
				dest = null;
				break;
			}

			// get stream
			InputStream is = get(url, 0, -1);

			if (is == null) {
				if (--repeat > 0) continue;
				dest = null;
				break;
			}

			// download data
			int len = downloadStream(is, os, 0, null);

			if (len == DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM) {
				if (--repeat > 0) continue;
				dest = null;
				break;
			}

			ok = true;
		} while (!ok);

		return dest;
	}


	/**
	 * Invoke this method to start the downloading.
	 * It download all the file specified in the config.part elements (<PART>).
	 * 
	 * @param config - pointer to config File
	 * @return OK_START_DOWNLOAD on success, ERROR_START_DOWNLOAD if a part cannot be downloaded, VERIFY_ERROR if the hash does not match, VERIFY_INTERRUPTED if the verify is interrupted
	 */
	public int startDownload(Config config) {
		Log.d("Downloader", "starting downloader");
		downloadListener.onDownloadStart("starting download");

		//set my digest for the future md5 
		MessageDigest digest = createDigest();
		SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(context);

		spr.edit().putString("UNZIP_DONE_", "not_found").commit();
		//loop for each file
		for (Config.File f : config.file) {
			fileSize = f.getSize();
			fileMd5 = f.md5;

			File destFile = new File(mDataDir, Config.File.dest);

			//loop for each part
			for (Config.File.Part p : f.part) {

				if(partFromXml.contains(p.src)){
					//start download part
					String url = p.src;		

					int ok = downloadPart(url, destFile, p.md5, p.size, digest);

					// cannot proceed if any of the part is missing!!!
					if (ok ==  DownloaderCommonCostants.ERROR_DOWNLOAD_PART){
						return DownloaderCommonCostants.ERROR_START_DOWNLOAD;
					}
				}

			}  

			downloadListener.onDownloadSucceed("download ok");
			//now i have downloaded all the part, verify the whole file

			int verifyResult = verifyFile(f);

			if(verifyResult == DownloaderCommonCostants.VERIFY_ERROR)
			{
				deleteAll(mDataDir);
				resetCounter();
				return DownloaderCommonCostants.VERIFY_ERROR;
			}
			else if(verifyResult == DownloaderCommonCostants.VERIFY_INTERRUPTED){
				Log.d("Verify", "file verified. ");
				return DownloaderCommonCostants.VERIFY_INTERRUPTED;
			}
		}

		Log.d("Downloader", "end downloader");
		return DownloaderCommonCostants.OK_START_DOWNLOAD;

	}



	/**
	 * Download a part into the dest file, resuming a non multi part file
	 * @param url
	 * @param dest
	 * @param md5
	 * @param size
	 * @param digest
	 * @return OK_DOWNLOAD_PART on success, ERROR_DOWNLOAD_PART on error
	 */
	private int downloadPart(String url, File dest, String md5, long size, MessageDigest digest){
		InputStream is = null;

		int repeat = DownloaderCommonCostants.TRIES;
		boolean ok = false;

		boolean isMultiPartFile = DownloaderCommonCostants.getMultiPart();

		do{

			Log.e("Debug", "retryAttempt " + repeat);

			if(dest.exists() && dest.isFile() && !isMultiPartFile){ 

				Log.d("Debug", "the config file is no multipart");
				// resume from the bytes already in the dest file

				byteCorrectyWritten = dest.length();
				totalBytesDownloaded =byteCorrectyWritten;
				is = get(url, byteCorrectyWritten,fileSize);


				downloadListener.notifyProgress( (int) ((totalBytesDownloaded * 100/ Math.max(1, fileSize))));
			}
			else{
				//use a 0 byte offset..
				is = get(url, 0, -1);
			}



			if (is == null) {
				if (--repeat > 0) continue;
				return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
			}

			// open destination
			RandomAccessFile os = openOutput(dest);		
			if (os == null) {
				return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
			}

			int byteWritten = downloadStream(is, os, byteCorrectyWritten, digest);

			if (byteWritten == DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM) {
				Log.d("Debug","error daownload stream");
				closeStream(is);
				closeStream(os);
				if (--repeat > 0) continue;
				return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
			}

			if (byteWritten == DownloaderCommonCostants.DOWNLOAD_EXCEED){
				return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
			}

			String hash = getHash(digest);
			Log.d("Hash", "hash " + hash);

			if (md5 != null && isMultiPartFile) {

				Log.d("Seek", "md5.. " + md5);
				if (!hash.equals(md5)){

					if (--repeat > 0) continue;

					return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				}

				byteCorrectyWritten += byteWritten;

				fileDownloaded.put(url, byteCorrectyWritten);

				FileOutputStream file = null;
				try {
					file = new FileOutputStream(new File(mDataDir, DOWNLOAD_FILE_LIST),false);
				} catch (FileNotFoundException e) {
					return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				}

				ObjectOutputStream oos = null;
				try {
					oos = new ObjectOutputStream(file);
					oos.writeObject(fileDownloaded);
					oos.flush();
					oos.close();
				} catch (IOException e) {
					return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				}


				downloadListener.onDownloadPartSucceed("inside download part! " + url + " fetched");
				return DownloaderCommonCostants.OK_DOWNLOAD_PART;
			} else if (size == dest.length() && dest.exists() && dest.isFile()) {
				return DownloaderCommonCostants.OK_DOWNLOAD_PART;
			}
			--repeat;

		}while (!ok && repeat > 0);

		return DownloaderCommonCostants.OK_DOWNLOAD_PART;

	}



	private int downloadStream(InputStream is, RandomAccessFile os, long size, MessageDigest digest) {

		Log.i("Download strem","in download stream " + size);

		//set a marker in the file and add size to it.
		try {
			os.seek(size);
		} catch (IOException e) {
			downloadListener.onDownloadStreamError(e.getMessage());
		}

		Long start = System.currentTimeMillis();


		// copy chunks
		int len = 0;
		int sum = 0;
		int progress = 0;
		int counter = 0;


		try {
			if (is != null) {
				while (true) {
					// read chunk

					try {
						len = is.read(mBufferIO);
					}
					catch (IOException e) {
						Log.d("Download strem", "cannot read from the socket! retryAttempt");
						return DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM;
					}

					if (len < 0) {
						break;
					}

					// stop when the thread or the download is interrupted
					if(Thread.interrupted() || DownloaderCommonCostants.isInterrupted){
						Log.i("INFO", "The thred was interupted");
						mHttpGet.abort();
						return DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM;
					}


					// forward progress
					sum += len;

					totalBytesDownloaded += len;

					counter += len;

					// update digest
					if (digest != null) {
						updateDigest(digest, len);
					}

					try {
						os.write(mBufferIO, 0, len);
					} catch (IOException e) {
						e.printStackTrace();
					}


					int previousProgress = progress;

					// convert to percent
					progress = (int) (Math.min(100, totalBytesDownloaded * 100 / Math.max(1, fileSize)));

					if(fileSize!=0){

						int percent = (int) (totalBytesDownloaded * 100 / Math.max(1, fileSize));
						if(percent>110){
							Log.e("Debug","oops that's embarrassing... " + percent + "%" );
							deleteAll(mDataDir);
							return DownloaderCommonCostants.DOWNLOAD_EXCEED;
						}

						if (progress - previousProgress > 0 && progress - previousProgress <= 100) {
							Log.d("FILE_SIZE","progress " + progress);
							downloadListener.notifyProgress(progress);


							long stop = System.currentTimeMillis();
							long intervall = stop - start; //ms
							long speed = counter / Math.max(1,intervall);
							Log.d("Debug", "speed " + speed + "KB/s");
							downloadListener.notifySpeed( speed);

							start = System.currentTimeMillis();
							counter = 0;

						}
					}
				}
			}
			else {
				Log.i("Download strem", "error input stream is null");
				return DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM;
			}

		} finally {
			closeStream(is);
			closeStream(os);
		}
		return sum;
	}



	public void closeStream(InputStream stream) {
		if (stream != null) {
			try { 
				stream.close();
			}
			catch (IOException iox) {
			}
		}
	}




	public void closeStream(RandomAccessFile stream) {
		if (stream != null) {
			try { 
				stream.close();
			}
			catch (IOException iox) {
			}
		}
	}




	private static final int STATUS_OK_HTTP = 200;

	/**
	 * Open a stream on the url, starting from offset when it is greater than 0
	 * @param url
	 * @param offset
	 * @param expected
	 * @return the content stream, or null on error
	 */
	private InputStream get(String url, long offset, long expected) {

		Log.d("Debug","Get " + url);
		DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(3, true);

		HttpParams httpParameters = mHttpClient.getParams();
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		mHttpClient.setHttpRequestRetryHandler(retryHandler);



		mHttpGet = new HttpGet();
		URI uri = null;

		InputStream is = null;
		try { 

			uri = new URI(StringEscapeUtils.unescapeHtml4(url));
		}
		catch (URISyntaxException syx) {
			return null;
		}

		mHttpGet.setURI(uri);

		// default expected status code is 200
		int expectedStatusCode = STATUS_OK_HTTP;
		mHttpGet.setParams(httpParameters);
		HttpResponse response;
		// if we need a range, add the header
		try {

			if (offset > 0) {
				String range = "bytes= " + offset + "-";
				if (expected >= 0) {
					range += expected;
				}
				Log.d("Get_Config","offset > 0! download from " + range);
				mHttpGet.addHeader("Range", range);

				// we expect status code 206 with range support
				expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
			}


			response = mHttpClient.execute(mHttpGet);

		}catch (Exception e) {
			downloadListener.onGetError(e.getMessage());
			return null;
		}


		int statusCode = response.getStatusLine().getStatusCode();
		long readFrom = 0;
		if (statusCode != expectedStatusCode) {

			// support for server that ignores the range header
			// we have HTTP 200, so skip the first N bytes
			if (statusCode == STATUS_OK_HTTP && expectedStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				readFrom = offset;
				Log.d("Get_Config","skip " + readFrom + "bytes");
			} 
			else {
				Log.d("Get_Config","error.. expectedStatusCode is not what's expected");
				try { response.getEntity().consumeContent(); } catch (Exception e) {}
				return null;
			}

		}

		Log.d("Debug","file correctly retrive.. opening stream");
		// fetch content
		HttpEntity entity = response.getEntity();

		try {
			is = entity.getContent();
			long skipped;
			while (readFrom > 0 && (skipped = is.skip(readFrom)) > 0) {
				readFrom -= skipped;
			}
		}
		catch (IllegalStateException e) {
			downloadListener.onGetError(e.getMessage());
			is = null;
		}
		catch (IOException e) {
			downloadListener.onGetError(e.getMessage());
			is = null;
		}

		return is;
	}




	/**
	 * Helper method to retrieve the server readable config file as a XML file
	 * @return the parsed config, or null on error
	 */
	public Config getConfig(){

		Log.d("Get_Config", "Getting Config");

		if(!mDataDir.exists()){

			Log.d("Get_Config", "creating directory " +mDataDir);
			mDataDir.mkdirs();
			mDataDir.mkdir();
			Log.d("Get_Config", "directory created " +mDataDir.exists());
		}

		String url = DownloaderCommonCostants.getUrl();

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();

		String finalUrl = url + imei;

		File tmpxml = download(finalUrl, DOWNLOAD_CONFIG_FILE, null, null);

		//if null the config file is not retrieved correctly. download failed
		if(tmpxml == null){
			Log.d("Get_Config", "tmpxml error");
			return null;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(tmpxml);

		} catch (FileNotFoundException e) {
			return null;
		}
		Config localConfig = null;
		try {
			localConfig = DownloaderXmlHandler.parse(is);

		} catch (Exception e) {
			return null;
		}


		Log.d("Get_Config", "Config retrieved");

		return localConfig;
	}


	/**
	 * Verify that the file downloaded is intact by computing its hash
	 * @param f
	 */
	private short verifyFile(Config.File f) {
		downloadListener.onVerifyStart("starting verifiy");
		Log.d("Verify", "file size " + fileSize + " file md5 "  + fileMd5);
		return this.verify(fileMd5, Config.File.dest);
	}




	private short verify(String md5, String name) {
		downloadListener.onVerifyStart("start verify");

		MessageDigest digest = null;
		digest = createDigest();

		RandomAccessFile is = null;

		File dest = new File("/sdcard/Brinotor/charts/Lakes_US_S/",name);

		short response;
		int bytesRead = 0;
		int progress = 0;
		long keepProgressTrack = 0;

		try {
			is = new RandomAccessFile(dest, "r");
		} catch (FileNotFoundException e) {
			return DownloaderCommonCostants.VERIFY_ERROR;
		}

		// compute md5 hash
		long bytesToRead = fileSize;

		Log.d("Verify","bytesToRead " + bytesToRead);

		// read all
		while (bytesToRead > 0) {

			try {
				bytesRead = is.read(mBufferIO, 0, CHUNK_LEN);

			} catch (IOException e) {
				return DownloaderCommonCostants.VERIFY_ERROR;
			}

			if(DownloaderCommonCostants.isInterrupted){
				return DownloaderCommonCostants.VERIFY_INTERRUPTED;
			}



			if (bytesRead < 0) {
				break;
			}


			if(bytesRead < bytesToRead){
				updateDigest(digest, bytesRead);
			}
			else
				updateDigest(digest, bytesToRead);

			bytesToRead -= bytesRead;

			keepProgressTrack += bytesRead;

			int previousProgress = progress;

			// convert to percent
			progress = (int) (100*keepProgressTrack/fileSize);

			if (progress - previousProgress > 0) {

				Log.d("FILE_SIZE","progress " + progress);
				downloadListener.notifyProgress(progress);


			}
		}

		String hash = getHash(digest);

		Log.d("Verify","the computed hash is " + hash + "the md5 is " + md5);

		if (!hash.equals(md5)){

			downloadListener.onVerifyError("hash error");
			response = DownloaderCommonCostants.VERIFY_ERROR;

		}else{
			downloadListener.onVerifySucceed("done");

			response = DownloaderCommonCostants.VERIFY_SUCCEED;
		}

		return response;
	}


	private MessageDigest createDigest() {

		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("MD5");
		}
		catch (Exception e) {
			downloadListener.onCreateDigestError(e.getMessage());
		}

		return digest;
	}



	private void updateDigest(MessageDigest d, long bytes) {
		// update digest 
		if (mBufferIO.length == bytes) {
			d.update(mBufferIO);
		} else {
			d.update(mBufferIO, 0, (int)bytes);
		}
	}


	/**
	 * Return the digest as a lowercase hex string
	 * @param digest
	 * @return
	 */
	private String getHash(MessageDigest digest) {

		final StringBuilder hash = new StringBuilder();
		for (byte b : digest.digest()) {
			hash.append(Integer.toHexString((b >> 4) & 0xf));
			hash.append(Integer.toHexString(b & 0xf));
		}

		return hash.toString();
	}



	/**
	 * Extract all the files contained in a zip archive
	 * @return
	 */
	public short unzip(){

		Log.d("Unzip","UNZIPING FILE");

		File dest = new File(mDataDir, Config.File.dest);

		totalBytesUnziped = 0;
		short response = DownloaderCommonCostants.UNZIP_SUCCEED;
		int totalEntry = 0;


		ZipFile zipFile;
		try {
			zipFile = new ZipFile(dest);

			totalEntry = zipFile.size();
			zipFile.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// open archive	
		FileInputStream fis;
		try {
			fis = new FileInputStream(dest);
		} catch (FileNotFoundException e) {
			return DownloaderCommonCostants.UNZIP_ERROR;
		}

		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

		downloadListener.onUnzipCheckSpace("checking space");

		//I purpose a "shadow" unzip, checking the size of each entry calculated with entry.getSize()
		//this is faster than extracting the entire file
		ZipEntry entry = null;
		int counter = 0;

		try {
			while ((entry = zis.getNextEntry()) != null) {
				if(entry.isDirectory()){
					totalUnzipped += 4096;
					downloadListener.notifyProgress( (++counter)*100 / totalEntry);
					continue;
				}
				else{
					totalUnzipped += entry.getSize();
					counter = counter + 1;
					int progress = (counter) * 100/ totalEntry;

					Log.d("Unzip","progress in diff " + progress);
					downloadListener.notifyProgress(progress);

				}
				Log.d("Debug", "calculating space!");

				if(DownloaderCommonCostants.isInterrupted){
					return DownloaderCommonCostants.UNZIP_INTERRUPTED;
				}
			}
		} catch (IOException e) {
			downloadListener.onUnzipError(e.getMessage());
		}
		Log.d("Unzip","the unzipped file dimension is " + totalUnzipped );

		try{
			closeStream(zis);
			closeStream(fis);
			fis = new FileInputStream(dest);
		} catch (IOException e) {
			downloadListener.onUnzipError(e.getMessage());
		}

		if(checkSpace(totalUnzipped)){



			downloadListener.onUnzipStart("starting download");

			zis = new ZipInputStream(new BufferedInputStream(fis));


			try {
				while ((entry = zis.getNextEntry()) != null) {
					Log.d("Unzip"," " + entry.getName());


					if (entry.isDirectory()) {
						File tmpOut = new File(mDataDir, entry.getName());
						// refuse entries that would be created outside the working directory
						String baseDir = mDataDir.getCanonicalPath();
						String outDir = tmpOut.getCanonicalPath();
						if (!outDir.equals(baseDir) && !outDir.startsWith(baseDir + File.separator)) {
							downloadListener.onExtractEntryError("invalid entry " + entry.getName());
							return DownloaderCommonCostants.UNZIP_ERROR;
						}
						if (!tmpOut.exists()){
							if (tmpOut.mkdirs()) {
								// Directory created
							}
							else {
								Log.d("Unzip", "error creating " + entry.getName());
								break;
							}
						}
						else {
							Log.d("Unzip","file already exists.. " + entry.getName());
						}
					}
					else {
						response = extractEntry(mDataDir, zis, entry);
						if (response != DownloaderCommonCostants.UNZIP_SUCCEED) break;
					}
				}//end while
			} catch (IOException e) {
				downloadListener.onUnzipError(e.getMessage());
				return DownloaderCommonCostants.UNZIP_ERROR;
			}


			try {				
				zis.close();
			} catch (IOException e) {
				downloadListener.onUnzipError(e.getMessage());
			}
		}
		else{
			downloadListener.onCheckSpaceError("Not enough storage is available to complete this operation");
			response = DownloaderCommonCostants.UNZIP_ERROR;
		}

		return response;
	}


	/**
	 * Write the current zip entry into the working directory
	 * @param workingDirectory
	 * @param zis
	 * @param entry
	 * @return UNZIP_SUCCEED on success, UNZIP_ERROR on error, UNZIP_INTERRUPTED if interrupted
	 */
	public short extractEntry(File workingDirectory, ZipInputStream zis, ZipEntry entry){

		int BUFFER = CHUNK_LEN;
		byte data[] = new byte[BUFFER];
		BufferedOutputStream bos;

		int count;
		int progress = 0;
		try {
			File f = new File(workingDirectory, entry.getName());
			// refuse entries that would be written outside the working directory
			if (!f.getCanonicalPath().startsWith(workingDirectory.getCanonicalPath() + File.separator)) {
				downloadListener.onExtractEntryError("invalid entry " + entry.getName());
				return DownloaderCommonCostants.UNZIP_ERROR;
			}
			FileOutputStream os = new FileOutputStream(f);
			bos = new BufferedOutputStream(os);

			while ((count = zis.read(data, 0, BUFFER)) != -1) {
				//checking for interruption
				if(DownloaderCommonCostants.isInterrupted){
					return DownloaderCommonCostants.UNZIP_INTERRUPTED;
				}
				totalBytesUnziped += count;
				bos.write(data, 0, count);
				int previousProgress = progress;
				progress = (int)(totalBytesUnziped * 100 / totalUnzipped);

				if(progress - previousProgress > 0){
					Log.d("Unzip", "progress in diff " + progress);
					downloadListener.notifyProgress(progress );
				}
			}
		} catch (IOException e) {
			downloadListener.onExtractEntryError(e.getMessage());
			return DownloaderCommonCostants.UNZIP_ERROR;
		}
		try	{
			bos.close();
		} catch (IOException e) {
			downloadListener.onExtractEntryError(e.getMessage());
		}

		return DownloaderCommonCostants.UNZIP_SUCCEED;
	}


	public void listFiles(File f){
		if(f.isDirectory()){
			for (File file : f.listFiles()) {
				listFiles(file);
			}
		}

		Log.d("LIST FILES","...  "+ f.getName() + " size " + f.length());


	}





	public short tryUnzip(){

		short resultUnzip = unzip();

		if(resultUnzip == DownloaderCommonCostants.UNZIP_SUCCEED){

			SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(context);


			spr.edit().putString("UNZIP_DONE_", Config.fileVersion).commit();

			writeConfigFile(Config.fileVersion, mDataDir, ".done");
			if( configFileExists(mDataDir, ".done")
					|| PreferenceManager.getDefaultSharedPreferences(context).getString("UNZIP_DONE_", "not_found").equalsIgnoreCase(Config.fileVersion)){
				Log.d("Debug", "In run, unzip done file exitsts");

				deleteFile(mDataDir,DOWNLOAD_FILE_LIST);
				deleteFile(mDataDir, Config.File.dest);
			}
		}

		Log.d("Debug","tryUnzip result " + resultUnzip);
		return resultUnzip;
	}

	private void deleteAll(File mDataDir){


		Log.d("Clean", "cleaaing up");
		if(mDataDir.exists() && mDataDir.isDirectory()){
			for(File f : mDataDir.listFiles()){

				Log.d("Clean", f.getName());
				Log.d("Clean", f.getParent());

				deleteAll(f);
			}
		}
		mDataDir.delete();

		return;
	}

	private void deleteFile(File mDataDir, String fileName){

		Log.d("Clean", " " + fileName);

		if(mDataDir.isDirectory()){
			for(File f : mDataDir.listFiles()){
				if(fileName.equals(f.getName())){

					Log.d("Clean", "(Before delete) file: " + f.getName() + " exits: " + f.exists());
					f.delete();
					Log.d("Clean", "(After delete) file: " + f.getName() + " exits: " + f.exists());
					return;
				}
				deleteFile(f, fileName);
			}
		}
		return;
	}


}
