/*
 * Unzips the archive named by the "zipFile" intent extra into ApplicationCommonPaths.chartPath on
 * a background UnzipThread. It then copies the raw plani resource into the extracted charts
 * directory and deletes the archive. onStart runs checkSpace first, and starts a thread only when
 * no earlier one is alive. checkSpace and run both set the static totSize, while run resets
 * decompressed, which copyInputStream grows by each chunk it writes. In both passes, an entry name
 * without a dot counts as a directory.
 */
package it.brinotor.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.facebook.android.R;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipService extends Service
{
	private Intent mInt;
	private String zipName;
	public static Handler mHandl;
	private static int totSize = 0, 
					   decompressed = 0; 
	public static UnzipThread unzipThread =null;
	
	private Handler mHandler;
	
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onStart(Intent intent,int startId)
	{
			zipName=intent.getExtras().getString("zipFile");
			// Only one UnzipThread runs at a time. A new one starts when none exists or the last
			// has ended, and only if checkSpace passes.
			if (unzipThread==null||!unzipThread.isAlive()){
				if (checkSpace()){
				mInt=intent;
				mHandler=new Handler();
				unzipThread=new UnzipThread();
				unzipThread.start();
				}
			}
	}
	
	// Checks that the entries not yet extracted fit into the free space on /sdcard
	private boolean checkSpace(){
		// Stays false when the archive cannot be opened or read, because the IOException is
		// swallowed, so onStart starts no thread.
		boolean status=false;
		try {
			ZipFile zf=new ZipFile(zipName);
			
			StatFs stat = new StatFs("/sdcard");
			// Both factors are cast to long before multiplying: 1,000,000 blocks of 4096 bytes
			// make 4,096,000,000, which is beyond int range.
			long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
			totSize=0;
			
			for (Enumeration<ZipEntry> en = (Enumeration<ZipEntry>) zf.entries(); en.hasMoreElements();) {
				ZipEntry zipentry = en.nextElement();
				File fileExists= new File(ApplicationCommonPaths.chartPath+"/"+zipentry.getName());
				// Counts only names with a dot that are not already on disk, so a rerun after a
				// partial extraction needs room just for what remains.
				if (zipentry.getName().contains(".") && !fileExists.isDirectory() && !fileExists.exists()) {
					totSize += zipentry.getSize();
					}
			}
			if (totSize<=bytesAvailable) status=true;
		}
		catch (IOException e) {
		}
		return status;
	}
	
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[0x8000];
		int len;
		int percentage=0;
		
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len); 
			decompressed+=len;
		}  
		percentage=(int) (((double)decompressed/totSize)*10000);
		
		in.close();
		out.close();
	}
	public class UnzipThread extends Thread{
		@Override
		public void run()
		{
			File zipFile=new File(zipName);
			try
			{
				ZipFile zip = new ZipFile(zipFile);

				int size=0;
				
				
				for (Enumeration<ZipEntry> en = (Enumeration<ZipEntry>) zip.entries(); en.hasMoreElements();) {
					ZipEntry zipentry = en.nextElement();
					size+=zipentry.getSize();
				}
				
				totSize=size;
				decompressed=0;
				
				// The trailing separator makes the prefix test reject a sibling directory whose
				// name merely starts with the same characters.
				String chartRoot = new File(ApplicationCommonPaths.chartPath).getCanonicalPath() + File.separator;
				
				for (Enumeration<ZipEntry> en = (Enumeration<ZipEntry>) zip.entries(); en.hasMoreElements();) {
					ZipEntry zipentry = en.nextElement();
					
					if (!zipentry.getName().contains("MACOSX")){
						// The canonical form resolves ".." segments, so a name like "../x.txt"
						// lands outside chartRoot and is skipped below.
						File fileExists= new File(ApplicationCommonPaths.chartPath+"/"+zipentry.getName());
						// skip entries that would be written outside the charts directory
						if (!fileExists.getCanonicalPath().startsWith(chartRoot)) {
							continue;
						}
					
						// mkdir creates one level only, so a directory's parent must come earlier
						// in the archive. chartsDir keeps the last directory name seen, and that
						// name decides where plani.nv2 is written.
						if (!zipentry.getName().contains(".")) {
							fileExists.mkdir();
							CommonBase.chartsDir=zipentry.getName();
						} else {
							Log.e("Extracting file: ",zipentry.getName());
							copyInputStream(zip.getInputStream(zipentry), new BufferedOutputStream(
									new FileOutputStream(ApplicationCommonPaths.chartPath+"/"+zipentry.getName()), 16348));
						}
					}
				}
				// copy the bundled plani.nv2 into the extracted charts directory
				File plani = new File (ApplicationCommonPaths.chartPath+"/"+CommonBase.chartsDir, "plani.nv2");
				InputStream fIn=getBaseContext().getResources().openRawResource(R.raw.plani);
				byte[] buffer = new byte[fIn.available()];  
				fIn.read(buffer);  
				fIn.close();  
				FileOutputStream save = new FileOutputStream(plani); 
				save.write(buffer);
				save.flush(); 
				save.close();
				// The archive is deleted only after every step has succeeded; any IOException
				// leaves it in place for a later start.
				zip.close();
				zipFile.delete();

		}
		catch(IOException ioe)
		{
		}
		}
	}
}
