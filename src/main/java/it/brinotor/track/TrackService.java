/*
 * Records a GPS track in the background. onCreate takes the track from the static trackItem or
 * from the saved track ID, a Timer saves it every 30 seconds, and each location callback appends a
 * timestamped point. The static fields let other code set or read the current track before and
 * while the service runs, and onDestroy cancels the timer, detaches the listener and clears them.
 */
package it.brinotor.track;

import android.app.Service;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.SavedData;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TrackService extends Service implements NavGpsListener
{
	private static SynchronizedTrack track = null;
	private static TrackItem trackItem = null;
	/**
	 * Passed as the newSegment flag of the next inserted point and then reset to false, so
	 * toggleContinueTrack affects one point only.
	 */
	private static boolean continueTrack = false; 
	
	private Timer timer;
	
	public final int MAX_POINTS_IN_TRACK = 2000; 
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		setForeground(true);
		
		if (trackItem == null)
		{
			SavedData sd = new SavedData(this.getResources().getString(R.string.real_app_name));
			// A trackID of zero or less means there is no saved track, so the service stops itself
			// instead of recording.
			if (sd.trackID > 0)
				trackItem = Utils.getTrackFromDBID(sd.trackID, this);
			else
			{
				stopSelf();
				return;
			}			
		}
		
		// trackItem.getTrack() must return a SynchronizedTrack, or this cast throws
		// ClassCastException.
		track = (SynchronizedTrack) trackItem.getTrack();
		timer = new Timer();
		// Runs first after 30000 ms and then every 30000 ms on the Timer's own thread. Once the
		// point count exceeds 2000, the task stops the service.
		timer.schedule(new TimerTask() 
		{
			public void run() 
			{
				track.refreshData();
				track.saveTrack();
				if (track.getPointCount() > MAX_POINTS_IN_TRACK)
					stopSelf();
			}
		}, 30000L, 30000L);
		try 
		{
			NLocationManager.getInstance().addListener(this);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (timer!=null)
			timer.cancel();
		try 
		{
			NLocationManager.getInstance().removeListener(this);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		track = null;
		timer = null;
		trackItem = null;
	}
	
	public static void setTrackItem(TrackItem trac)
	{
		trackItem = trac;
		track = (SynchronizedTrack) trac.getTrack();
	}
	
	public static TrackItem getTrackItem()
	{
		return trackItem;
	}
	
	public static SynchronizedTrack getTrack()
	{
		return track;
	}

	public static void toggleContinueTrack()
	{
		continueTrack = true;		
	}
	
	public void gpsUpdated(Location newLocation)
	{	
		if (track == null) return;
		
		Point newMMPoint = NavManager.latLongToMm(newLocation);
		Calendar now = Calendar.getInstance();
		TrackPoint p = new TrackPoint(newMMPoint.x, newMMPoint.y, 0, now);
		track.insertPoint(p, continueTrack);
		Log.e("TRACK", track.getFilename());
		continueTrack = false;
	}
}
