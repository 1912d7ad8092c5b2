/*
 * Shows the timers stored for one device in a list, and lets the user open, add, enable or delete
 * them. The device address comes from the launching intent, and the timers live in the content
 * provider under DB_URI. Adding and editing both start TimerSetup with a 1-based timer tag, and
 * the adapter is refreshed when it returns. Before a timer is enabled, it and every other enabled
 * timer are expanded into per-weekday millisecond intervals with weekDuration, and the change is
 * refused if compareRepeart finds an overlap. Changes are written to the provider and announced
 * with a "SendCommand" broadcast. A registered "data updated" receiver refreshes the list, or
 * closes the screen, when this device's data changes.
 */
package com.BRARARA.S_EXTPLUG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;

@SuppressLint("NewApi")
public class TimerList extends Activity implements PTDBConstants {

	private static final String TAG = "TimerListActivity";
	private ListView listview = null;
	Button addButton;
	Button btn;
	String currentAddress;
	/**
	 * Built once in the static block; onReceive uses its codes to tell timer changes (0, 1, 3)
	 * apart from a device_ready change (2).
	 */
	private static final UriMatcher uriMatcher;
	private static final boolean D = false;
	/**
	 * compareRepeart loops to dayCount - 1, so it visits indices 0 to 6, the seven slots that
	 * weekDuration fills.
	 */
	private static final int dayCount = 8;
	int stTms_current;

