package com.BRARARA.S_EXTPLUG;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Time;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Test helpers: rows in the device store, the app's broadcasts, results between screens. */
public final class Rows {
	public static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	public static Uri at(String path) {
		return Uri.withAppendedPath(PTDBConstants.DB_URI, path);
	}

	public static void device(String mac, String name, int pid, int ready) {
		ContentValues cv = new ContentValues();
		cv.put("MAC_Addr", mac);
		cv.put("device_name", name);
		cv.put("product_id", pid);
		cv.put("device_ready", ready);
		cr().insert(at(mac), cv);
	}

	public static void set(String mac, String column, Object value) {
		ContentValues cv = new ContentValues();
		if (value instanceof byte[]) {
			cv.put(column, (byte[]) value);
		} else {
			cv.put(column, (Integer) value);
		}
		cr().update(at(mac), cv, null, null);
	}

	/** A timer as the app stores it: start and stop as Time millis of 1970-01-01 at that hour and minute. */
	public static void timer(String mac, int index, String name, int repeat, int startMin, int endMin, int enable) {
		ContentValues cv = new ContentValues();
		cv.put("dev_Addr", mac);
		cv.put("timer_index", index);
		cv.put("timer_name", name);
		cv.put("repeat", repeat);
		cv.put("start", millis(startMin));
		cv.put("stop", millis(endMin));
		cv.put("enable", enable);
		cr().insert(at(mac + "/timers/*"), cv);
	}

	public static long millis(int minutes) {
		Time t = new Time();
		t.hour = minutes / 60;
		t.minute = minutes % 60;
		return t.toMillis(false);
	}

	/** The first row at the URI, or null. */
	public static ContentValues row(Uri uri) {
		Cursor c = cr().query(uri, null, null, null, null);
		ContentValues cv = null;
		if (c.moveToNext()) {
			cv = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, cv);
		}
		c.close();
		return cv;
	}

	public static int count(Uri uri) {
		Cursor c = cr().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The Uris of the broadcasts sent with this action, as strings. */
	public static List<String> sent(String action) {
		List<String> uris = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				uris.add(String.valueOf(i.getParcelableExtra("Uri")));
			}
		}
		return uris;
	}

	/** Waits, running the main looper, until the condition holds; at most ten seconds. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Hands the result of the callee to the caller that started it for a result. */
	public static void returnTo(Activity caller, Activity callee) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}
}
