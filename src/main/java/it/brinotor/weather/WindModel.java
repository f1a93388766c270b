/*
 * Downloads gridded forecast files for a square around a map point and reads them back as
 * GribData. The constructor starts a Downloader thread that fetches hour 0, then fetches hours 3
 * to 72 in parallel into newgribNN.grb files. Only when all of them succeed does it rename them to
 * gribNN.grb and record the base time in gribdate.dat. Results reach the optional listener through
 * a Handler, and on failure a previously recorded base time is reused if one exists.
 */
package it.brinotor.weather;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.NavManager;
import it.brinotor.ServerSetting;
import it.brinotor.map.MapInfos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Vector;

public class WindModel
{
	public static enum GribHour
	{
		SIX_AM(6),
		TWELVE_AM(12),
		SIX_PM(18),
		TWELVE_PM(0);
		
		private final int value;
		
		GribHour(int value) { this.value = value; }
		/**
		 * Formats the value as two digits, e.g. SIX_AM gives "06" and TWELVE_PM gives "00"; the
		 * result is used both in the requested file name and in the run directory.
		 */
		@Override public String toString() { return String.format("%02d", value); }
	}

	public interface ModelEventListener
	{
		void onDataLoaded(WindModel model);
		void onDataError(WindModel model);
		void onOldDataLoaded(WindModel model);
	}
	
	private Calendar base;
	/**
	 * Static, so every instance reads and writes the same set of grib files.
	 */
	private static String tmpFolderPath = ApplicationCommonPaths.rootPath+"/Lakes_US_S";

	private int x, y;
	/**
	 * Full edge of the square requested around (x, y), in the same map coordinates that NavManager
	 * converts; half of it, 1000000, is added to or subtracted from the centre for each border.
	 */
	private static final int side = 2000000;
	private Thread downloader;
	/**
	 * Number of forecast files: one every 3 hours, from hour 0 up to hour 72.
	 */
	private static final int files = 25; 
	private ModelEventListener listener;
		
	GribHour gribhour;
	
	private Handler mHandler;
	private boolean error, olddata;
	private WindModel thismodel = this;
	
	public WindModel(int x, int y, Calendar base, GribHour gribhour, ModelEventListener listener)
	{
		this.x = x;
		this.y = y;
		// Copied because the Downloader moves base back a day or resets it from gribdate.dat, and
		// getBaseTime hands out clones for the same reason.
		this.base = (Calendar)base.clone();
		this.gribhour = gribhour;
		downloader = null;
		error = false;
		olddata = false;
		// Created on the constructing thread, so listener callbacks run on that thread's Looper;
		// building a Handler on a thread without a Looper throws.
		mHandler = new Handler();
		this.listener = listener;
		downloadData();		
	}
	
	public WindModel(int x, int y, Calendar base, GribHour gribhour)
	{
		this(x, y, base, gribhour, null);
	}
	
	
	private void downloadData()
	{
		// Interrupts and waits for any previous download so two threads never write the same
		// files; when called from the constructor, downloader is still null.
		if (downloader != null)
		{
			downloader.interrupt();
			try
			{
				downloader.join();
			}
			catch (InterruptedException ex) { }
		}
		downloader = new Downloader();
		downloader.start();
	}
	
