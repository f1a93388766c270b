/*
 * Packs one GeoIcon into a KMZ archive at kmzPath/marker.kmz and returns that path. The zip
 * receives a logo image, a marker icon (plain or photo variant) and, for photo markers, a small
 * JPEG. Last comes doc.kml, whose text is built from the begin, style, placemark and end helpers.
 * The KML is first written to kmzPath/doc.kml on disk and then read back into the zip entry. Each
 * image is read whole into memory using available() as its size.
 */
package it.brinotor.common;

import android.text.TextUtils;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.NavManager;
import it.brinotor.photoManagement.GeoPhoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MarkerExport {

	private static final String MARKERICON = "kmz_wp_icon.png";
	private static String PHOTOMARKERICON= "kmz_photowp_icon.png";
	private static final String NAVIONICSLOGO = "kmz_brinotor_logo.png";
	private static NavManager manager;




	public static String markerExportKmz(GeoIcon g, String pathPhoto, String comment)
			throws IOException, NullPointerException,
			IllegalArgumentException, IndexOutOfBoundsException {

		String pathKmz = ApplicationCommonPaths.kmzPath + "/marker.kmz";
		File file = new File(pathKmz);
		// The old archive is deleted first, so each export overwrites the previous marker.kmz.
		if (file.exists())
			file.delete();
		file.createNewFile();
		ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(file));
		PrintWriter zipWriter = new PrintWriter(zipFile);
		//Logo
		ZipEntry navLogo = new ZipEntry(NAVIONICSLOGO);
		File navLogoF = new File(ApplicationCommonPaths.iconPath + "/" + NAVIONICSLOGO);
		InputStream is = new FileInputStream(navLogoF);
		int size = is.available(); 
		byte[] data = new byte[size];
		is.read(data, 0, size);
		is.close();	

		zipFile.putNextEntry(navLogo);
		zipFile.write(data);	

		String path = ApplicationCommonPaths.kmzPath + "/doc.kml";


		manager = NavManager.getInstance();
		
		if(g == null)
			Log.e("CHE CAZZO FAI?","SONO NULL - GeoIcon");
		// The map point is converted to latitude and longitude. KML coordinates run
		// longitude,latitude,altitude, with altitude fixed at 0.
		String latitudine = ""+NavManager.mMtoLatLong(g.getPoint()).getLatitude();
		String longitudine = ""+NavManager.mMtoLatLong(g.getPoint()).getLongitude();
		String tempPointStr = longitudine + "," + latitudine + ", 0\n"; //fake altitude
		//kmlFile		
		String begin = getKmlFileBegin();
		String body = "";
		String end = getKmlFileEnd();

		String myPhoto="nophoto";
		String myPhotoComment="";
		// A non-null photo path selects the photo branch, and the cast then requires g to be a
		// GeoPhoto.
		if (pathPhoto != null){			
			
			myPhotoComment=((GeoPhoto) g).getDescr()+"<br>";
			// Keeps the last '/' segment of the path. For example, "/sd/pics/my boat" gives "my
			// boat", and the entry becomes "my_boat_small.jpg".
			StringTokenizer st = new StringTokenizer(pathPhoto,"/");
			String lastSegment=null;
			while(st.hasMoreElements()){
				lastSegment=st.nextToken();
			}
			myPhoto=lastSegment.replace(' ', '_')+"_small" + ".jpg";
			body += getStyle("MarkerStyle", PHOTOMARKERICON);

			//Marker Logo
			File markerLogoF = new File(ApplicationCommonPaths.iconPath + "/" + PHOTOMARKERICON);
			InputStream iconStream = new FileInputStream(markerLogoF);
			int iconSize = iconStream.available(); 
			byte[] iconData = new byte[iconSize];
			iconStream.read(iconData, 0, iconSize);
			iconStream.close();	
			ZipEntry markerLogo = new ZipEntry(PHOTOMARKERICON);
			zipFile.putNextEntry(markerLogo);
			zipFile.write(iconData);
			//Marker Image
			File photoFile = new File(pathPhoto + "_small" + ".jpg");
			InputStream photoStream = new FileInputStream(photoFile);
			int photoSize = photoStream.available(); 
			byte[] photoData = new byte[photoSize];
			photoStream.read(photoData, 0, photoSize);
			ZipEntry photoEntry = new ZipEntry(myPhoto);
			zipFile.putNextEntry(photoEntry);
			zipFile.write(photoData);


		}
		else{
			body += getStyle("MarkerStyle", MARKERICON);

			//Marker Logo
			File markerLogoF = new File(ApplicationCommonPaths.iconPath + "/" + MARKERICON);
			InputStream iconStream = new FileInputStream(markerLogoF);
			int iconSize = iconStream.available(); 
			byte[] iconData = new byte[iconSize];
			iconStream.read(iconData, 0, iconSize);
			iconStream.close();	
			ZipEntry markerLogo = new ZipEntry(MARKERICON);
			zipFile.putNextEntry(markerLogo);
			zipFile.write(iconData);

		}
		

		String date = g.getDate();
		// The placemark description joins the photo description, a "Date : " label, the date and
		// any extra comment.
		body+=getPlacemark(g.getName(),"MarkerStyle",getPlacemarkImageDescription(myPhoto,myPhotoComment+"Date : ",date,comment),tempPointStr);

		String all = begin+body+end;

		// Any stale doc.kml is removed, and the fresh text is written before being copied into the
		// archive.
		File oldKml = new File(path);
		if (oldKml.exists())oldKml.delete();
		FileWriter outFile = new FileWriter(path);
		PrintWriter out = new PrintWriter(outFile);
		out.println(all);
		out.close();

		ZipEntry docNewKml = new ZipEntry("doc.kml");
		zipFile.putNextEntry(docNewKml);
		File kmlF = new File(path);
		InputStream kmlStream = new FileInputStream(kmlF);
		int total = kmlStream.available(); 
		byte[] buf = new byte[total];
		kmlStream.read(buf, 0, total);
		kmlStream.close();
		zipFile.write(buf);			
		zipFile.closeEntry();
		// Closing the PrintWriter closes the wrapped ZipOutputStream, which completes the archive.
		zipWriter.close();
		return pathKmz;
	}

	private static String getKmlFileEnd(){
		return "\n\t</Document>\n" +
				"</kml>";
	}

	/**
	 * The header pins the logo as a screen overlay at the top-left corner, with both anchors at
	 * fraction 0,1.
	 */
	private static String getKmlFileBegin(){
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
				"\t<Document>\n" +
				"\t\t<open>0</open>\n" +
				"\t\t<ScreenOverlay>\n" +
				"\t\t\t<name>Navionics</name>\n" +
				"\t\t\t<Icon>\n" +
				"\t\t\t\t<href>"+ NAVIONICSLOGO + "</href>\n" +
				"\t\t\t</Icon>\n" +
				"\t\t\t<overlayXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />\n" +
				"\t\t\t<screenXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />\n" +
				"\t\t\t<rotationXY yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />\n" +
				"\t\t\t<size yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />\n" +
				"\t\t</ScreenOverlay>";
	}

	/**
	 * The placemark refers to this style as "#MarkerStyle". hotSpot 0.5,0.5 centres the icon on
	 * the point.
	 */
	private static String getStyle(String styleID, String iconFileName){
		return "" +
				"\n\t\t<Style id=\""+styleID+"\">\n" +
				"\t\t\t<IconStyle>\n" +
				"\t\t\t\t<Icon>\n" +
				"\t\t\t\t\t<href>" + iconFileName + "</href>\n" +
				"\t\t\t\t</Icon>\n" +
				"\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n" +
				"\t\t\t</IconStyle>\n" +
				"\t\t</Style>";
	}

	/**
	 * The name goes into plain XML text, escaped, while the description sits inside CDATA, so only
	 * the description may carry HTML.
	 */
	private static String getPlacemark(String name ,String styleURL, String description, String pointCoord){
		return "" +
				"\n\t\t<Placemark>\n" +
				"\t\t\t<styleUrl>#"	+styleURL+"</styleUrl>\n" +
				"\t\t\t<name>"+TextUtils.htmlEncode(name)+"</name>\n" +
				"\t\t\t<description>\n" +
				"\t\t\t\t<![CDATA[\n" +
				"\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>\n" +
				"\t\t\t\t"+description+"" +
				"</div>]]>\n" +
				"\t\t\t</description>\n" +
				"\t\t\t<Point>\n" +
				"\t\t\t\t<coordinates>"+ pointCoord + "</coordinates>\n" +
				"\t\t\t</Point>\n" +
				"\t\t</Placemark>";
	}



	/**
	 * The "nophoto" sentinel gives a bold label followed by the date. Otherwise the result is a
	 * 200px-wide table with the image, the label and date, and then the comment appended as is
	 * (null becomes empty).
	 */
	private static String getPlacemarkImageDescription(String photoName, String placemarkDescription, String placemarkDate, String comment){
		String myPlacemarkImageDescription = "" +
				"\n\t\t\t\t\t";
		if(photoName=="nophoto")myPlacemarkImageDescription +="<b>" + placemarkDescription + "</b>"
				+ placemarkDate;
		else {
			String s = (comment == null) ? "" : comment;
			myPlacemarkImageDescription ="<table style=\"width: 200px; margin: 8px 0\" border=\"0\">" +
					"<tr><td><img src=\"" + photoName.replace(' ', '_') + "\" style=\"width: 200px\" /></td></tr>" +
					"<tr><td ALIGN=center><b>" + placemarkDescription + "</b> "
					+ placemarkDate+ "</td></tr>"+s+"</table>";
		}		    
		return myPlacemarkImageDescription;
	}
}
