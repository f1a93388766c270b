/*
 * Writes a route as a KMZ archive at a fixed path under `kmzPath` and returns that path. The
 * archive holds two icon images copied from `iconPath` and a `doc.kml` built as one string: a
 * screen overlay, two styles, one placemark per waypoint, and a final line through all the
 * waypoints. The KML text is first written to a `doc.kml` file on disk and then read back into the
 * archive. `infoRoute` is read in pairs, where entry 2k is the length and entry 2k+1 is the angle
 * of the segment from WP k+1 to WP k+2.
 */
package it.brinotor.common;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.NavManager;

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

public class RouteExport {

	private static final String MARKERICON = "kmz_wp_icon.png";
	private static final String NAVIONICSLOGO = "kmz_brinotor_logo.png";
	private static final String ROUTELINECOLOR = "CC14F000";
	
	/**
	 * `infoRoute` needs at least two entries for each segment. A single waypoint still reads
	 * entries 0 and 1. An empty waypoint vector gives only the styles and a route placemark with
	 * no coordinates.
	 */
	public static String routeExportKmz(Vector<WayPoint> wayPoints, Vector<String> infoRoute, String totalDistance) 
			throws IOException, NullPointerException, IllegalArgumentException, IndexOutOfBoundsException
	{
		String pathKmz = ApplicationCommonPaths.kmzPath+"/route.kmz";
		File file = new File(pathKmz);
		//cancello il file se esiste già
		if(file.exists())
			file.delete();
		// Any earlier export at the same path is deleted and replaced, so each call overwrites the
		// last archive.
		file.createNewFile();
		ZipOutputStream zipFile = null;
		zipFile = new ZipOutputStream(new FileOutputStream(file));
		// Closing this writer at the end also closes the zip stream under it, which finishes the
		// archive and the file.
		PrintWriter zipWriter = new PrintWriter(zipFile);
		
		ZipEntry navLogo = new ZipEntry(NAVIONICSLOGO);
		File navLogoF = new File(ApplicationCommonPaths.iconPath+"/"+NAVIONICSLOGO);
		File markerLogoF = new File(ApplicationCommonPaths.iconPath+"/"+MARKERICON);
		InputStream navLogoStream = new FileInputStream(navLogoF);
		// The buffer is sized by `available()` and filled by a single read call.
		int navLogoSize = navLogoStream.available();
		byte[] data = new byte[navLogoSize];
		navLogoStream.read(data, 0, navLogoSize);
		navLogoStream.close();
		zipFile.putNextEntry(navLogo);
		
		zipFile.write(data);
		InputStream markerLogoStream = new FileInputStream(markerLogoF);
		int markerLogoSize = markerLogoStream.available();
		data = new byte[markerLogoSize];
		markerLogoStream.read(data, 0, markerLogoSize);
		markerLogoStream.close();
		// Opening a new entry also closes the logo entry that is still open.
		zipFile.putNextEntry(new ZipEntry(MARKERICON));		
		zipFile.write(data);
		
		NavManager.getInstance(); 
		String path = ApplicationCommonPaths.kmzPath+"/doc.kml";
		// The overlay puts the image's top-left corner at the screen's top-left corner (both at
		// fraction 0,1), and a size of 0,0 keeps the image's own size.
		String begin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n\t<Document>" +
				"\n\t\t<open>0</open>\n\t\t<ScreenOverlay>\n\t\t\t<name>Navionics</name>\n\t\t\t<Icon>\n\t\t\t\t<href>"+NAVIONICSLOGO+"</href>\n\t\t\t</Icon>" +
				"\n\t\t\t<overlayXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />\n\t\t\t<screenXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />" +
				"\n\t\t\t<rotationXY yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />\n\t\t\t<size yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />" +
				"\n\t\t</ScreenOverlay>";
		String body = "";
		String end = "\n\t</Document>\n</kml>";
		
		//Stili
		String points = "";
		
		// The placemarks below refer to these styles by id as "#MarkerStyle" and "#RouteStyle".
		body += getStyle("MarkerStyle", MARKERICON);
		body += getStyleC("RouteStyle", ROUTELINECOLOR);
		String routePointsString = "\t\t\t\t";
		int count = 1;
		
		for (WayPoint wayPoint : wayPoints) {
			// Each position is converted to latitude and longitude and written longitude first
			// with altitude 0, as KML coordinates require.
			String latitudine = ""+NavManager.mMtoLatLong(wayPoint.getPoint()).getLatitude();
			String longitudine = ""+NavManager.mMtoLatLong(wayPoint.getPoint()).getLongitude();
			// `points` is always empty, so this is just this waypoint's coordinate line, used both
			// for its own placemark and for the route line.
			String tempPointStr = points + (longitudine + "," + latitudine + ", 0" + "\n");
			routePointsString += tempPointStr;
			
			String wpToWpString = "\n\t\t<table style=\"width: 200; margin: 8px 0\" border=\"0\">";
			String wpToWpNameString = "WP " + (count) + " to WP " + (count + 1);
			
			// With three waypoints and infoRoute [d1,a1,d2,a2], WP 1 reads 0,1 as "WP 1 to WP 2",
			// WP 2 reads 0,1 and then 2,3, and WP 3 reads 2,3 as "WP 2 to WP 3". With one waypoint
			// this first branch wins, so it is labelled "WP 1 to WP 2".
			if(count == 1)
			{
				String wpToWpDistance = infoRoute.elementAt(((count-1)*2));
				String wpToWpAngle = infoRoute.elementAt(((count-1)*2)+1);
	
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString,	wpToWpDistance, wpToWpAngle);
				wpToWpString += "\n\t\t</table>";
			}
			else if(count == wayPoints.size())
			{
				String wpToWpDistance = infoRoute.elementAt(((count-2)*2));
				String wpToWpAngle = infoRoute.elementAt(((count-2)*2)+1);
				wpToWpNameString = "WP " + (count - 1) + " to WP " + (count);
				
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString,	wpToWpDistance, wpToWpAngle);
				wpToWpString += "\n\t\t</table>";
			}
			else
			{
				// Intermediate points show both the incoming and the outgoing segment
				String wpToWpDistance = infoRoute.elementAt(((count-2)*2));
				String wpToWpAngle = infoRoute.elementAt(((count-2)*2)+1);
				wpToWpNameString = "WP " + (count - 1) + " to WP " + (count);
				
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString,	wpToWpDistance, wpToWpAngle);
				