	private String getUrlStr(int phour)
	{
		// Converts two opposite corners of the square; the corner at y plus half the side supplies
		// toplat, and the one at y minus half supplies bottomlat.
		Location topLeft = NavManager.mMtoLatLong(new Point(x-side/2, y+side/2));
		Location bottomRight = NavManager.mMtoLatLong(new Point(x+side/2, y-side/2));
		
		long leftLong = Math.round(topLeft.getLongitude());
		long rightLong = Math.round(bottomRight.getLongitude());
		// Moves longitudes into the 0–360 range and, when the box crosses that seam, pushes the
		// right edge past 360: a left edge of -1 and a right edge of 1 become 359 and 361.
		if (leftLong < 0) leftLong += 360;
		if (rightLong < 0) rightLong += 360;
		if (leftLong > rightLong) rightLong += 360;
		
		// The run directory is built from base's year, its one-based month (Calendar.MONTH counts
		// from 0), its day and the run hour, as yyyymmddhh.
		String urlStr = new StringBuilder()
		.append("http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_hd.pl")
		.append("?file=gfs.t").append(gribhour.toString()).append("z.mastergrb2f")
		.append(String.format("%02d", phour))
		.append("&lev_10_m_above_ground=on")
		.append("&var_UGRD=on&var_VGRD=on")
		.append("&subregion=")
		.append("&leftlon=")
		.append(leftLong)
		.append("&rightlon=")
		.append(rightLong)
		.append("&toplat=")
		.append(Math.round(topLeft.getLatitude()))
		.append("&bottomlat=")
		.append(Math.round(bottomRight.getLatitude()))
		.append("&dir=%2Fgfs.")
		.append(String.format("%04d%02d%02d%s", base.get(Calendar.YEAR), base.get(Calendar.MONTH)+1, base.get(Calendar.DATE), gribhour.toString()))
		.append("%2Fmaster")
		.toString();
		
		return ServerSetting.url(urlStr);
	}
	

	
	public synchronized GribData getData(int hour)
	{
		// Rounds the hour down to a multiple of 3 to match the file names: hour 7 reads
		// grib06.grb, and hour 72 reads grib72.grb.
		String path = String.format("%s/grib%02d.grb", tmpFolderPath, (hour/3)*3);
		return GribData.loadFromFile(path);
	}
	
	public Calendar getBaseTime()
	{
		return (Calendar)base.clone();
	}
	
	public boolean isLoaded()
	{
		// True once the download thread has finished, whether or not it succeeded.
		return !downloader.isAlive();
	}
	
	public boolean hasError()
	{
		return error;
	}
	
	public boolean oldDataLoaded()
	{
		return olddata;
	}
		
	/**
	 * Returns false at coarser than 1024 meters per pixel. Otherwise it returns true when the view
	 * reaches beyond any side of the square: once reload is true, the !reload test keeps it true
	 * through the later checks.
	 */
	public boolean checkModel(MapInfos extents)
	{
		boolean reload = false;
		if(extents.metersPerPixel > 1024)
			reload = false;
		else
		{
			if(!reload && (x-(side/2)) <= extents.west )
				reload = false;
			else
				reload = true;
			if(!reload && (x+(side/2)) >= extents.east )
				reload = false;
			else
				reload = true;
			if(!reload && (y-(side/2)) <= extents.south )
				reload = false;
			else
				reload = true;
			if(!reload && (y+(side/2)) >= extents.north )
				reload = false;
			else
				reload = true;
		}
		
		return reload;
	}
	
	private class Downloader extends Thread
	{
		
		private boolean[] downloaded = new boolean[files];
		
		public Downloader()
		{
			for(int i = 0; i < files; i++)
				downloaded[i] = false;
			threads = new Vector<DownloadFile>();
		}
		
		private Vector<DownloadFile> threads;
		
