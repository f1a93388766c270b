package it.brinotor.hMPSouth;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import it.brinotor.common.GeoItems;

/**
 * Stores the markers, photos, routes, tracks and favourites of GeoItems in one table with the
 * columns of GeoItems.GeoItem. The content URI may end in a row id, which then narrows the
 * selection to that row. Names are unique within each of the first four kinds, so a duplicate
 * insert or rename throws android.database.SQLException.
 */
public class GeoItemsContentProvider extends ContentProvider {

	private static final String TABLE = "geoitems";
	private SQLiteOpenHelper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context c) {
			super(c, "geoitems.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, "
					+ "X INTEGER, Y INTEGER, ICON_NAME TEXT, EXTENDED_INFOS TEXT, TYPE INTEGER, SUB_TYPE INTEGER)");
			// Favourites (TYPE 4) may share a name; they differ by position.
			db.execSQL("CREATE UNIQUE INDEX geoitems_name ON " + TABLE + " (TYPE, NAME) WHERE TYPE < 4");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	// A uri ending in a row id narrows the selection to that row.
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().isEmpty() ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().isEmpty() ? selectionArgs
				: DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
		return ContentUris.withAppendedId(GeoItems.GeoItem.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return (uri.getPathSegments().isEmpty() ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ "vnd.it.brinotor.geoitem";
	}
}
