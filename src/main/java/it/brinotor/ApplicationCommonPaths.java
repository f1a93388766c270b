/*
 * Holds the app's name, the asset file names and the storage locations as static strings. The
 * fixed folders all sit under a Brinotor folder at the external storage root. basemap, chartPath
 * and the tile, plani and photo paths are non-final, so they can be reassigned at run time.
 */
package it.brinotor;

import android.os.Environment;

public class ApplicationCommonPaths {
	
	public static final String appName = "Lakes_US_S";
	public static final String protoCkAssets = "proto.ck";
	public static final String planiAssets = "plani.nv2";  
	
	/**
	 * Computed once, when the class is first loaded, so a later change of the external storage
	 * root is not reflected here or in the paths built from it.
	 */
	public static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brinotor";
	public static final String dataPath = rootPath + "/data";
	public static final String iconPath = dataPath + "/icons";
	public static final String kmzPath = dataPath + "/kmz";
	public static final String tmpPhotos = dataPath + "/tmpPhotos";
	public static final String photosPath = rootPath + "/BrinotorPhotos";	
	public static String basemap = rootPath + "/charts/basemap/";
	public static String chartPath = rootPath + "/charts/" + appName;	
	public static String tilesPath;
	public static String downloadedTiles;
	public static String stagingTiles;
	public static String plani;
	public static String photoPath;
}
