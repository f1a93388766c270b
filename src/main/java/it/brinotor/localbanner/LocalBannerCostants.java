/*
 * Holds the message codes shared by the banner thread, LocalBannerListener and GetBanner's
 * handler. It also holds the server host, app name, buffer size and cookie file location, builds
 * the banner request URLs and passes each through ServerSetting.url.
 */
package it.brinotor.localbanner;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.ServerSetting;

import java.io.File;
import java.util.Locale;

public class LocalBannerCostants {
	
	/* Message type */
	static final short GETBANNER = 1;
	static final short GETMOREINFO = 2;
	static final short CANCEL = 3;
	static final short NOBANNER = 4;
	static final short BANNER = 5;
	static final short QUIT = 6;
	
	private static final String mHostName = "banner-host.example";
	/**
	 * 32 × 1024 = 32768 bytes.
	 */
	final static  int BUFFER_LEN = 32 * 1024;
	private static final String mAppName = "YOUR_APP_NAME";
	/**
	 * Cookie snapshot named cookie under ApplicationCommonPaths.chartPath. serializeCookieStore
	 * writes it, and a successful restore deletes it.
	 */
	public static final File SerializeFile = new File(ApplicationCommonPaths.chartPath,"cookie");
			
	/**
	 * lat and lon are added as the lat and long parameters only when both are non-null. Otherwise
	 * the URL carries just appname and the default locale's language code, for example it for
	 * Italian.
	 */
	public static String getBannerUrl(String lat, String lon){
		String urlString;
		
		if(lat != null && lon != null){
			urlString = "http://%s/banners/?appname=%s&language=%s&lat=%s&long=%s";
		} else {
			urlString = "http://%s/banners/?appname=%s&language=%s";
		}
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if(lat != null && lon != null){
			urlString = String.format(urlString, mHostName, mAppName, language, lat, lon);
		}else{
			urlString = String.format(urlString, mHostName, mAppName, language);
		}
		return ServerSetting.url(urlString);
	}
	
	/**
	 * Builds the URL for one banner by inserting its id into the path as is, without encoding.
	 */
	public static String getPostOrDeleteUrl(String mId){
		String postUrl = "http://%s/banners/%s";
		postUrl = String.format(postUrl, mHostName,mId);
		return ServerSetting.url(postUrl);
	}
}
