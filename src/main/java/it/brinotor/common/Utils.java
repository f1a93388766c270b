package it.brinotor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;

import com.facebook.android.R;

import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.settings.SettingsData;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

/**
 * Static helpers shared by the screens: items rebuilt from GeoItemsContentProvider rows, texts for
 * positions, depths, speeds and distances in the units of SettingsData, and category and UGC icons.
 */
public class Utils {

	private static final String[] COLUMNS = new String[] { "_id", "NAME", "X", "Y", "ICON_NAME",
			"EXTENDED_INFOS", "TYPE", "SUB_TYPE" };

	/**
	 * A dialog with the title, the message and an OK button that closes it. It is created but not
	 * shown; callers may replace the button before show().
	 */
	public static AlertDialog buildErrorForMessage(Context c, String title, String message) {
		return new AlertDialog.Builder(c).setTitle(title).setMessage(message)
				.setPositiveButton(c.getString(R.string.ok), null).create();
	}

	/**
	 * Metres in the depth unit of s: 2 feet, 3 fathoms, otherwise metres. Example: 1.2 in feet
	 * gives "3.94 ft".
	 */
	public static String getDepthText(double metres, SettingsData s) {
		switch (s.depthUnits) {
		case SettingsData.DUunitFeet:
			return String.format(Locale.US, "%.2f ft", metres * 3.280839895);
		case SettingsData.DUunitFathoms:
			return String.format(Locale.US, "%.2f fa", metres * 0.54701999);
		default:
			return String.format(Locale.US, "%.2f m", metres);
		}
	}

	/**
	 * Knots in the speed unit of s: 1 km/h, 3 mph, otherwise knots. Only the magnitude is shown, so
	 * an ebb of -1.5 kts gives "1.50 kts".
	 */
	public static String getSpeedText(double knots, SettingsData s) {
		knots = Math.abs(knots);
		switch (s.distanceUnits) {
		case SettingsData.DiUunitKM:
			return String.format(Locale.US, "%.2f km/h", knots * 1.8522700032);
		case SettingsData.DIUunitMI:
			return String.format(Locale.US, "%.2f mph", knots * 1.1511900425);
		default:
			return String.format(Locale.US, "%.2f kts", knots);
		}
	}

	/**
	 * Nautical miles, as NavManager.getDistance gives them, in the distance unit of s: 2 stays in
	 * NM, 3 is miles, anything else km. Example: 1 NM in km gives "1.85 km".
	 */
	public static String getDistanceText(double nm, SettingsData s) {
		switch (s.distanceUnits) {
		case SettingsData.DiUunitNM:
			break;
		case SettingsData.DIUunitMI:
			nm *= 1.1511900425;
			break;
		default:
			nm *= 1.8522700032;
			break;
		}
		return String.format(Locale.US, "%.2f %s", nm, s.getDistanceUnits());
	}

	// Degrees, whole minutes and thousandths of a minute of a signed angle, rounded to 1/1000'.
	private static int[] degMin(double angle) {
		long t = Math.round(Math.abs(angle) * 60000);
		return new int[] { (int) (t / 60000), (int) (t / 1000 % 60), (int) (t % 1000) };
	}

	/**
	 * Latitude at [0] and longitude at [1] for display, for example "44° 6.155 N" and
	 * "9° 49.831 E".
	 */
	public static Vector<String> LatLongRep(Location l) {
		Vector<String> v = new Vector<String>();
		int[] la = degMin(l.getLatitude());
		int[] lo = degMin(l.getLongitude());
		v.add(String.format(Locale.US, "%d° %d.%03d %c", la[0], la[1], la[2], l.getLatitude() < 0 ? 'S' : 'N'));
		v.add(String.format(Locale.US, "%d° %d.%03d %c", lo[0], lo[1], lo[2], l.getLongitude() < 0 ? 'W' : 'E'));
		return v;
	}

	/**
	 * The form LatLongActivity parses: degrees, "°", minutes, ".", three digits of the minute and
	 * the hemisphere letter with no space, for example "45°12.345N" and "9°05.120W".
	 */
	public static Vector<String> LatLongRepForLatLong(Location l) {
		Vector<String> v = new Vector<String>();
		int[] la = degMin(l.getLatitude());
		int[] lo = degMin(l.getLongitude());
		v.add(String.format(Locale.US, "%d°%02d.%03d%c", la[0], la[1], la[2], l.getLatitude() < 0 ? 'S' : 'N'));
		v.add(String.format(Locale.US, "%d°%02d.%03d%c", lo[0], lo[1], lo[2], l.getLongitude() < 0 ? 'W' : 'E'));
		return v;
	}

	/**
	 * Local date and time now, as "dd/MM/yyyy HH:mm". It never holds '|', which separates the
	 * fields of a photo row.
	 */
	public static String dateRepForNow() {
		return String.format(Locale.US, "%td/%<tm/%<tY %<tH:%<tM", Calendar.getInstance());
	}

