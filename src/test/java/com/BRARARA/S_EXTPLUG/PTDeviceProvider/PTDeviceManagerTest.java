/*
 * Exercises the device content provider through the app's ContentResolver, using the URI shapes
 * the app builds: DB_URI plus a MAC, "*", a numeric id, or MAC/timers/ followed by an index, "*"
 * or _id/ and a row id. Devices and timers are inserted with helpers, then counts, single rows and
 * update or delete counts are checked. Further tests confirm that deleting a device takes its
 * timers with it, that an upgrade adds columns, and that unknown URIs throw.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceProvider;

import static com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants.DB_DEVICE_URI;
import static com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants.DB_URI;
import static com.BRARARA.S_EXTPLUG.Rows.at;
import static com.BRARARA.S_EXTPLUG.Rows.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.BRARARA.S_EXTPLUG.Rows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device store through getContentResolver(), by the URI shapes the app uses. */
@RunWith(RobolectricTestRunner.class)
public class PTDeviceManagerTest {
	private static final String MAC = "00:11:22:33:44:55";
	private static final String OTHER = "66:77:88:99:AA:BB";
	/**
	 * The counts in the tests assume the store is empty when each test begins.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	private void device(String mac) {
		ContentValues cv = new ContentValues();
		cv.put("MAC_Addr", mac);
		// Only the MAC is given, so the other columns take the store's defaults, such as the name
		// "S-ExtPlug" and product id 1.
		cr.insert(at(mac), cv);
	}

	private void timer(String mac, int index, String name) {
		// Repeat 0, start minute 60, stop minute 90, not enabled.
		Rows.timer(mac, index, name, 0, 60, 90, 0);
	}

	private static String one(Uri uri, String column) {
		return Rows.row(uri).getAsString(column);
	}

	@Test
	public void devicesAreStoredQueriedAndUpdatedByMac() {
		device(MAC);
		device(OTHER);
		assertEquals("S-ExtPlug", one(at(MAC), "device_name"));
		assertEquals("1", one(at(MAC), "product_id"));
		// The "*" segment lists every device.
		assertEquals(2, count(at("*")));

		ContentValues cv = new ContentValues();
		cv.put("device_name", "Desk");
		assertEquals(1, cr.update(at(MAC), cv, null, null));
		// The base device URI with a selection on MAC_Addr reaches the same row as the MAC path.
		Cursor c = cr.query(DB_DEVICE_URI, null, "MAC_Addr= ?", new String[] {MAC}, null);
		c.moveToNext();
		assertEquals("Desk", c.getString(c.getColumnIndex("device_name")));
		assertEquals(1, c.getCount());
		c.close();
		assertEquals("S-ExtPlug", one(at(OTHER), "device_name"));
	}

	@Test
	public void timersAreKeptPerDeviceByIndexAndById() {
		device(MAC);
		timer(MAC, 1, "Morning");
		timer(MAC, 2, "Evening");
		// OTHER has no device row, yet its timer is stored and kept apart from MAC's timers.
		timer(OTHER, 1, "Elsewhere");
		assertEquals(2, count(at(MAC + "/timers/*")));
		assertEquals("Evening", one(at(MAC + "/timers/2"), "timer_name"));

		ContentValues cv = new ContentValues();
		cv.put("enable", 1);
		assertEquals(1, cr.update(at(MAC + "/timers/1"), cv, null, null));
		assertEquals("1", one(at(MAC + "/timers/1"), "enable"));
		assertEquals("0", one(at(MAC + "/timers/2"), "enable"));

		String id = one(at(MAC + "/timers/2"), "_id");
		cv.clear();
		cv.put("timer_index", 5);
		// The _id path addresses the timer by row id, so its timer_index itself can be changed;
		// afterwards the timer is found at index 5.
		assertEquals(1, cr.update(at(MAC + "/timers/_id/" + id), cv, null, null));
		assertEquals("Evening", one(at(MAC + "/timers/5"), "timer_name"));

		cv.clear();
		cv.put("enable", 0);
		// The "*" segment under timers updates both of MAC's timers and none of OTHER's.
		assertEquals(2, cr.update(at(MAC + "/timers/*"), cv, null, null));

		assertEquals(1, cr.delete(at(MAC + "/timers/1"), null, null));
		assertEquals(1, count(at(MAC + "/timers/*")));
		assertEquals(1, count(at(OTHER + "/timers/*")));
	}

	@Test
	public void deletingADeviceDeletesItsTimers() {
		device(MAC);
		timer(MAC, 1, "Morning");
		device(OTHER);
		timer(OTHER, 1, "Elsewhere");
		cr.delete(at(MAC), null, null);
		assertEquals(0, count(at(MAC)));
		assertEquals(0, count(at(MAC + "/timers/*")));
		assertEquals(1, count(at(OTHER)));
		assertEquals(1, count(at(OTHER + "/timers/*")));
	}

	@Test
	public void aDeviceIsFoundByItsIdAlsoFromTen() {
		for (int i = 0; i < 10; i++) {
			device(String.format("00:11:22:33:44:%02X", i));
		}
		// A numeric segment is a row id: in the fresh table the tenth device inserted, whose MAC
		// ends in 09, answers at "10", so a two-digit id is read whole.
		assertEquals(1, count(at("10")));
		assertEquals("00:11:22:33:44:09", one(at("10"), "MAC_Addr"));
	}

	@Test
	public void anUpgradeAddsItsColumnsToTheDeviceTable() {
		device(MAC);
		// Opening the helper at DB_UPGRADE_VERSION over the existing database runs the upgrade,
		// and the device stored before must survive it.
		SQLiteDatabase db = new PTDBHelper(RuntimeEnvironment.getApplication(), PTDBConstants.DB_UPGRADE_VERSION).getWritableDatabase();
		assertEquals(PTDBConstants.DB_UPGRADE_VERSION, db.getVersion());
		Cursor c = db.query(PTDBConstants.TABLE_NAME, null, null, null, null, null, null);
		for (String column : new String[] {"reminder", "type", "memo", "created_dt"}) {
			assertTrue(column, c.getColumnIndex(column) >= 0);
		}
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void anUpdateWhoseSegmentIsNoMacChangesNothing() {
		device(MAC);
		ContentValues cv = new ContentValues();
		cv.put("device_name", "All");
		// On update a "*" segment matches no device, so nothing is renamed and 0 is returned.
		assertEquals(0, cr.update(at("*"), cv, null, null));
		assertEquals("S-ExtPlug", one(at(MAC), "device_name"));
	}

	@Test
	public void anUnknownUriThrows() {
		assertThrows(IllegalArgumentException.class, () -> cr.query(Uri.parse("content://" + PTDBConstants.AUTHORITY + "/other/x"), null, null, null, null));
		// Deleting at the bare DB_URI throws as well.
		assertThrows(IllegalArgumentException.class, () -> cr.delete(DB_URI, null, null));
	}
}
