/*
 * Exposes a SQLite store through content URIs under PTDeviceCache: a devices table keyed by MAC
 * address or row id, and a timers table tied to devices by dev_Addr. onCreate opens one writable
 * database, and query, insert, delete and update all share it. Each operation runs the URI through
 * the static matcher, then builds the SQL selection from path segments, so in most cases the
 * caller's own selection is replaced. Deleting a device also removes its timers.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * SQLite-backed content provider for cached devices and their timers.
 */
public class PTDeviceManager extends ContentProvider implements PTDBConstants {

	private static final String TAG = "SQLiteContentProvider";
	/**
	 * Must match the whole segment: six colon-separated hex pairs in either case, such as
	 * 0a:1B:2c:3D:4e:5F.
	 */
	static final Pattern MacFilter = Pattern
			.compile("((?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2})"); // XX:XX:XX:XX:XX:XX
	/**
	 * One or more ASCII digits. Used to tell a numeric id or timer index apart from other
	 * segments.
	 */
	static final Pattern idFilter = Pattern.compile("[0-9]+");
	private static final UriMatcher uriMatcher;
	private PTDBHelper dbhelper;
	private SQLiteDatabase sqliteWRDB;

	static {
		// Path segments after the authority: index 0 is PTDeviceCache, 1 the device key, 2 the
		// literal timers, 3 a timer selector and 4 an optional number; the methods below read them
		// by these indexes.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*", DEVICE);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*/timers/*", TIMER);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*/timers/*/#", TIMER);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/#", DEVICE_ID);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*/timers/#", TIMER_ID);
	}

