/*
 * Wraps the navnative library, which is loaded when the class is initialized, as a lazily created
 * singleton. Callers must first pass a non-zero width and height, the map key, the storage and
 * cache paths, and the UGC flag to setParams. The first getInstance then picks the language,
 * initializes the native side with those values and the charts directory, and sets UGC both
 * natively and in UgcNetManager. Instance methods cover search, drawing and quick info. Static
 * methods convert between latitude/longitude and the native integer x/y coordinates and handle UGC
 * edits.
 */
package it.brinotor;

import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import it.brinotor.quickInfo.ugc.UgcNetManager;

import java.nio.ShortBuffer;
import java.util.Locale;

public class NavManager {
	private static NavManager instance;
	/**
	 * Stored by setParams and read only by the first getInstance, so calling setParams after the
	 * instance exists has no effect.
	 */
	private static int n_width = 0, n_height = 0;
	private static String key, mExternalStorage, mCacheDir;
	public static final int localSearch =1, fullSearch=0;
	private static boolean ugc;
	
	static {
        System.loadLibrary("navnative");
    }
	private NavManager(int width, int height, String mapKey, boolean ugcOn) {
		
		Locale l = Locale.getDefault();
		Log.e("LANGUAGE ", "" + l.getLanguage().toUpperCase());
		String s = l.getLanguage().toUpperCase();
		// Only IT, FR, ES and DE are kept. For example, a Portuguese locale gives "PT", which
		// falls back to "EN".
		if (!(s.equals("IT") || s.equals("FR") || s.equals("ES")|| s.equals("DE")))
			s = "EN";
		this.setLanguage(s);
		// Native setup needs the language set first; the charts directory passed in is relative,
		// as app name plus the CommonBase charts folder.
		this.initNav(width, height, mapKey, mExternalStorage, mCacheDir, ApplicationCommonPaths.appName + "/"+ CommonBase.chartsDir);
		this.activateUGC(ugcOn);
		UgcNetManager.activateUgcNetManager(ugcOn);
	}
	
	private native int initNav(int width, int height, String mapKey, String extStorage, String cacheDir, String chartsDir);
	
	public static void setParams(int width, int height, String mapKey, String extStorage, String cacheDir, boolean ugcOn){
		n_width = width;
		n_height = height;
		key = mapKey;
		ugc = ugcOn;
		mExternalStorage = extStorage;
		mCacheDir = cacheDir;
	}
	
	public static NavManager getInstance(){
		if (instance == null){
			// A zero width or height counts as unset, so this throws until setParams has supplied
			// both.
			if(n_width == 0 || n_height == 0) throw new IllegalArgumentException("Widht Height not setted ");
			instance = new NavManager(n_width, n_height, key, ugc);
		}
		return instance;
	}
	public native void  setLanguage(String s);
	public native int  getMaxSearchResults();
	public native void  setMaxSearchResults(int r);
	public native int search(String text,int type);
	public native String getCategory();
	public native int searchInCategoryFrom(String prefix, String category);
	public native String getSearchNameAtIndex(int i);
	public native String getDetailForIndex(int i);
	public native String getDetailedInfoForUrl(String url, String name, int x, int y, boolean withUgc);
	public native int selectMap(int west, int south, int east, int north);
	public native int[] prepareIcon(int size);
	public native void setDeptUnits(int units);
	public native void setSafetyDepth(int depth);
	public native int drawIcon(ShortBuffer b);
	public native int draw(ShortBuffer b, boolean force_opengl);
	public native String quickInfo(int xMm, int yMm, int radius);
	public static native void ugcDelete( String url);
	public static native void ugcUndelete( String url);
	public static native void ugcMove(int x, int y, String url);
	public static native void ugcUpdateInfos(String url, int x, int y, String json);
	public native void activateUGC(boolean active);//call only once at launch time
	public native void addUGCitem(String json);
	public native void updateUgcTile(String json);
	
	public static native String getVersion();
	public static native String getGeoCoreVersion();
	public static native float getBearing(int x1, int y1, int x2, int y2);
    private static native double[] mMtoLatLong(int xMm, int yMm);
    public static native int[] latLongToMm(double lat, double lon);
    public static native float getDistance(int x1, int y1, int x2, int y2);
	public static native String ugcGetInfosForURL(String s);
	public static native String ugcGetEmptyInfos(int category, int step);
	public static native String ugcGetEditableAttributes(int cat);
	public static native String ugcGetMetainfoForURL(String url);
	
	/**
	 * Returns a new Point built from the native pair, x first and then y.
	 */
	public static Point latLongToMm(Location location){
		int[] xy = latLongToMm(location.getLatitude(), location.getLongitude());
		return new Point(xy[0],xy[1]);
	}
	/**
	 * The same conversion, but it writes into an existing Point instead of allocating a new one.
	 */
	public static void latLongToMm(Location location, Point dst){
		int[] xy = latLongToMm(location.getLatitude(), location.getLongitude());
		dst.x = xy[0];
		dst.y = xy[1];
	}
	/**
	 * The native pair is read as latitude first and then longitude; the Location's other fields
	 * keep their defaults.
	 */
	public static Location mMtoLatLong(Point p){
		double[] ll = mMtoLatLong(p.x, p.y);
		Location l = new Location("Coversion from mm");
		l.setLatitude(ll[0]);
		l.setLongitude(ll[1]);
		return l;
	}
}
