/*
 * Represents a recorded track as a geo item. It wraps a TrackInterface and keeps a list of linked
 * photo database ids. Its reported position is the track's last point. `serialize` flattens the
 * temp flag, the track filename and the photo ids into one pipe-separated string. The formatting
 * methods and `getInfos` read the first and last points, and `getInfos` walks every segment to
 * compute distance, speed and duration in the distance unit chosen in SettingsData.
 */
package it.brinotor.common;

import android.graphics.Point;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SynchronizedTrack;
import it.brinotor.track.Track;
import it.brinotor.track.TrackInterface;
import it.brinotor.track.TrackPoint;
import it.brinotor.track.TrackSegment;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class TrackItem extends GeoItems {
	private TrackInterface track;
	private Vector<Integer> photoIds;
	private String name;
	public boolean editing;
	public boolean temp;
	
	public TrackItem(TrackInterface track)
	{
		// The position passed to the superclass is a placeholder, since `getX`, `getY` and
		// `getPoint` are overridden to come from the track.
		super(0, 0, -1);
		this.track = track;
		editing = true;
		
		photoIds = new Vector<Integer>();
		temp = true;
	}
	
	public TrackItem(String filename, int id)
	{
		super(0, 0, id);
		// The track is loaded from the given file and wrapped in a SynchronizedTrack.
		track = new SynchronizedTrack(new Track(filename));
		editing = true;
		
		photoIds = new Vector<Integer>();
		temp = true;
	}
	
	public void setName(String n)
	{
		name = n;
	}
	
	public void addPhotoDbId(int dbid)
	{
		photoIds.add(new Integer(dbid));
	}
	
	/**
	 * Only the first matching id is removed, so a duplicate id added twice needs two calls to
	 * remove. An id that is absent is ignored.
	 */
	public void removePhotoDbId(int dbId)
	{
		int index = -1;
		for(int i = 0; index == -1 && i < photoIds.size(); i++)
		{
			if(photoIds.elementAt(i).intValue() == dbId)
				index = i;
		}
		if(index != -1)
			photoIds.remove(index);
	}
	
	
	public Vector<Integer> getPhotosId() {
		// A copy is returned, so callers that change it do not change this item. The setter below,
		// by contrast, keeps the caller's vector itself.
		return (Vector<Integer>) photoIds.clone();
	}
	
	public void setPhothosVector(Vector<Integer> phs)
	{
		photoIds = phs;
	}
	
	@Override
	public int getX() {
		// Index 1 of `getFirstAndLast` is the last point, so the item sits where the track ends.
		// An empty track reports 0.
		return track.getPointCount() > 0?track.getFirstAndLast()[1].getX():0;
	}
	
	@Override
	public int getY() {
		return track.getPointCount() > 0?track.getFirstAndLast()[1].getY():0;
	}
	
	@Override
	public Point getPoint() {
		return new Point(getX(), getY());
	}

	@Override
	public String getName() {
		return name != null?name:"Track " + dbId;
	}

	@Override
	protected int getType() {
		return Types.TRACK;
	}

	@Override
	protected String serialize() {
		// The output is the flag, then the filename, then each id, separated by "|". For example,
		// temp=true, filename "t.trk" and ids 5,7 give "1|t.trk|5|7".
		String serData = "";
		if(temp)
			serData += "1|";
		else
			serData += "0|";
		serData += track.getFilename();
		for(int i = 0; i < photoIds.size(); i++)
		{
			serData += "|" + String.valueOf(photoIds.elementAt(i));
		}
		
		return serData;
	}

	@Override
	public int getIconId() {
		return R.drawable.track_icon;
	}
	
	public TrackInterface getTrack()
	{
		return track;
	}
	
	public int getPointCount()
	{
		return track.getPointCount();
	}
	
	public String getFormattedStart()
	{
		String s;
		// At least two points are needed, otherwise the method returns an empty string. The
		// pattern gives day/month/two-digit year, then hour.minute.
		if(track.getPointCount() > 1)
		{
			TrackPoint fl[] = track.getFirstAndLast(); 
			s = String.format("%td/%<tm/%<ty %<tH.%<tM", fl[0].getDateTime());
		}
		else
			s = "";
		return s;
	}
	
	public String getFormattedEnd()
	{
		String s;
		if(track.getPointCount() > 1)
		{
			TrackPoint fl[] = track.getFirstAndLast(); 
			s = String.format("%td/%<tm/%<ty %<tH.%<tM", fl[1].getDateTime());
		}
		else
			s = "";
		return s;
	}
	
	public String getFormattedTime()
	{
		String s;
		if(track.getPointCount() > 1)
		{
			TrackPoint fl[] = track.getFirstAndLast(); 
			
    		// Both times are cut to whole minutes before subtracting. For example, 1570 minutes
    		// gives minutes=10, then hours=26%24=2, then days=1, producing "1Days 2H10'". Zero
    		// parts are omitted, so a zero span gives "".
    		long start = fl[0].getDateTime().getTimeInMillis()/(60*1000);
    		long end = fl[1].getDateTime().getTimeInMillis()/(60*1000);
    		long total = end - start;
    		
    		int minutes = (int)(total%60);
    		total /= 60;
    		int hours = (int)(total%24);
    		total /= 24;
			StringBuilder	builder = new StringBuilder("");
    		if(total != 0) builder.append(total).append("Days ");
    		if(hours != 0) builder.append(hours).append("H");
    		if(minutes != 0) builder.append(minutes).append("'");
    		s = builder.toString();
		}
		else
			s = "";
		return s;
	}
	
	
	public TrackItemInfos getInfos(String applicationName)
	{
		TrackItemInfos result = new TrackItemInfos();
		// `old` carries over between segments. The first point of each later segment is therefore
		// measured from the last point of the previous one, and that gap counts toward distance
		// and per-step speed. The index starts at 1 only for the very first point.
		TrackSegment tss[] = track.retrieveTrack();
		if(tss.length >= 1)
		{
			TrackPoint first = null, last = null;
			double mins = Double.MAX_VALUE;
			double maxs = Double.MIN_VALUE;
			double dist = 0;
			TrackPoint old = null;
			for(int s = 0; s < tss.length; s++)
			{
				TrackPoint tps[] = tss[s].getPointsInsideSegment();
				int i=0;
				if(tps.length >= 1)
				{
					if(first == null) first = tps[0];
					if(old == null)
					{
						old = tps[0];
						i=1;
					}
					for(; i < tps.length; i++)
					{
						TrackPoint n = tps[i];
						double dista = NavManager.getDistance(n.getX(), n.getY(), old.getX(), old.getY());
						double timea = (n.getDateTime().getTimeInMillis() - old.getDateTime().getTimeInMillis())/1000.0;// seconds
						// The step distance is divided by the step time in seconds and multiplied
						// by 3600, which gives distance units per hour.
						double speed = (dista/timea)*60*60;
						if(speed > maxs) maxs = speed;
						if(speed < mins) mins = speed;
						dist+=dista;
						old = n;
					}
					last = tps[tps.length - 1];
				}
			}
			// Results are filled only when the track has at least two distinct points. Otherwise
			// every field keeps its empty default.
			if(first != null && last != null && first != last)
			{
				// Average speed is total distance divided by the whole elapsed time from first to
				// last point, pauses included.
				double time = (last.getDateTime().getTimeInMillis() - first.getDateTime().getTimeInMillis())/(1000.0*60*60); // hours
				double speed = dist/time;
				
				SettingsData settings = new SettingsData(applicationName);
				// Nautical-mile settings leave values as computed. Miles and the default unit each
				// scale speed and distance by their own constant factor.
				switch(settings.distanceUnits){
					case SettingsData.DiUunitNM:
						break;
					case SettingsData.DIUunitMI:
						speed *= 1.1511900425;
						maxs *= 1.1511900425;
						break;
					default:
						speed *= 1.8522700032;
						maxs *= 1.8522700032;
						break;
				}
				result.averageSpeed = String.format("%.2f %s", speed, settings.getSpeedUnits());
				result.maxSpeed = String.format("%.2f %s", maxs, settings.getSpeedUnits());
				switch(settings.distanceUnits){
					case SettingsData.DiUunitNM:
						break;
					case SettingsData.DIUunitMI:
						dist *= 1.1511900425;
						break;
					default:
						dist *= 1.8522700032;
						break;
				}
				result.distance = String.format("%.2f %s", dist, settings.getDistanceUnits());
				
				// Start and end are formatted on a GMT calendar, unlike `getFormattedStart`, which
				// uses each point's own calendar.
				GregorianCalendar gmtCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
				gmtCalendar.setTimeInMillis(first.getDateTime().getTimeInMillis());
				result.startTime = String.format("%td/%<tm/%<ty %<tH.%<tM", gmtCalendar);
				gmtCalendar.setTimeInMillis(last.getDateTime().getTimeInMillis());
				result.endTime = String.format("%td/%<tm/%<ty %<tH.%<tM", gmtCalendar);
				
				time = ((last.getDateTime().getTimeInMillis() - first.getDateTime().getTimeInMillis()));
				
				StringBuilder	builder = new StringBuilder("");
				// Seconds are shown only when the minutes part is 0. For example, 45000 ms gives
				// "45''", and 3600000 ms gives "1H0''".
				time /= 1000;
				int seconds = (int)(time%60);
				time = time/60;
	    		int minutes = (int)(time%60);
	    		time = time/60;
	    		int hours = (int)(time%24);
	    		int days = (int)(time/24);
	    		if(days != 0) builder.append(days).append("Days ");
	    		if(hours != 0) builder.append(hours).append("H");
	    		if(minutes != 0) builder.append(minutes).append("'");
	    		else builder.append(seconds).append("''");
	    		result.time = builder.toString();
			}
		}
		return result;
	}
	
	/**
	 * Every field defaults to "" so callers can display the result even when `getInfos` fills
	 * nothing.
	 */
	public static final class TrackItemInfos{
		public String
		startTime = "",
		endTime = "",
		distance = "",
		time = "",
		averageSpeed = "",
		maxSpeed = "";
	}

}