				String wpToWpDistanceNext = infoRoute.elementAt(((count-1)*2));
				String wpToWpAngleNext = infoRoute.elementAt(((count-1)*2)+1);
				wpToWpNameString = "WP " + (count) + " to WP " + (count + 1);
				
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString,	wpToWpDistanceNext, wpToWpAngleNext);
				wpToWpString += "\n\t\t</table>";
			}
			
			body += getPlacemark("WP "+count, "MarkerStyle", wpToWpString, tempPointStr);
			count++;
		}
		
			// After the loop, one line placemark joins every waypoint in order and shows the total
			// distance.
			body += getTrackPlacemarkBegin("Route", "RouteStyle", getRouteDescription(totalDistance));
			
			body += routePointsString;
			
			body += getTrackPlacemarkEnd();
		
		String kmlRoute = begin + body + end;
		
		File oldKml= new File(path);
		if(oldKml.exists())
			oldKml.delete();

		// The finished KML goes to disk first, and the same file is then read back with an
		// `available()`-sized buffer into the archive's `doc.kml` entry.
		FileWriter outFile = new FileWriter(path);
		PrintWriter out = new PrintWriter(outFile);
		out.println(kmlRoute);
		out.close();
		zipFile.putNextEntry(new ZipEntry("doc.kml"));
		File kmlF = new File(path);
		InputStream kmlStream = new FileInputStream(kmlF);
		int kmlSize = kmlStream.available();
		byte[] buf = new byte[kmlSize];
		kmlStream.read(buf, 0, kmlSize);
		kmlStream.close();
		zipFile.write(buf);
		// The last entry is closed before the writer closes the stream, so the archive ends with
		// its directory written.
		zipFile.closeEntry();
		zipWriter.close();
		return pathKmz;
	
	}
			
	/**
	 * Builds an icon style whose hotspot is the image centre, so each marker is centred on its
	 * coordinate.
	 */
	private static String getStyle(String styleID, String iconFileName){
		return "\n\t\t<Style id=\""+styleID+"\">\n\t\t\t<IconStyle>\n\t\t\t\t<Icon>\n\t\t\t\t\t<href>"+iconFileName+"</href>\n\t\t\t\t</Icon>" +
		"\n\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>" +
		"\n\t\t\t</IconStyle>\n\t\t</Style>";
	}
	
	/**
	 * Builds a line style 6 units wide in the given KML colour string.
	 */
	private static String getStyleC(String styleID, String lineColor){
		return "\n\t\t<Style id=\""+styleID+"\">\n\t\t\t<LineStyle>\n\t\t\t\t<width>6.0</width>"+"\n\t\t\t\t<color>"+lineColor+"</color>\n\t\t\t</LineStyle>" +
		"\n\t\t</Style>";
	}
	
	/**
	 * The description sits inside CDATA, so its HTML table markup is shown as text content and not
	 * parsed as KML elements.
	 */
	private static String getPlacemark(String name, String styleURL, String description, String pointCoord){
			return "\n\t\t<Placemark>" +
					"\n\t\t\t<styleUrl>#"+styleURL+"</styleUrl>" +
					"\n\t\t\t<name>"+name+"</name>" +
					"\n\t\t\t<description>" +
					"\n\t\t\t\t<![CDATA[" +
					"\n\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>" +
							"\n\t\t\t\t"+description+	"</div>]]>" +
					"\n\t\t\t</description>" +
					"\n\t\t\t<Point>\n\t\t\t\t<coordinates>"+pointCoord+"</coordinates>" +
					"\n\t\t\t</Point>" +
				"\n\t\t</Placemark>";
	}
	
	/**
	 * Returns table rows without the enclosing table tags: a rule, a bold centred title, another
	 * rule, then Length and Angle rows. The values are inserted as given, so the caller supplies
	 * any units.
	 */
	private static String getRouteWPtoWPDecription(String wpToWpNameString, String wpToWpDistance, String wpToWpAngle){
		return "\n\t\t<tr>\n\t\t\t<td COLSPAN=\"2\"><hr></td>\n\t\t</tr>" +
			"\n\t\t<tr>\n\t\t\t<td style=\"font-weight: bold;\" COLSPAN=\"2\" ALIGN=center>"+wpToWpNameString+"</td>\n\t\t</tr>" +
			"\n\t\t<tr>\n\t\t\t<td COLSPAN=\"2\"><hr></td>\n\t\t</tr>" +

			"\n\t\t<tr>\n\t\t\t<td style=\"font-weight: bold; width: 130px;\">Length:</td>" +
			"\n\t\t\t<td ALIGN=right>"+ wpToWpDistance +"</td>\n\t\t</tr>" +

			"\n\t\t<tr>\n\t\t\t<td style=\"font-weight: bold; width: 130px;\">Angle:</td>" +
			"\n\t\t\t<td ALIGN=right>"+ wpToWpAngle +"</td>\n\t\t</tr>";
	}
	
	/**
	 * Leaves the coordinates element open, so the caller must append coordinate lines and then
	 * `getTrackPlacemarkEnd`. Tessellate and clampToGround make the line follow the ground
	 * surface.
	 */
	private static String getTrackPlacemarkBegin(String name, String styleURL, String description){
	return "\n\t\t<Placemark>" +
								"\n\t\t\t<styleUrl>#"+styleURL+"</styleUrl>" +
								"\n\t\t\t<name>"+name+"</name>" +
								"\n\t\t\t<Snippet>View Info</Snippet>" +
								"\n\t\t\t<description>\n\t\t\t\t<![CDATA[" +
									"\n\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" style=\"font-size: 11px; min-height: 10px; min-width: 10px\" ALIGN=center>" +
									"\n\t\t\t\t"+description+"</div>]]>" +
							"\n\t\t\t</description>" +
									"\n\t\t\t<LineString>" +
									"\n\t\t\t\t<tessellate>1</tessellate>" +
									"\n\t\t\t\t<altitudeMode>clampToGround</altitudeMode>" +
									"\n\t\t\t\t<coordinates>";
	}
	
	/**
	 * Builds a small table with the total length value inserted as given.
	 */
	private static String getRouteDescription(String totLength){
		return
				"\n<table style=\"width: 200; margin: 8px 0\" border=\"0\">" +
				"\n\t\t<tr>\n\t\t\t<td style=\"font-weight: bold; width: 130px;\">Total Lenght:</td>" +
				"\n\t\t\t<td ALIGN=right>"+totLength+"</td>\n\t\t</tr>" +
								"\n\t\t<tr>" +
							"\n\t</table>";
	}
	/**
	 * Closes exactly the coordinates, LineString and Placemark elements left open by
	 * `getTrackPlacemarkBegin`.
	 */
	private static String getTrackPlacemarkEnd(){
		return
							"\n\t\t\t\t</coordinates>" +
							"\n\t\t\t</LineString>" +
						"\n\t\t</Placemark>";
	}
		
}