	@Override
	public boolean onCreate() {
		dbhelper = new PTDBHelper(getContext(), DB_VERSION);
		// The single writable handle is kept for the provider's life and reused by every call
		// below.
		sqliteWRDB = dbhelper.getWritableDatabase();
		return sqliteWRDB != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (uriMatcher.match(uri)) {
		case DEVICE: // devices, optionally by MAC address or id
			if (uri.getPathSegments().size() >= 2) {
				String secondSegment = uri.getPathSegments().get(1);
				// A MAC segment filters by MAC_Addr and an all-digit one by _id, so
				// PTDeviceCache/7 becomes _id=? with 7. Any other segment leaves the caller's
				// selection and arguments as passed.
				if (MacFilter.matcher(secondSegment).matches()) {
					selection = "MAC_Addr=?";
					selectionArgs = new String[] { uri.getPathSegments().get(1) };
				}else if (idFilter.matcher(secondSegment).matches()){
					selection = "_id=?";
					selectionArgs = new String[] { uri.getPathSegments().get(1) };
				}

			}

			return sqliteWRDB.query("TBL_DEVICES", projection, selection,
					selectionArgs, null, null, sortOrder);

		case TIMER: { // timers of a device
			String field;
			// A numeric segment 3 picks one timer_index of the device, so
			// .../AA:BB:CC:DD:EE:FF/timers/3 binds the address and 3. Any other value, such as *,
			// returns every timer of that device.
			if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
				field = "timer_index";
				selection = "dev_Addr = ? and " + field + " = ? ";
				selectionArgs = new String[] { uri.getPathSegments().get(1),
						uri.getPathSegments().get(3) };
			} else {
				selection = "dev_Addr = ? ";
				selectionArgs = new String[] { uri.getPathSegments().get(1) };
			}

			return sqliteWRDB.query("TBL_TIMERS", projection, selection,
					selectionArgs, null, null, sortOrder);
		}

		case DEVICE_ID: { // device by id
			final String id = uri.getPathSegments().get(1);
			return sqliteWRDB.query("TBL_DEVICES", projection, "_id=?",
					new String[] { id }, null, null, sortOrder);
		}

		case TIMER_ID: { // timer of a device by timer index
			String id = uri.getPathSegments().get(1);
			String indexID = uri.getPathSegments().get(3);
			String field = "timer_index";
			selection = "dev_Addr = ? and " + field + " = ? ";
			selectionArgs = new String[] { id, indexID };

			return sqliteWRDB.query("TBL_TIMERS", projection, selection,
					selectionArgs, null, null, sortOrder);
		}

		default:
			// If the URI doesn't match any of the known patterns, throw an
			// exception.
			throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays null when the table insert fails or the URI matches neither DEVICE nor TIMER; no
		// exception reaches the caller.
		Uri resUri = null;
		switch (uriMatcher.match(uri)) {
		case DEVICE: {
			// The _id null-column hack lets an empty ContentValues still insert a row.
			long id = sqliteWRDB.insert("TBL_DEVICES", "_id", values);
			try {
				// SQLiteDatabase.insert returns -1 on error. The exception is only a local jump to
				// the logging catch below.
				if (id <= 0) { // Insert device data fail
					throw new SQLException("Insert device data fail : " + uri);
				}
				// Row id 12 yields DB_URI with /12 appended.
				resUri = ContentUris.withAppendedId(DB_URI, id);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.d("SQL Exception!", "Msg " + e);
			}
			break;
		}

		case TIMER: {
			long id = sqliteWRDB.insert("TBL_TIMERS", "_id", values);
			try {
				if (id <= 0) { // Insert timer data fail
					throw new SQLException("Insert timer data fail : " + uri);
				}
				// The suffix <device>/timers/_id/<row id> has the shape that update and delete
				// read back, with _id at segment 3 and the row id at segment 4.
				resUri = Uri.withAppendedPath(DB_URI, uri.getPathSegments().get(1) + "/timers/_id/" + id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			break;
		}

		default: // unknown command
			break;
		}
		return resUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int res = 0;
		String field = null;
		switch (uriMatcher.match(uri)) {
		case DEVICE:
			// The passed-in selection is ignored; rows are picked by the
			// device address in the URI
			selection = "MAC_Addr = ?";
			selectionArgs = new String[] { uri.getPathSegments().get(1) };

			// Delete device data by device address
			res = sqliteWRDB.delete("TBL_DEVICES", selection, selectionArgs);

			// Delete all timer data for this device; the count returned stays the devices'
			selection = "dev_Addr = ?";
			// The same selectionArgs array is reused, so the device address now filters timers by
			// dev_Addr.
			sqliteWRDB.delete("TBL_TIMERS", selection, selectionArgs);

			break;

		case TIMER:
			String device_addr_value, timer_id_value;
			// There are three forms. A numeric segment 3 deletes by timer_index, and a literal *
			// deletes all of the device's timers. Anything else needs a segment 4, used as the row
			// _id: .../timers/_id/42 deletes row 42 of that device.
			if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
				field = "timer_index";
				selection = "dev_Addr = ? and " + field + " = ?";
				selectionArgs = new String[] { uri.getPathSegments().get(1),
						uri.getPathSegments().get(3) };
			} else if (uri.getPathSegments().get(3).equals("*")) {
				field = "dev_Addr";
				selection = field + " = ?";
				selectionArgs = new String[] { uri.getPathSegments().get(1) };
			} else {
				device_addr_value = uri.getPathSegments().get(1);
				timer_id_value = uri.getPathSegments().get(4);
				field = "dev_Addr";
				selection = field + " = ? and _id = ?";
				selectionArgs = new String[] { device_addr_value,
						timer_id_value };
			}

			// Delete timer data
			res = sqliteWRDB.delete("TBL_TIMERS", selection, selectionArgs);

			break;

		case DEVICE_ID:
			final String id = uri.getPathSegments().get(2);
			res = sqliteWRDB.delete("TBL_DEVICES", "_id=?", new String[] { id });
			break;

		case TIMER_ID:
			final String tid = uri.getPathSegments().get(2);
			res = sqliteWRDB
					.delete("TBL_TIMERS", "_id=?", new String[] { tid });
			break;
		default:
			// If the URI doesn't match any of the known patterns, throw an
			// exception.
			throw new IllegalArgumentException("Unsupported URI : " + uri);
		}

		return res;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// -1 marks an unmatched URI, unlike 0 for a matched one that changed no rows.
		int res = -1;
		// Match URI
		switch (uriMatcher.match(uri)) {
		case DEVICE:
			final String macAddress = uri.getPathSegments().get(1);
			// Only a MAC segment is updated, always by MAC_Addr with the caller's selection
			// dropped. Any other segment writes nothing and returns 0.
			if (MacFilter.matcher(macAddress).matches()) {
				selection = "MAC_Addr = ?";
				selectionArgs = new String[] { uri.getPathSegments().get(1) };
				res = sqliteWRDB.update("TBL_DEVICES", values, selection,
						selectionArgs);
			} else {
				res = 0;
			}

			break;

		case TIMER:
			String field = "";
			final String devAddress = uri.getPathSegments().get(1);
			// A numeric segment 3 updates by timer_index, and the literal _id updates the row id
			// in segment 4, the form insert returns. Anything else updates every timer of the
			// device.
			if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
				field = "timer_index";

				selection = "dev_Addr = ? and " + field + " = ? ";
				selectionArgs = new String[] { devAddress,
						uri.getPathSegments().get(3) };
			} else if (uri.getPathSegments().get(3).equals("_id")) {
				field = uri.getPathSegments().get(3);
				selection = "dev_Addr = ? and " + field + " = ? ";
				selectionArgs = new String[] { devAddress,
						uri.getPathSegments().get(4) };
			} else {
				selection = "dev_Addr = ? ";
				selectionArgs = new String[] { devAddress };
			}

			res = sqliteWRDB.update("TBL_TIMERS", values, selection, selectionArgs);

			break;

		default:
			break;
		}

		return res;
	}

}
