/*
 * Stand-in for the device's calendar provider (stubs/calendar; authority com.android.calendar),
 * which Robolectric lacks. A small content provider over SQLite with the calendars, events,
 * reminders and extendedproperties tables and the columns the app reads. It holds one calendar of
 * a synced account whose name is its owner account. The selection and sort order a caller passes
 * are applied as given; new rows are answered with their URI; each event's lastDate is kept from
 * its end or from the UNTIL of its rule. The test and start harness registers it, as the device
 * would have it.
 */
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.format.Time;

public class CalendarProviderStub extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";
	/** The account of the device's one calendar. */
	public static final String ACCOUNT_NAME = "patient@example.com";
	public static final String ACCOUNT_TYPE = "com.google";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
						+ " ownerAccount TEXT, account_name TEXT, account_type TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
						+ " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, rrule TEXT,"
						+ " rdate TEXT, lastDate INTEGER, hasAlarm INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0,"
						+ " hasExtendedProperties INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
				db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT, value TEXT)");
				ContentValues calendar = new ContentValues();
				calendar.put("name", ACCOUNT_NAME);
				calendar.put("calendar_displayName", ACCOUNT_NAME);
				calendar.put("ownerAccount", ACCOUNT_NAME);
				calendar.put("account_name", ACCOUNT_NAME);
				calendar.put("account_type", ACCOUNT_TYPE);
				db.insert("calendars", null, calendar);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table the URI's first segment names. */
	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!table.equals("calendars") && !table.equals("events") && !table.equals("reminders") && !table.equals("extendedproperties"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return table;
	}

	/** The selection, narrowed to the row whose id the URI ends with, if it does. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null || selection.length() == 0 ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(table, null, values);
		if (id < 0)
			return null;
		if (table.equals("events"))
			updateLastDate(db, id);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = where(uri, selection);
		int count = db.update(table, values, where, selectionArgs);
		if (table.equals("events")) {
			Cursor rows = db.query("events", new String[] { "_id" }, where, selectionArgs, null, null, null);
			while (rows.moveToNext())
				updateLastDate(db, rows.getLong(0));
			rows.close();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete(table, where(uri, selection), selectionArgs);
		if (table.equals("events")) {
			db.execSQL("DELETE FROM reminders WHERE event_id NOT IN (SELECT _id FROM events)");
			db.execSQL("DELETE FROM extendedproperties WHERE event_id NOT IN (SELECT _id FROM events)");
		}
		return count;
	}

	/** lastDate is the UNTIL of the event's rule when it has one, else its end. */
	private static void updateLastDate(SQLiteDatabase db, long id) {
		Cursor row = db.query("events", new String[] { "dtend", "rrule" }, "_id = ?", new String[] { Long.toString(id) }, null, null, null);
		if (row.moveToFirst()) {
			Long lastDate = row.isNull(0) ? null : row.getLong(0);
			String rrule = row.getString(1);
			int until = rrule == null ? -1 : rrule.indexOf("UNTIL=");
			if (until >= 0) {
				String value = rrule.substring(until + 6);
				if (value.indexOf(';') >= 0)
					value = value.substring(0, value.indexOf(';'));
				Time time = new Time();
				time.parse(value);
				lastDate = time.normalize(false);
			}
			ContentValues values = new ContentValues();
			values.put("lastDate", lastDate);
			db.update("events", values, "_id = ?", new String[] { Long.toString(id) });
		}
		row.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