	// implement receiver to get information if database changes
	private BroadcastReceiver myContentChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("data updated")) {
				Uri data;
				
				// get information which contains result of database changing
				data = intent
						.getParcelableExtra("Uri");
				// Provider Uris have the form PTDeviceCache/<address>/..., so path segment 1 is
				// the device address, and events for other devices are ignored.
				String changedAddress = data.getPathSegments().get(1);

				if (changedAddress.equals(currentAddress)) {
					// Uris that match none of the patterns return UriMatcher.NO_MATCH, hit no case
					// and change nothing.
					switch (uriMatcher.match(data)) {
					case 0:
					case 1:
					case 3:
						// if notify timers changed then update timers list
						((Timer_list_adapter) listview.getAdapter())
								.notifyDataSetChanged();
						break;

					// A device_ready change re-reads the device row and closes the screen if the
					// row is gone or device_ready is 0.
					case 2:
						data = Uri.withAppendedPath(DB_URI, changedAddress);
						Cursor cursor = getContentResolver().query(data, null,
								null, null, null);
						if (!cursor.moveToNext()) {
							// if device deleted then finish this activity
							cursor.close();
							finish();
							break;
						}

						if (cursor.getInt(cursor
								.getColumnIndex("device_ready")) == 0) {
							// if device is not ready then finish this activity.
							finish();
						}
						cursor.close();
						break;
					}
				}
			}
		}
	};

	// If a timer is selected in the list
	private AdapterView.OnItemClickListener timerListSelected = new AdapterView.OnItemClickListener() {
		// pos is the 0-based list position; TimerSetup gets pos + 1, the same numbering used in
		// timers/<n> Uris.
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id) {
			Intent i = new Intent(TimerList.this, TimerSetup.class);
			i.putExtra("device address", TimerList.this.currentAddress);
			i.putExtra("timer tag", pos + 1);
			i.putExtra("edit mode", "edit");
			startActivityForResult(i, 1);
		}
	};

	// If 'add new timer' button is clicked
	private View.OnClickListener btn_newTimerClicked = new View.OnClickListener() {
		public void onClick(View v) {
			int num;
			ContentResolver cr;
			Cursor cursor;
			Uri data;

			cr = getContentResolver();
			data = Uri.withAppendedPath(DB_URI, currentAddress
					+ "/timers/*");
			cursor = cr.query(data, null, null, null,
					"timer_index ASC");

			// Walks the cursor to its end; the decision below relies only on getCount.
			while (cursor.moveToNext()) {
			}

			// At most six timers are allowed; with three rows, for example, the new timer gets tag
			// 4.
			if (cursor.getCount() >= 6) {

				Toast.makeText(getApplicationContext(), "The number of timer shound be less than 6", Toast.LENGTH_SHORT).show();
				cursor.close();
			} else {

				num = cursor.getCount() + 1;
				Intent i = new Intent(TimerList.this, TimerSetup.class);
				i.putExtra("device address", TimerList.this.currentAddress);
				i.putExtra("timer tag", num);
				i.putExtra("edit mode", "new");
				startActivityForResult(i, 1);
				cursor.close();
			}
		}
	};

	// If a timer's enable toggle or delete button is clicked in timer list
	private Timer_list_adapter.timerSwitchEvent toggleButtonClicked = new Timer_list_adapter.timerSwitchEvent() {

		// pos is 1-based here: row pos - 1 of the query over all timers is read, and the row Uri
		// timers/<pos> is the one updated.
		public void enableButtonListener(View v, boolean isChecked, int pos) {

			int setupstTms, setupedTms;
			boolean enable_current, enable;

			byte repeat_current;
			// initiate repeat data for repeat information(each bit show repeat
			// information like a repeat AT weekday)
			int repeat;
			int stTms_current, edTms_current, temp_tag;
			int stTms, edTms;

			ContentResolver cr = getContentResolver();
			ContentValues cv = new ContentValues();
			Uri data = Uri.withAppendedPath(DB_URI, currentAddress);
			data = Uri.withAppendedPath(data, "timers");
			data = Uri.withAppendedPath(data, Integer.toString(pos));
			Uri timersUri = Uri.withAppendedPath(DB_URI, currentAddress
					+ "/timers/*"); // 타이머 개수 및 정보
			Cursor cursor = cr.query(timersUri, null, null, null, null);

			Log.d(TAG, "ischecked button false pos " + pos);
			cursor.moveToPosition(pos - 1);
			repeat_current = (byte) cursor.getInt(cursor
					.getColumnIndex("repeat"));
			stTms_current = cursor.getInt(cursor
					.getColumnIndex("start"));
			edTms_current = cursor.getInt(cursor.getColumnIndex("stop"));
			temp_tag = cursor
					.getInt(cursor.getColumnIndex("timer_index"));
			cursor.close();

			// A timer running past midnight has its stop moved forward one day (1440 minutes of
			// 60000 ms), so the interval stays increasing. For example, start 79,200,000 and stop
			// 7,200,000 give stop 93,600,000.
			if (stTms_current > edTms_current) {
				edTms_current += 1440 * 60000;
			}

			// Only switching a timer on is checked for overlap; switching it off is written
			// straight away.
			if (isChecked) {
				cursor = cr.query(timersUri, null, null, null, null);

				while (cursor.moveToNext()) {
					// The timer being toggled is recognised by its timer_index and is not compared
					// with itself.
					if (cursor.getInt(cursor.getColumnIndex("timer_index")) != temp_tag) {
						enable_current = (cursor
								.getInt(cursor
										.getColumnIndex("enable")) == 1) ? true
								: false;

						if (enable_current) { // 비교할 알람의 enable 이 참일때만
												// 비교한다.
							repeat = (byte) cursor.getInt(cursor
									.getColumnIndex("repeat"));
							stTms = cursor.getInt(cursor
									.getColumnIndex("start"));
							edTms = cursor.getInt(cursor
									.getColumnIndex("stop"));
							int stTmsMin = stTms / 60000;
							int edTmsMin = edTms / 60000;
							Log.d(TAG, "ischecked button false stTms "
									+ (stTmsMin / 60 + 8) + " "
									+ (stTmsMin % 60));
							Log.d(TAG,
									"ischecked button false setupedTms "
											+ (edTmsMin / 60 + 8) + " "
											+ (edTmsMin % 60));

							enable = enable_current;

							if (stTms > edTms) {
								edTms += 1440 * 60000;
							}
							setupstTms = stTms_current;
							setupedTms = edTms_current;
							int setupstTmsMin = setupstTms / 60000;
							int setupedTmsmIn = setupedTms / 60000;
							Log.d(TAG,
									"ischecked button false setupstTms "
											+ (setupstTmsMin / 60 + 8)
											+ " " + (setupstTmsMin % 60));
							Log.d(TAG,
									"ischecked button false setupedTms "
											+ (setupedTmsmIn / 60 + 8)
											+ " " + (setupedTmsmIn % 60));

							compareRepeart(weekDuration(repeat_current,
									setupstTms, setupedTms, isChecked),
									weekDuration(repeat, stTms, edTms,
											enable));
							// On an overlap the toggle is set back to off and a toast is shown,
							// and the handler returns before anything is written.
							if (compareRepeart(weekDuration(repeat_current,
									setupstTms, setupedTms, isChecked),
									weekDuration(repeat, stTms, edTms,
											enable))) {
								((ToggleButton) v).setChecked(false);
								Log.d(TAG, "ischecked button false");
								Toast.makeText(
										getApplicationContext(),
										"The action time overlap other timers",
										Toast.LENGTH_SHORT).show();
								cursor.close();
								return;

							} // if comparerepreat
						} // if enable.

					} // if other timer.

				} // while

				cursor.close();

			}

			// Stores the new state, refreshes the list, and broadcasts the row Uri with "o_update"
			// appended for the SendCommand listener.
			cv.put("enable", isChecked ? 1 : 0);
			cr.update(data, cv, null, null);
			((Timer_list_adapter) listview.getAdapter()).notifyDataSetChanged();
			postMessage(Uri.withAppendedPath(data,
					"o_update"));

			cursor = cr
					.query(Uri.withAppendedPath(DB_URI, currentAddress),
							null, null, null, null);

			// After any enable change, a device whose product_id is 1 also gets nfc_enable cleared
			// in its device row.
			cursor.moveToFirst();
			if (cursor.getInt(cursor.getColumnIndex("product_id")) == 1) {
				data = Uri.withAppendedPath(DB_URI, currentAddress);
				cv.clear();
				cv.put("nfc_enable", 0);
				cr.update(data, cv, null, null);
			}
			cursor.close();
		}

		// Deletes row timers/<pos>, broadcasts that Uri with "o_delete" appended, then refreshes
		// the list.
		public void deleteButtonListener(View v, int pos) {

			ContentResolver cr = getContentResolver();
			Uri data = Uri.withAppendedPath(DB_URI, currentAddress
					+ "/timers/" + pos);
			cr.delete(data, null, null);
			postMessage(Uri
					.withAppendedPath(data, "o_delete"));

			Timer_list_adapter la = ((Timer_list_adapter) listview.getAdapter());
			la.notifyDataSetChanged();
		}

	};

	static {
		// All patterns match provider notifications ending in i_update. Codes 0 and 1 lead to the
		// same refresh in onReceive.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*/timers/i_update", 3);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*/timers/*/i_update", 0);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*/timers/#/i_update", 1);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider",
				"PTDeviceCache/*/device_ready/i_update", 2);
	}

	/**
	 * One interval in milliseconds with its enable flag; compareRepeart treats a startTime of 0 as
	 * an empty slot.
	 */
	public class TimeStEt {
		int startTime;
		int endTime;
		boolean enable = false;
	}

	/**
	 * With flag 0 only days[0] receives the raw times. Otherwise bits 1 to 7 (values 2 to 128)
	 * select slots, and slot i is shifted by weekOffset(i + 1) whole days. For example, flag 6 on
	 * a weekDay of 3 fills slot 0 shifted 5 days and slot 1 shifted 6 days.
	 */
	private TimeStEt[] weekDuration(int flag, int startTime, int endTime,
			boolean enable) {
		TimeStEt[] days = new TimeStEt[7];
		int i;

		for (i = 0; i < 7; i++) {
			days[i] = new TimeStEt();
		}

		if (flag == 0) {
			days[0].startTime = startTime;
			days[0].endTime = endTime;
			days[0].enable = enable;
		} else {
			// bit 1 (value 2) is the first weekday, bit 7 the last
			int bit = 2;
			for (i = 0; i < 7; i++, bit <<= 1) {
				if ((bit & flag) != 0) {
					int week = weekOffset(i + 1);
					days[i].startTime = startTime + week * 1440 * 60000;
					days[i].endTime = endTime + week * 1440 * 60000;
					days[i].enable = enable;
				}
			}
		}
		return days;
	}

	// Timer 겹치는부분 체크
	private boolean compareRepeart(TimeStEt[] setupedAlarm,
			TimeStEt[] repeatAlarm) {
		boolean overlap = false;
		for (int i = 0; i < dayCount - 1; i++) {
			for (int j = 0; j < dayCount - 1; j++) {
				if (setupedAlarm[i].startTime != 0
						&& repeatAlarm[j].startTime != 0
						&& setupedAlarm[i].enable && repeatAlarm[j].enable) {
					if (setupedAlarm[i].startTime <= repeatAlarm[j].endTime
							&& setupedAlarm[i].endTime >= repeatAlarm[j].startTime) {
						overlap = true;

					}
				}
			}
		}
		return overlap;
	}

	/**
	 * Time.weekDay runs from 0 (Sunday) to 6. The result is the number of days from today forward
	 * to day i; it is 0 when i equals today, and 2 + 7 - 5 = 4 for i = 2 on day 5.
	 */
	private int weekOffset(int i) {
		Time mTime = new Time();
		int currDayOfWeek;
		int offsetweek;
		mTime.setToNow();

		currDayOfWeek = mTime.weekDay;

		if (currDayOfWeek <= i) {
			offsetweek = i - currDayOfWeek;
		} else {
			offsetweek = i + 7 - currDayOfWeek;
		}
		return offsetweek;
	}

	/**
	 * Sends the Uri in a "SendCommand" broadcast; the adapter is not touched here, so callers
	 * refresh it themselves.
	 */
	private void postMessage(Uri uri) {
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.putExtra("Uri", uri);
		sendBroadcast(i);
	}

	// Life-cycle related operations
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.browse_app_list); //xml 그대로 적용
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.activity_test_title_bar);
		TextView tView = (TextView)findViewById(R.id.titleitem);
		tView.setText("Timers List");
		

		addButton = (Button) findViewById(R.id.addbutton);
		Button editButton = (Button) findViewById(R.id.editButton);
		editButton.setVisibility(View.INVISIBLE);
		
		addButton.setBackgroundResource((android.R.drawable.ic_menu_add));

		// The launching intent must carry a "device address" extra.
		currentAddress = (String) getIntent().getExtras().get(
				"device address");
		listview = (ListView) findViewById(R.id.listviewApp);

		Timer_list_adapter la = new Timer_list_adapter(this, currentAddress);
		// The toggle and delete callbacks are attached before the adapter is set on the list.
		la.setTimerSwtichEvent(toggleButtonClicked);
		listview.setAdapter(la);

		// regist receiver to get notification when table changes
		registerReceiver(myContentChangeReceiver, new IntentFilter(
				"data updated"));

		ContentValues tc = new ContentValues();
		// query all timers of this device
		Uri timersUri;
		Cursor cursor;
		timersUri = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/*");
		cursor = getContentResolver().query(timersUri, null, null, null, null);

		cursor.moveToNext();

		// Each of the first six rows is compared with the rows after it, since moveToNext
		// continues from pos. Both sides use their stored enable flags; of two enabled timers that
		// overlap, the earlier one is switched off and sent to the plug.
		for (int pos = 0; pos < 6; pos++) {
			if (cursor.moveToPosition(pos)) {
				cursor.moveToPosition(pos);
				int temp_tag = cursor.getInt(cursor
						.getColumnIndex("timer_index"));
				int repeat_current = (byte) cursor.getInt(cursor
						.getColumnIndex("repeat"));
				int stTms_current = cursor.getInt(cursor
						.getColumnIndex("start"));
				int edTms_current = cursor.getInt(cursor
						.getColumnIndex("stop"));
				boolean enable_current = cursor.getInt(cursor
						.getColumnIndex("enable")) == 1 ? true : false;
				int setupstTms, setupedTms;
				boolean enable;
				int repeat;
				int stTms, edTms;

				if (stTms_current > edTms_current) {
					edTms_current += 1440 * 60000;
				}
				while (cursor.moveToNext()) {
					if (cursor
							.getInt(cursor.getColumnIndex("timer_index")) != temp_tag) {
						repeat = (byte) cursor.getInt(cursor
								.getColumnIndex("repeat"));
						stTms = cursor.getInt(cursor
								.getColumnIndex("start"));
						edTms = cursor.getInt(cursor
								.getColumnIndex("stop"));
						enable = cursor.getInt(cursor
								.getColumnIndex("enable")) == 1 ? true
								: false;
						if (stTms > edTms) {
							edTms += 1440 * 60000;
						}
						setupstTms = stTms_current;
						setupedTms = edTms_current;
						compareRepeart(weekDuration(repeat_current,
								setupstTms, setupedTms, enable_current),
								weekDuration(repeat, stTms, edTms, enable));
						if (compareRepeart(
								weekDuration(repeat_current, setupstTms,
										setupedTms, enable_current),
								weekDuration(repeat, stTms, edTms, enable))) {
							tc.put("enable", 0);
							Uri overlapping = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/" + temp_tag);
							getContentResolver().update(overlapping, tc, null, null);
							postMessage(Uri.withAppendedPath(overlapping, "o_update"));
							Log.d(TAG, "ischecked-timer enable");
						}// if compareRepeater
					}// if other timer
				}// while
			}// if cursor
		}// for
		cursor.close();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myContentChangeReceiver);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.timer_edit, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Click listeners are attached here rather than in onCreate.
		listview.setOnItemClickListener(timerListSelected);
		addButton.setOnClickListener(btn_newTimerClicked);
		
		ImageButton btn_home = (ImageButton)findViewById(R.id.btn_home);
		
		btn_home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		// The info-styled button uses the shared help listener from PTGlobalVar.
		btn_home.setOnClickListener(PTGlobalVar.helpEnterButton);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes on every return from TimerSetup, whatever its result.
		Timer_list_adapter la = ((Timer_list_adapter) listview.getAdapter());
		la.notifyDataSetChanged();
	}
}
