/*
 * Holds a saved map state: the four extent edges, route and track IDs, editing and distance flags
 * and four more integers. It is written as a Hashtable of boxed Integers to mapData.ser in the
 * appName folder under the common root path. The appName constructor loads at once, and
 * stateReaded reports whether that load finished; the other constructor copies values in ready for
 * doSave. Booleans are stored as 1 or 0.
 */
package it.brinotor.map;

import android.util.Log;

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

public class SavedData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public int east;
	public int south;
	public int north;
	public int west;
	public int routeID;
	public int trackID;
	public boolean editing;
	public boolean distEnabled;
	public int safetyD;
	public int x1,x2,y1,y2;
	/**
	 * Set only after every field has been read, so false means the values are defaults.
	 */
	private boolean readed;
	private String appName;
	
	public SavedData (MapInfos extents, int routeID, int trackID, boolean editing, boolean distance, int x1, int y1, int x2, int y2, String appName) {
		this.appName=appName;
		readed=false;
		this.east = extents.east;
		this.south = extents.south;
		this.north = extents.north;
		this.west = extents.west;
		this.routeID = routeID;
		this.trackID = trackID;
		this.editing = editing;
		this.distEnabled = distance;
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
	}
	
	public SavedData(String appName) {
		this.appName=appName;
		readed=false;
		doLoad();
	}
	
	public boolean stateReaded() {
		return readed;
	}
	
	private void doLoad() {
		 try {
 		 	File file=new File(ApplicationCommonPaths.rootPath + "/"+appName+"/mapData.ser");
 		    FileInputStream fileIn = new FileInputStream(file);
	       	ObjectInputStream in = new ObjectInputStream(fileIn);
	        // The stored object must be a Hashtable keyed by the names doSave writes.
	        Hashtable<String, Object> h = (Hashtable<String, Object>)in.readObject();
	       	in.close();
	        fileIn.close();
	        this.east = ((Integer)h.get("east")).intValue();
	        this.west = ((Integer)h.get("west")).intValue();
	        this.north = ((Integer)h.get("north")).intValue();
	        this.south = ((Integer)h.get("south")).intValue();
	        this.routeID = ((Integer)h.get("route")).intValue();
	        this.trackID = ((Integer)h.get("track")).intValue();
	        this.editing = (((Integer)h.get("editing")).intValue()==1)?true:false;
	        this.distEnabled = (((Integer)h.get("distance")).intValue()==1)?true:false;
	        x1=((Integer)h.get("x1")).intValue();
	        y1=((Integer)h.get("y1")).intValue();
	        x2=((Integer)h.get("x2")).intValue();
	        y2=((Integer)h.get("y2")).intValue();
	    	readed=true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	public void doSave() {
		Hashtable<String, Object> h = new Hashtable<String, Object>();
        h.put("east", new Integer(east));
        h.put("west", new Integer(west));
        h.put("north", new Integer(north));
        h.put("south", new Integer(south));
        h.put("route", new Integer(routeID));
        h.put("track", new Integer(trackID));
        h.put("x1", new Integer(x1));
        h.put("y1", new Integer(y1));
        h.put("x2", new Integer(x2));
        h.put("y2", new Integer(y2));
        if(editing)
        	h.put("editing", new Integer(1));
        else
        	h.put("editing", new Integer(0));
        if(distEnabled)
        	h.put("distance", new Integer(1));
        else
        	h.put("distance", new Integer(0));
        
        try {
        	File file=new File(ApplicationCommonPaths.rootPath + "/"+appName+"/mapData.ser");
			// Any old file is deleted and a new one created, so each save replaces the last one in
			// full.
			if(file.exists()) {
				file.delete();
			}
			Log.e("SavedData", "Creating File/"+file.getPath());
			file.createNewFile();
			FileOutputStream fileOut = new FileOutputStream(file);
	       	ObjectOutputStream out;
	        out = new ObjectOutputStream(fileOut);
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