	/**
	 * The first "<label> n" (n from 1) that no stored item of that kind (GeoItems.Types 0 marker,
	 * 1 photo, 2 route, 3 track) is called. A label holding "xx" gets the number in its place.
	 */
	public static String getFirstNameForKind(int kind, Context c) {
		int res = kind == GeoItems.Types.MARKER ? R.string.marker_xx : kind == GeoItems.Types.PHOTOMARKER ? R.string.photo
				: kind == GeoItems.Types.ROUTE ? R.string.route_xx : R.string.track_xx;
		String label = c.getString(res);
		for (int n = 1;; n++) {
			String name = label.contains("xx") ? label.replace("xx", "" + n) : label + " " + n;
			Cursor cur = c.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, new String[] { "_id" },
					"TYPE=? AND NAME=?", new String[] { "" + kind, name }, null);
			boolean used = cur.moveToFirst();
			cur.close();
			if (!used)
				return name;
		}
	}

	// The drawable id of a field name of R.drawable, or -1 when there is no such drawable.
	private static int drawableId(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}

	// The icon of a row from its ICON_NAME, or def when the column is absent or names no drawable.
	private static int iconOf(Cursor c, int def) {
		int i = c.getColumnIndex("ICON_NAME");
		int id = i < 0 || c.isNull(i) ? -1 : drawableId(c.getString(i));
		return id > 0 ? id : def;
	}

	private static String str(Cursor c, String col) {
		return c.getString(c.getColumnIndexOrThrow(col));
	}

	private static int num(Cursor c, String col) {
		return c.getInt(c.getColumnIndexOrThrow(col));
	}

	/**
	 * A marker row; its extended info is the creation date. Without an ICON_NAME column the
	 * marker icon R.drawable.icon is used.
	 */
	public static GeoIcon buildGeoIconFromCursor(Cursor c) {
		return new GeoIcon(num(c, "X"), num(c, "Y"), num(c, "_id"), iconOf(c, R.drawable.icon),
				str(c, "NAME"), str(c, "EXTENDED_INFOS"));
	}

	/**
	 * A photo row; its extended info is "date|photoPath|descr", and a '|' inside the description
	 * is kept.
	 */
	public static GeoPhoto buildPhotoFromCursor(Cursor c) {
		String[] f = str(c, "EXTENDED_INFOS").split("\\|", 3);
		return new GeoPhoto(num(c, "X"), num(c, "Y"), num(c, "_id"), iconOf(c, R.drawable.camera_black_),
				str(c, "NAME"), f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
	}

	/**
	 * A favourite row; its extended info is "catId^category" then "^url" for each URL. The icon
	 * comes from ICON_NAME, else from the category.
	 */
	public static NavItem buildNavItemFromCursor(Cursor c) {
		String[] f = str(c, "EXTENDED_INFOS").split("\\^", -1);
		int catId = Integer.parseInt(f[0]);
		String cat = f.length > 1 ? f[1] : "";
		int icon = iconOf(c, -1);
		if (icon <= 0)
			icon = findIconIdForCat(catId, cat, getCodeFromURL(f.length > 2 ? f[2] : ""));
		if (f.length <= 2)
			return new NavItem(num(c, "X"), num(c, "Y"), num(c, "_id"), str(c, "NAME"), cat, catId, icon);
		NavItem item = new NavItem(num(c, "X"), num(c, "Y"), num(c, "_id"), str(c, "NAME"), cat, catId, f[2], icon);
		for (int i = 3; i < f.length; i++)
			item.addURL(f[i]);
		return item;
	}

	/**
	 * A route row; its extended info is the temp flag "1" or "0" then "|x|y" per point. The
	 * points are numbered from 1.
	 */
	public static Route buildRouteFromCursor(Cursor c, Context ctx) {
		String[] f = str(c, "EXTENDED_INFOS").split("\\|");
		Route r = new Route(num(c, "_id"));
		r.setName(str(c, "NAME"));
		r.temp = f[0].equals("1");
		for (int i = 1; i + 1 < f.length; i += 2)
			r.addPoint(new WayPoint(Integer.parseInt(f[i]), Integer.parseInt(f[i + 1]), -1, (i + 1) / 2), ctx);
		return r;
	}

	/**
	 * A track row; its extended info is the temp flag, the track file, then the ids of its
	 * photos, all split by '|'. The track file is opened here.
	 */
	public static TrackItem buildTrackFromCursor(Cursor c, Context ctx) {
		String[] f = str(c, "EXTENDED_INFOS").split("\\|");
		TrackItem t = new TrackItem(f[1], num(c, "_id"));
		t.setName(str(c, "NAME"));
		t.temp = f[0].equals("1");
		for (int i = 2; i < f.length; i++)
			t.addPhotoDbId(Integer.parseInt(f[i]));
		return t;
	}

	// The cursor on the row with that id; the caller closes it.
	private static Cursor rowById(Context ctx, int id) {
		return ctx.getContentResolver().query(GeoItems.GeoItem.CONTENT_URI, COLUMNS, "_id=?",
				new String[] { "" + id }, null);
	}

	/**
	 * The stored item with that id as its own class by TYPE (GeoIcon, GeoPhoto, Route, TrackItem,
	 * NavItem), or null when there is no such row.
	 */
	public static GeoItems buildGenericItemFromId(Context ctx, int id) {
		Cursor c = rowById(ctx, id);
		GeoItems item = null;
		if (c.moveToFirst()) {
			switch (num(c, "TYPE")) {
			case GeoItems.Types.MARKER:
				item = buildGeoIconFromCursor(c);
				break;
			case GeoItems.Types.PHOTOMARKER:
				item = buildPhotoFromCursor(c);
				break;
			case GeoItems.Types.ROUTE:
				item = buildRouteFromCursor(c, ctx);
				break;
			case GeoItems.Types.TRACK:
				item = buildTrackFromCursor(c, ctx);
				break;
			case GeoItems.Types.NAVITEM:
				item = buildNavItemFromCursor(c);
				break;
			}
		}
		c.close();
		return item;
	}

	/**
	 * The marker, or the photo for a photo row, with that id; null when it is not one of them.
	 */
	public static GeoIcon buildGeoIconFromId(Context ctx, int id) {
		GeoItems item = buildGenericItemFromId(ctx, id);
		return item instanceof GeoIcon ? (GeoIcon) item : null;
	}

	public static TrackItem getTrackFromDBID(int id, Context ctx) {
		GeoItems item = buildGenericItemFromId(ctx, id);
		return item instanceof TrackItem ? (TrackItem) item : null;
	}

	public static Route getRouteFromDBID(int id, Context ctx) {
		GeoItems item = buildGenericItemFromId(ctx, id);
		return item instanceof Route ? (Route) item : null;
	}

	/**
	 * The symbol code of an object URL: its last path segment without query or fragment, for
	 * example "bngn60co" for ".../beacons/bngn60co". An empty URL gives "".
	 */
	public static String getCodeFromURL(String url) {
		if (url == null)
			return "";
		String s = url.replaceAll("[?#].*$", "");
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/**
	 * The drawable for an object: one named code or ending in "_code", else the icon of its
	 * category id or name; -1 when there is none.
	 */
	public static int findIconIdForCat(int catId, String cat, String code) {
		if (code != null && code.length() > 0) {
			for (Field f : R.drawable.class.getFields()) {
				if (f.getName().equals(code) || f.getName().endsWith("_" + code)) {
					try {
						return f.getInt(null);
					} catch (IllegalAccessException e) {
					}
				}
			}
		}
		switch (catId) {
		case GeoItems.SubTypes.NAVMARINA:
			return R.drawable.marina;
		case GeoItems.SubTypes.NAVTIDES:
			return R.drawable.tiden;
		case GeoItems.SubTypes.NAVCURRENTS:
			return R.drawable.carrent;
		case GeoItems.SubTypes.NAVLAKES:
			return R.drawable.lakes;
		}
		if (cat == null)
			return -1;
		if (cat.equals("Marina") || cat.equals("Port") || cat.equals("Porto"))
			return R.drawable.marina;
		if (cat.equals("Sport Shop"))
			return R.drawable.shop;
		if (cat.equals("Repair"))
			return R.drawable.marine_repair;
		if (cat.equals("Dealer"))
			return R.drawable.boat_dealer;
		if (cat.equals("Restaurant"))
			return R.drawable.waterfront_restaurant_icon;
		return -1;
	}

	/**
	 * The UGC badge for an object's metainfo: deleted, added or modified by the user; null for an
	 * untouched object.
	 */
	public static Bitmap getBitmapForUGC(JSONObject status, Context c) {
		int id = status.optBoolean("isDeleted", false) ? R.drawable.ugc_qi_delete
				: status.optBoolean("isAdded", false) ? R.drawable.ugc_qi_add
				: status.optBoolean("isModified", false) ? R.drawable.ugc_qi_edit : -1;
		return id < 0 ? null : BitmapFactory.decodeResource(c.getResources(), id);
	}

	/**
	 * A new bitmap: the icon with the badge, if any, in its bottom right corner. Both inputs are
	 * left as they are, so the caller may recycle them.
	 */
	public static Bitmap getUgcModBitmap(Bitmap icon, Bitmap badge, Context c) {
		Bitmap res = icon.copy(Bitmap.Config.ARGB_8888, true);
		if (badge != null)
			new Canvas(res).drawBitmap(badge, res.getWidth() - badge.getWidth(),
					res.getHeight() - badge.getHeight(), null);
		return res;
	}
}
