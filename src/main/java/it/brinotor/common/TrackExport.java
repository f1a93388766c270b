/*
 * Builds a KMZ archive of a recorded track and returns its path. The archive holds icons, one
 * thumbnail per geo photo and a generated doc.kml. Binary entries are zipped first, while the KML
 * text grows in one string: head, then styles and placemarks in `positions`, then tail. That text
 * is written to a standalone doc.kml in the same folder, read back, and stored as the last archive
 * entry. Closing `pw` at the end closes the zip and file streams under it, which completes the
 * archive.
 */
package it.brinotor.common;

import android.text.TextUtils;
import android.graphics.Point;
import android.location.Location;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.TrackPoint;
import it.brinotor.track.TrackSegment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TrackExport {
	
	/**
	 * Each of these names serves both as an archive entry name and as the href the KML uses to
	 * reach that entry. They are also looked up as files in the icon folder.
	 */
	private static String TRACKLINECOLOR= "CC1400FF";
	private static String PHOTOMARKERICON = "kmz_photowp_icon.png";
	private static String STARTICON = "kmz_start_icon.png";
	private static String ENDICON = "kmz_end_icon.png";
	private static String NAVIONICSLOGO = "kmz_brinotor_logo.png";
	private static String PAUSEDTRACKLINECOLOR = "CC14F0FF";
	private static String PAUSEDTRACKLINEWIDTH = "3.0";

	/**
	 * The caller passes in every displayed value as a preformatted string, and this method inserts
	 * each one verbatim. `firstPoint`, `lastPoint` and `trackSegments` must be non-null.
	 * `geoPhotos` may be null, in which case no marker style, icon or photo placemarks are
	 * written.
	 */
	public static String trackExport(TrackPoint firstPoint,TrackPoint lastPoint,TrackSegment[] trackSegments,String trackStartDate,String trackDetailsTitle,String trackEndDate,Vector<GeoPhoto> geoPhotos,String distanceTot,String avgSpeed,String maxSpeed,String totaltime, String applicationName) throws IOException, NullPointerException, IllegalArgumentException, IndexOutOfBoundsException {
		
     	NavManager.getInstance();
		// Any track.kmz left from an earlier export is deleted and recreated, so each call
		// overwrites the previous archive.
		String kmzPathName = ApplicationCommonPaths.kmzPath + "/" + "track.kmz";
		File kmzFile = new File(kmzPathName);
		if (kmzFile.exists())
			kmzFile.delete();
		
		kmzFile.createNewFile();
				
		FileOutputStream kmzStream = new FileOutputStream(kmzFile);
		
		ZipOutputStream zipOut = new ZipOutputStream(kmzStream);
		        
		// Nothing is written through this writer. It exists so that one `close()` at the end shuts
		// the zip stream and the file stream beneath it.
		PrintWriter pw = new PrintWriter(zipOut);
		
		ZipEntry logoEntry = new ZipEntry(NAVIONICSLOGO);
		
		File navLogo = new File(ApplicationCommonPaths.iconPath + "/" + NAVIONICSLOGO);
		File startIcon = new File(ApplicationCommonPaths.iconPath + "/" + STARTICON);
		File endIcon = new File(ApplicationCommonPaths.iconPath + "/" + ENDICON);

		InputStream inNav = new FileInputStream(navLogo);
		            
		// Each icon is read whole into a byte array sized by `available()` and stored as its own
		// entry. Each `putNextEntry` closes the entry before it.
		int inputSize = inNav.available();
		byte[] navfileAsBytes = new byte[inputSize];
		inNav.read(navfileAsBytes, 0, inputSize);
		inNav.close();
		            
		zipOut.putNextEntry(logoEntry);
		zipOut.write(navfileAsBytes);
		
		InputStream inStart = new FileInputStream(startIcon);
		
		inputSize = inStart.available();
		byte[] fileAsBytes = new byte[inputSize];
		inStart.read(fileAsBytes, 0, inputSize);
		inStart.close();
		
		ZipEntry start = new ZipEntry(STARTICON);
		zipOut.putNextEntry(start);
		zipOut.write(fileAsBytes);
		
		InputStream inEnd = new FileInputStream(endIcon);
		
		inputSize = inEnd.available();
		byte[] fileEndAsBytes = new byte[inputSize];
		inEnd.read(fileEndAsBytes, 0, inputSize);
		inEnd.close();
		
		ZipEntry end = new ZipEntry(ENDICON);
		zipOut.putNextEntry(end);
		zipOut.write(fileEndAsBytes);
		
		Location toLatLon;
		
		NavManager.getInstance();
		
		String fileName = ApplicationCommonPaths.kmzPath + "/" + "doc.kml";
		
		// The ScreenOverlay pins the logo to the top-left corner, because both `overlayXY` and
		// `screenXY` are at fraction (0,1). A size of 0,0 keeps the image at its native
		// dimensions.
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +  "\n"
		+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\">" +  "\n"
		+ "	<Document>" +  "\n"
		+ "		<open>0</open>" +  "\n"
		+ "		<ScreenOverlay>" +  "\n"
		+ "			<name>Navionics"
		+ "</name>" +  "\n"
		+ "			<Icon>" +  "\n"
		+ "				<href>"+NAVIONICSLOGO+"</href>" +  "\n"
		+ "			</Icon>" +  "\n"
		+ "			<overlayXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />" +  "\n"
		+ "			<screenXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />" +  "\n"
		+ "			<rotationXY yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />" +  "\n"
		+ "			<size yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />" +  "\n"
		+ "		</ScreenOverlay>";
		
		// Style definitions are added first and placemarks after them. Every `styleUrl` such as
		// `#StartStyle` must match an id defined here.
		String positions = "";
		
		String tail = "\n"	+ "	</Document>" +  "\n"
		+ "</kml>";
		
		//Start point
		Point p = new Point();
    	// Track points hold x/y values that `NavManager.mMtoLatLong` converts into a Location with
    	// latitude and longitude.
    	p.x = firstPoint.getX();
    	p.y = firstPoint.getY();
    	
    	toLatLon = NavManager.mMtoLatLong(p);
    
    	// KML expects coordinates in the order longitude, latitude, altitude. Altitude is always
    	// written as 0.
    	String firstPointCoord = toLatLon.getLongitude() + "," + toLatLon.getLatitude() + "," + 0;
    	
    	//End point
    	p = new Point();
    	p.x = lastPoint.getX();
    	p.y = lastPoint.getY();
    	
    	toLatLon = NavManager.mMtoLatLong(p);
    	
    	String lastLat = toLatLon.getLatitude() + "";
    	String lastLon = toLatLon.getLongitude() + "";
    	String altitudine = "0";
    	
    	String lastPointCoord = lastLon + "," + lastLat + "," + altitudine;
    	
    	String trackStyle = "\n" + "		<Style id=\""+"TrackStyle"+"\">" +  "\n"
										+ "			<LineStyle>" +  "\n"
										+ "				<width>6.0</width>" +  "\n"
										+ "				<color>" + TRACKLINECOLOR + "</color>" +  "\n"
										+ "			</LineStyle>" +  "\n"
								+ "		</Style>";
	    String startIconStyle = "\n" + "		<Style id=\""+"StartStyle"+"\">" +  "\n"
	    +"			<IconStyle>" +  "\n"
	    +"				<Icon>" +  "\n"
	    +"					<href>"+STARTICON+"</href>" +  "\n"
	    +"				</Icon>" +  "\n"
	    +"				<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>" +  "\n"
	    +"			</IconStyle>" +  "\n"
	    +"		</Style>";
        	
	    String endIconStyle = "\n" + "		<Style id=\""+"EndStyle"+"\">" +  "\n"
	    +"			<IconStyle>" +  "\n"
	    +"				<Icon>" +  "\n"
	    +"					<href>"+ENDICON+"</href>" +  "\n"
	    +"				</Icon>" +  "\n"
	    +"				<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>" +  "\n"
	    +"			</IconStyle>" +  "\n"
	    +"		</Style>";
	    
	    positions += trackStyle;
        positions += startIconStyle;
        positions += endIconStyle;
        String iconPhoto = PHOTOMARKERICON;
		
		// The marker style and its icon entry are added only when at least one photo exists, and
		// only photo placemarks use `#MarkerStyle`.
		if(geoPhotos != null)
		{
			if(geoPhotos.size() > 0){
				
				String photoIconStyle = "\n" + "		<Style id=\""+"MarkerStyle"+"\">" +  "\n"
										+"			<IconStyle>" +  "\n"
										+"				<Icon>" +  "\n"
										+"					<href>"+iconPhoto+"</href>" +  "\n"
										+"				</Icon>" +  "\n"
										+"				<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>" +  "\n"
										+"			</IconStyle>" +  "\n"
										+"		</Style>";
                
                positions += photoIconStyle;
                
        		File iconPh = new File(ApplicationCommonPaths.iconPath + "/" + iconPhoto);

        		InputStream inmph = new FileInputStream(iconPh);
        		
        		inputSize = inmph.available();
        		byte[] fileMphAsBytes = new byte[inputSize];
        		inmph.read(fileMphAsBytes, 0, inputSize);
        		inmph.close();
        		
        		ZipEntry photoic = new ZipEntry(iconPhoto);
        		zipOut.putNextEntry(photoic);
        		zipOut.write(fileMphAsBytes);
        		
			}
			
		}
		
		String pTrackStyle = " \n" + "\t\t<Style id=\"PauseTrackStyle\">" +  "\n"
		+ "			<LineStyle>" +  "\n"
		+ "				<width>" + PAUSEDTRACKLINEWIDTH + "</width>" +  "\n"
		+ "				<color>" + PAUSEDTRACKLINECOLOR + "</color>" +  "\n"
		+ "			</LineStyle>" +  "\n"
		+ "		</Style>";
		
		// The pause style is appended only when the track has two or more segments.
		if(trackSegments.length > 1)
		{
			positions += pTrackStyle;
			
		}
		
		// The HTML inside CDATA is not parsed as XML, so `trackStartDate` is inserted without
		// escaping.
		String startMark = "\n" + "		<Placemark>" +  "\n"
		+ "			<styleUrl>"+"#StartStyle"+"</styleUrl>" +  "\n"
		+ "			<name>Start</name>" +  "\n"
		+ "			<description>" +  "\n"
		+ "				<![CDATA[" +  "\n"
		+ "				<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>" +  "\n"
		+ "				Start Time :" + trackStartDate + "</div>]]>" +  "\n"
		+ "			</description>" +  "\n"
		+ "			<Point>" +  "\n"
		+ "				<coordinates>" + firstPointCoord + "</coordinates>" +  "\n"
		+ "			</Point>" +  "\n"
		+ "		</Placemark>";
		
		positions += startMark;
		
		String endMark = "\n" + "		<Placemark>" +  "\n"
								+ "			<styleUrl>"+"#EndStyle"+"</styleUrl>" +  "\n"
								+ "			<name>End</name>" +  "\n"
								+ "			<description>" +  "\n"
								+ "				<![CDATA[" +  "\n"
								+ "				<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>" +  "\n"
								+ "				End Time :" + trackEndDate + "</div>]]>" +  "\n"
								+ "			</description>" +  "\n"
								+ "			<Point>" +  "\n"
								+ "				<coordinates>" + lastPointCoord + "</coordinates>" +  "\n"
								+ "			</Point>" +  "\n"
								+ "		</Placemark>";
		
		positions += endMark;
		
		// A photo whose name is exactly "nophoto" gets a description with only its date and no
		// image. Its thumbnail is still read and zipped at the top of the loop.
		String myPhoto = "nophoto";
		
		String phLines="";
		
		if(geoPhotos != null)
		{
			for (GeoPhoto photo: geoPhotos)
			{
				// The thumbnail file is expected next to the photo path with the suffix
				// "_small.jpg". The archive entry name replaces spaces with underscores. The img
				// src further down applies the same change, so the two stay in step. Two photos
				// whose names differ only by space versus underscore produce the same entry name,
				// and ZipOutputStream then throws a ZipException for the duplicate entry.
				File fileP = new File(photo.getPhotoPath() + "_small.jpg");
				InputStream inPh = new FileInputStream(fileP);
				
				inputSize = inPh.available();
				byte[] fileParAsBytes = new byte[inputSize];
				inPh.read(fileParAsBytes, 0, inputSize);
				inPh.close();
				
				ZipEntry photoEntry = new ZipEntry(photo.getName().replace(' ', '_') + "_small.jpg");
				zipOut.putNextEntry(photoEntry);
				zipOut.write(fileParAsBytes);
		
				String latitudine = "" + NavManager.mMtoLatLong(photo.getPoint()).getLatitude();
				String longitudine = "" + NavManager.mMtoLatLong(photo.getPoint()).getLongitude();
				// Unlike the start and end coordinates, this string ends with ", 0" and a newline,
				// and it sits inside the coordinates element.
				String photoCoords = longitudine + "," + latitudine + ", 0\n";
				String photoName = photo.getName();
				String stringCDATA = "\n" + "\t\t\t\t\t";
				
				if (photoName.equals(myPhoto))
				{
					stringCDATA += "<b>Date </b>" + photo.getDate();
				}
				else{
					stringCDATA += "<table style=\"width: 200px; margin: 8px 0\" border=\"0\">" +  "\n"
								+ "\t\t\t\t\t\t<tr>" +  "\n"
								+ "\t\t\t\t\t\t\t<td><img src=\"" + photo.getName().replace(' ', '_') + "_small.jpg\" style=\"width: 200px\" /></td>" +  "\n"
								+ "\t\t\t\t\t\t</tr>" +  "\n"
								+ "\t\t\t\t\t\t<tr>" +  "\n"
								+ "\t\t\t\t\t\t\t<td ALIGN=center><b>Date </b> " + photo.getDate() + "</td>" +  "\n"
								+ "\t\t\t\t\t\t</tr>" +  "\n"
								+ "\t\t\t\t\t</table>\n"
								+ "\t\t\t\t\t\t";
				
				}
				
				String placemark = "\n"	+ "\t\t<Placemark>" +  "\n"
				+ "\t\t\t<styleUrl>"+"#MarkerStyle"+"</styleUrl>" +  "\n"
				+ "\t\t\t<name>" + TextUtils.htmlEncode(photo.getName()) + "</name>" +  "\n"
				+ "\t\t\t<description>" +  "\n"
				+ "\t\t\t\t<![CDATA[" +  "\n"
				+ "\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>" +  "\n"
				+ "\t\t\t\t "
				+ stringCDATA 
				+ "</div>]]>" +  "\n"
				+ "\t\t\t</description>" +  "\n"
				+ "\t\t\t<Point>" +  "\n"
				+ "\t\t\t\t<coordinates>" + photoCoords + "</coordinates>" +  "\n"
				+ "\t\t\t</Point>" +  "\n"
				+ "\t\t</Placemark>";
				
				phLines += placemark;	
				
			}
			
		}
				
		positions += phLines;	
		
		//Preferenze
		new SettingsData(applicationName);
		
		String line = "";
		
		
		// When there are no segments, `line` stays empty and no track placemark is written. The
		// start and end placemarks are still built from `firstPoint` and `lastPoint`.
		if(trackSegments.length > 0){
		
			String description = "<table style=\"width: 200; margin: 8px 0\" border=\"0\">"
				+ "	<tr>" 
				+ "		<td style=\"font-weight: bold; width: 100px;\">Start Time:</td>"
				+ "		<td ALIGN=right>" + trackStartDate + "</td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td style=\"font-weight: bold; width: 100px;\">End Time:</td>"
				+ "		<td ALIGN=right>" + trackEndDate +"</td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td COLSPAN=\"2\"><hr></td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td COLSPAN=\"2\" ALIGN=center>Active track info</td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td COLSPAN=\"2\"><hr></td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td style=\"font-weight: bold; width: 100px;\">Distance:</td>"
				+ "		<td ALIGN=right>" + distanceTot +"</td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td style=\"font-weight: bold; width: 100px;\">Total Time:</td>"
				+ "		<td ALIGN=right>"+totaltime+"</td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td style=\"font-weight: bold; width: 100px;\">Average Speed:</td>"
				+ "		<td ALIGN=right>" + avgSpeed + "</td>"
				+ "	</tr>"
				+ "	<tr>"
				+ "		<td style=\"font-weight: bold; width: 100px;\">Max Speed:</td>"
				+ "		<td ALIGN=right>" + maxSpeed + "</td>"
				+ "	</tr>"
				+ "</table>";
		
			
			// All points of all segments are joined into one LineString coordinate list. As a
			// result, the last point of one segment connects straight to the first point of the
			// next.
			line = "<Placemark>"
				+ "	<styleUrl>#TrackStyle</styleUrl>"
				+ "	<name>"+TextUtils.htmlEncode(trackDetailsTitle)+"</name>"
				+ "	<Snippet>View Info</Snippet>"
				+ "	<description>"
				+ "		<![CDATA["
				+ "			<div xmlns=\"http://www.opengis.net/kml/2.2\" style=\"font-size: 11px; min-height: 10px; min-width: 10px\" ALIGN=center>"
				+ "				"
				+ 			description
				+ "			</div>"
				+ "		]]>"
				+ "	</description>"
				+ "	<LineString>"
				+ "		<tessellate>1</tessellate>"
				+ "		<altitudeMode>clampToGround</altitudeMode>"
				+ "		<coordinates>" +  "\n"
				+"				";
				
			
			for(int i = 0; i< trackSegments.length; i++)
			{
				TrackSegment ts = trackSegments[i];
				TrackPoint[] pts = ts.getPointsInsideSegment();
				
				for(int j = 0; j< pts.length; j++)
				{
					
					Point point = new Point();
					
					TrackPoint tp = pts[j];
					
					point.x = tp.getX();
					point.y = tp.getY();
					
					Location location = NavManager.mMtoLatLong(point);
					
					// Each point goes on its own line in longitude,latitude,0 order.
					line+= location.getLongitude() + "," + location.getLatitude() + "," +0 + "\n"+"				";
				} 
				
			}
			
			line += "		</coordinates>"
				+ "	</LineString>"
				+ "</Placemark>";
			
			
		}
		
		positions += line;		
		
		String fileKml = head+positions + tail;
				
		// The KML is written to disk as a separate doc.kml before being zipped. `println` adds a
		// trailing line separator.
		File f = new File(fileName);
		
		if(f.exists())
			f.delete();
		
		FileWriter theFileKml = new FileWriter(fileName);
		        
		PrintWriter outFile = new PrintWriter(theFileKml);
		        
		outFile.println(fileKml);
		outFile.close();
		
		// The file is read back whole and stored under the fixed entry name "doc.kml". The catch
		// rethrows the same IOException unchanged.
		try{
		
			ZipEntry docEntry = new ZipEntry("doc.kml");
			
			zipOut.putNextEntry(docEntry);
			
			File fileDoc = new File(fileName);
			InputStream in = new FileInputStream(fileDoc);
	            
			int size = in.available();
	        byte[] bufferArray = new byte[size];
	        in.read(bufferArray, 0, size);
	        in.close();
	            
			zipOut.write(bufferArray);
			zipOut.closeEntry();
			pw.close();
			
		}catch (IOException e) {
			throw e;
	    }
		
		// The returned path is the same fixed track.kmz location on every call.
		return kmzPathName;
		
	}
	

}
