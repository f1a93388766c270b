/*
 * Keeps a user's settings: unit codes, cruising speed and fuel figures, Twitter credentials, map
 * and wind flags and the last search tab. The unit getters turn the codes into label strings.
 * Settings reach disk as a serialized Hashtable in rootPath/appName/SettingsData.ser. The
 * appName-only constructor loads from that file through doLoad, and doSave writes it back. The
 * keys in doLoad and doSave must match. readed reports whether a load got through every field.
 */
package it.brinotor.settings;

import android.content.Context;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class SettingsData    implements Serializable {
	
	/**
	 * The unit codes start at 1; 0 or any other value makes the matching getter return "".
	 */
	public static final int DUunitMeters    = 1;
	public static final int DUunitFeet      = 2;
	public static final int DUunitFathoms   = 3;
	
	/**
	 * The distance codes also choose the speed label in getSpeedUnits.
	 */
	public static final int DiUunitKM       = 1;
	public static final int DiUunitNM       = 2;
	public static final int DIUunitMI       = 3;
	
	public static final int FUunitLiters    = 1;
	public static final int FUunitGallons   = 2;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Set only through setContext; doSave does not write it.
	 */
	public Context c;
	
	public int     depthUnits;
	public int     distanceUnits;
	public int     fuelUnits;
	public boolean googleMaps;
	public int     googleMapsOverlay;
	public int   cruisingSpeed;
	public int   fuelConsumption;
	public int   cruisingSpeedDecimal;
	public int   fuelConsumptionDecimal;
	public String twitterUser;
	public String twitterPwd;
	public int     safetyDepths;
	public boolean windForecast;
	public int searchLastTab;

	
	public String appName;
	/**
	 * Becomes true only when doLoad reaches its end; the full constructor leaves it false.
	 */
	public boolean readed ;

	
	/**
	 * Builds settings in memory without touching the file; call doSave to keep them.
	 */
	public SettingsData(int depthUnit, int safetyDepth, int distanceUnit, int fuelUnit, int speed, int consumption, int speedDecimal, int consumptionDecimal, String appN, String user, String password, boolean wind, boolean google, int googleOverlay, int lastTab) {
		appName = appN;
		readed = false;
		
		depthUnits = depthUnit;
		safetyDepths = safetyDepth;
		distanceUnits = distanceUnit;
		fuelUnits = fuelUnit;
		cruisingSpeed = speed;
		cruisingSpeedDecimal = speedDecimal;
		fuelConsumption = consumption;
		fuelConsumptionDecimal = consumptionDecimal;
		twitterUser = user;
		twitterPwd = password;
		windForecast = wind;
		googleMaps = google;
		googleMapsOverlay = googleOverlay;
		searchLastTab = lastTab;

	}
	public void setContext(Context context) {
	       this.c = context;
	}
	
	/**
	 * For example fuelUnits 2 (FUunitGallons) gives "G/h".
	 */
	public String getFuelPerHourUnits() {
		String s;
		switch (fuelUnits) {
		case SettingsData.FUunitGallons	:
			s = "G/h";
			break;
		case SettingsData.FUunitLiters	:
			s = "L/h";
			break;
		default:
			s = "";
		}
		
		return s;
	}	

	
	public String getDistanceUnits() {
		String s;
		switch (distanceUnits) {
		case SettingsData.DIUunitMI	:
			s = "mi";
			break;
		case SettingsData.DiUunitKM	:
			s = "km";
			break;
		case SettingsData.DiUunitNM	:
			s = "NM";
			break;
		default:
			s = "";
		}
		
		return s;
	}
	

	public String getDepthUnits() {
		String s;
		switch (depthUnits) {
		case SettingsData.DUunitFathoms	:
			s = "Fathoms";
			break;
		case SettingsData.DUunitFeet	:
			s = "Feets";
			break;
		case SettingsData.DUunitMeters	:
			s = "Meters";
			break;
		default:
			s = "";
		}
		
		return s;
	}
	
	/**
	 * There is no separate speed unit; the label follows distanceUnits, so DiUunitNM gives "kts".
	 */
	public String getSpeedUnits() {
		String s;
		switch (distanceUnits) {
		case SettingsData.DIUunitMI	:
			s = "mph";
			break;
		case SettingsData.DiUunitKM	:
			s = "km/h";
			break;
		case SettingsData.DiUunitNM	:
			s = "kts";
			break;
		default:
			s = "";
		}
		
		return s;
	}
	
	/**
	 * Loads at once. If loading fails, fields set before the failure keep their loaded values and
	 * the rest keep Java defaults; check stateReaded afterwards.
	 */
	public SettingsData(String appN) {
		this.appName = appN;
		readed = false;
		doLoad();
	}	

	/**
	 * Only checks that the file exists; it does not check that the file can be read.
	 */
	public static boolean settingsCreated(String appName) {
		return new File(ApplicationCommonPaths.rootPath + "/" + appName + "/SettingsData.ser").exists();
	}
	public boolean stateReaded() {
		return readed;
	}
	
	private void doLoad() {
        try
        {
           File tmp = new File(ApplicationCommonPaths.rootPath + "/" + appName + "/SettingsData.ser");
           FileInputStream fileIn = new FileInputStream(tmp);
           ObjectInputStream in = new ObjectInputStream(fileIn);
           
           // The file must hold a Hashtable; any other object fails the cast with
           // ClassCastException, which the catches below do not handle.
           @SuppressWarnings("unchecked")
		   Hashtable<String,Object> h = (Hashtable<String,Object>) in.readObject();
           
           in.close();
           fileIn.close();
           
           // A missing key makes the unboxing cast throw NullPointerException, which is caught
           // below; a value of the wrong type throws ClassCastException instead.
           this.safetyDepths = (Integer)h.get("safetyDepths");
           this.depthUnits = (Integer)h.get("depthUnits");
           this.distanceUnits = (Integer)h.get("distanceUnits");
           this.fuelUnits = (Integer)h.get("fuelUnits");
           this.cruisingSpeed = (Integer)h.get("cruisingSpeed");
           this.fuelConsumption = (Integer)h.get("fuelConsumption");
           this.cruisingSpeedDecimal = (Integer)h.get("cruisingSpeedDecimal");
           this.fuelConsumptionDecimal = (Integer)h.get("fuelConsumptionDecimal");
           this.twitterPwd = (String)h.get("twitterPwd");
           this.twitterUser = (String)h.get("twitterUser");
           this.googleMaps = (Boolean)h.get("googleMaps");
           this.googleMapsOverlay = (Integer)h.get("googleMapsOverlay");
           this.windForecast = (Boolean)h.get("windForecast");
           
           // This key alone may be missing: files without it load with tab 1.
           Integer sltI = (Integer)h.get("searchLastTab");
           if(sltI != null)
        	   searchLastTab = sltI;
           else
        	   searchLastTab = 1;
           // Set last, so it is true only when every field above was read.
           readed = true;
        } catch (ClassNotFoundException e) {
         e.printStackTrace();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
	}

	
	public void doSave() {
        // Uses the same keys that doLoad reads.
        Hashtable<String,Object> h = new Hashtable<String,Object>();
        
        h.put("safetyDepths", new Integer(safetyDepths));
        h.put("depthUnits", new Integer(depthUnits));
        h.put("distanceUnits", new Integer(distanceUnits));
        h.put("fuelUnits", new Integer(fuelUnits));
        h.put("cruisingSpeed", new Integer(cruisingSpeed));
        h.put("fuelConsumption", new Integer(fuelConsumption));
        h.put("cruisingSpeedDecimal", new Integer(cruisingSpeedDecimal));
        h.put("fuelConsumptionDecimal", new Integer(fuelConsumptionDecimal));
        // Hashtable.put throws NullPointerException on a null value. If twitterUser is null the
        // fallback stores "" for both. If only twitterPwd is null, the user is kept and the
        // password becomes "".
        try {
        	h.put("twitterUser", twitterUser);
        	h.put("twitterPwd", twitterPwd);
        } catch (NullPointerException e) {
        	h.put("twitterUser", twitterUser != null ? twitterUser : "");
        	h.put("twitterPwd", "");
        }
        h.put("googleMaps", new Boolean(googleMaps));
        h.put("googleMapsOverlay", new Integer(googleMapsOverlay));
        h.put("windForecast", new Boolean(windForecast));
        h.put("searchLastTab", new Integer(searchLastTab));
        
        try
        {
           // The old file is deleted and recreated before writing; this fails with IOException if
           // the appName folder does not exist.
           File tmp = new File(ApplicationCommonPaths.rootPath + "/" + appName + "/SettingsData.ser");
           if (tmp.exists())
        	   tmp.delete();
           
           tmp.createNewFile();
           
           FileOutputStream fileOut = new FileOutputStream(tmp);
           ObjectOutputStream out = new ObjectOutputStream(fileOut);
           // Writes the table, not this object, so loading does not depend on this class's
           // serialized form.
           out.writeObject(h); 
           out.close();
           fileOut.close();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
	}
}