		public void run()
		{
			boolean success = false;
			
			int count = 0;
			// Makes at most two tries for the hour-0 file. A FileNotFoundException, which
			// HttpURLConnection raises for a 404 reply, moves base back 86400000 ms so the second
			// try asks for the previous day's run.
			while (!success && count < 2)
			{
				count++;
				String fileStr = String.format("%s/newgrib%02d.grb", tmpFolderPath, 0);
				String urlStr = getUrlStr(0);
				
				try
				{
					byte[] buffer = new byte[8192];
					
					File dst = new File(fileStr);
					if(dst.exists())
						dst.delete();
					
					URL url = new URL(urlStr);
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.connect();
					
					InputStream is = new BufferedInputStream(connection.getInputStream(), 8192);
					OutputStream os = new BufferedOutputStream(new FileOutputStream(dst), 8192);
					
					int len = 0;
					while ( (len = is.read(buffer)) > 0 )
						os.write(buffer, 0, len);
					
					os.close();
					is.close();
					
					Log.e("grib downloader", String.format("File %s downloaded", fileStr));
					success = true;
				}
				catch ( MalformedURLException ex )
				{
					Log.e("Grib Downloader", ex.getMessage());
				}
				catch ( FileNotFoundException ex )
				{
					Log.e("Grib Downloader", ex.getMessage());
					base.setTimeInMillis(base.getTimeInMillis()-3600000*24);
				}
				catch ( IOException ex )
				{
					Log.e("Grib Downloader", ex.getMessage());
				}
			}
			
			// Hours 3 to 72 start only after hour 0 has succeeded, so they all use the base date
			// that worked.
			if(success)
			{
				for (int i = 1; i < files && success; i++)
				{
					String fileStr = String.format("%s/newgrib%02d.grb", tmpFolderPath, i*3);
					String urlS = getUrlStr(i*3);
					DownloadFile df = new DownloadFile(urlS, fileStr);
					df.start();
					threads.add(df);
				}
				// success is true here; each joined thread clears it if its own download failed,
				// so a single failed file blocks the whole replacement.
				success = true;
				
				for(int i = 0; i < threads.size(); i++)
				{
					try{
						threads.elementAt(i).join();
						if(!success || !threads.elementAt(i).success)
							success = false;
					}
					catch(InterruptedException e)
					{
						Log.e("EE", "INTERRUPT");
					}
				}
			}
			
			if (success)
			{
				// Replaces each old file with its new one; gribdate.dat gets base's time in
				// milliseconds on one line, which the failure branch later parses.
				for (int i = 0; i < files; i++)
				{
					File oldfile = new File(String.format("%s/grib%02d.grb", tmpFolderPath, i*3));
					File newfile = new File(String.format("%s/newgrib%02d.grb", tmpFolderPath, i*3));
					oldfile.delete();
					newfile.renameTo(oldfile);
					
					try
					{
						File gribdate = new File(String.format("%s/gribdate.dat", tmpFolderPath));
						if(gribdate.exists())
							gribdate.delete();
						BufferedWriter os = new BufferedWriter(new FileWriter(gribdate));
						os.write(base.getTimeInMillis()+"\n");
					    os.flush();
					    os.close();	
					}
					catch(Exception e)
					{}
				}
				if(listener != null)
					mHandler.post(new Runnable()
					{
						@Override
						public void run() {
							listener.onDataLoaded(thismodel);							
						}					
					});				
			}
			else
			{	
				// On failure the gribNN.grb files are left untouched, so when gribdate.dat exists
				// the previous set is reused and base is reset to its recorded time. Any exception
				// while reading the file leaves olddata false and sends no callback.
				File gribdate = new File(String.format("%s/gribdate.dat", tmpFolderPath));
				if(gribdate.exists())
					try 
					{
						BufferedReader input = new BufferedReader(new FileReader(gribdate));
						long timeinmill = Long.parseLong(input.readLine());
						base.setTimeInMillis(timeinmill);
						Log.e("Wind Model", String.format("Base time = %d",timeinmill));
						olddata = true;
						if (listener != null)
							mHandler.post(new Runnable()
							{
								@Override
								public void run() {
									listener.onOldDataLoaded(thismodel);								
								}							
							});
					}
					catch(Exception e)
					{}
				else
				{
					// Neither new files nor a recorded base time exist, so hasError starts
					// returning true.
					error = true;
					if (listener != null)
						mHandler.post(new Runnable()
						{
							@Override
							public void run() {
								listener.onDataError(thismodel);								
							}							
						});	
				}
			}	
		}
		
		
		/**
		 * Downloads one URL into one file on its own thread; the Downloader reads success only
		 * after join.
		 */
		private class DownloadFile extends Thread{
			
			private String urlS;
			private String dstF;
			public boolean success;

			
			public DownloadFile(String url, String dstfile)
			{
				urlS = url;
				dstF = dstfile;
				success = false;
			}
			
			public void run()
			{
				try
				{
					byte[] buffer = new byte[8192];
					
					File dst = new File(dstF);
					if(dst.exists())
						dst.delete();
					
					URL url = new URL(urlS);
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.connect();
					
					InputStream is = new BufferedInputStream(connection.getInputStream(), 8192);
					OutputStream os = new BufferedOutputStream(new FileOutputStream(dst), 8192);
					
					int len = 0;
					while ( (len = is.read(buffer)) > 0 )
						os.write(buffer, 0, len);
					
					os.close();
					is.close();
					success = true;
					Log.e("grib downloader", String.format("File %s downloaded", dstF));
				}
				catch ( MalformedURLException ex )
				{
					Log.e("Grib Downloader", ex.getMessage());
				}
				catch ( FileNotFoundException ex )
				{
					Log.e("Grib Downloader", ex.getMessage());
				}
				catch ( IOException ex )
				{
					Log.e("Grib Downloader", ex.getMessage());
				}
			}
		}
	}
}
