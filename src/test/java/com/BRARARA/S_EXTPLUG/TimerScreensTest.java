/*
 * Robolectric tests for the timer screens of one device address. Each test seeds rows through Rows
 * and opens an activity with open, which packs alternating extra names and values into the
 * launching Intent. It then clicks views or sends keys and checks row text, toasts, stored
 * columns, results or started activities, and the commands Rows.sent reports. Rows are read back
 * by content URI: MAC, then /timers/ and the index. In repeat masks Monday is 0x02, Tuesday 0x04,
 * Saturday 0x40 and Sunday 0x80.
 */
package com.BRARARA.S_EXTPLUG;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The timer list, the timer setup, the name edit and the repeat days. */
@RunWith(RobolectricTestRunner.class)
public class TimerScreensTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Toast text that both the list's on/off toggle and the setup's save button show when a timer
	 * would overlap another.
	 */
	private static final String OVERLAP = "The action time overlap other timers";

	/**
	 * Extras come as name, value pairs: an Integer becomes an int extra, a Byte a byte extra, and
	 * any other value is cast to String, so an odd count or another type throws. setup() takes the
	 * activity through create, start and resume before it is returned.
	 */
	private static <T extends Activity> T open(Class<T> cls, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			if (v instanceof Integer) {
				i.putExtra((String) extras[k], (int) (Integer) v);
			} else if (v instanceof Byte) {
				i.putExtra((String) extras[k], (byte) (Byte) v);
			} else {
				i.putExtra((String) extras[k], (String) v);
			}
		}
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * Asks the adapter for a new row view with no recycled view, so the row reflects the adapter's
	 * current data but is not the one on screen.
	 */
	private static View row(Activity a, int listId, int position) {
		ListView lv = a.findViewById(listId);
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Unboxes the enable column, so a missing row or a null column throws a NullPointerException.
	 */
	private static int enable(int index) {
		return Rows.row(Rows.at(MAC + "/timers/" + index)).getAsInteger("enable");
	}

	@Test
	public void timerListShowsEnablesDeletesAndAddsTimers() {
		Rows.device(MAC, "Desk", 2, 1);
		// Arguments as the assertions read them: index, name, repeat mask, start and end in
		// minutes of the day, enable; Evening's 08:30 to 09:30 overlaps Morning's 08:00 to 09:00
		// on the same days.
		Rows.timer(MAC, 1, "Morning", 0x06, 8 * 60, 9 * 60, 1);
		Rows.timer(MAC, 2, "Evening", 0x06, 8 * 60 + 30, 9 * 60 + 30, 0);
		TimerList list = open(TimerList.class, "device address", MAC);

		View morning = row(list, R.id.listviewApp, 0);
		assertEquals("Morning", text(morning, R.id.tx_name));
		// The optional 0 accepts both 8:00 and 08:00, whichever hour format the time is shown in.
		assertTrue(text(morning, R.id.tx_start).matches("Turn on at 0?8:00.*"));
		assertTrue(text(morning, R.id.tx_end).matches("Turn off at 0?9:00.*"));
		assertEquals(" Mon Tue", text(morning, R.id.tx_week));
		assertTrue(((ToggleButton) morning.findViewById(R.id.clock_onoff)).isChecked());

		ToggleButton evening = row(list, R.id.listviewApp, 1).findViewById(R.id.clock_onoff);
		// Evening would run while the enabled Morning runs, so the toggle is refused: it stays
		// unchecked and its stored enable stays 0.
		evening.performClick();
		assertEquals(OVERLAP, ShadowToast.getTextOfLatestToast());
		assertFalse(evening.isChecked());
		assertEquals(0, enable(2));

		((ToggleButton) morning.findViewById(R.id.clock_onoff)).performClick();
		evening.performClick();
		assertEquals(0, enable(1));
		assertEquals(1, enable(2));
		morning.findViewById(R.id.btn_delete).performClick();
		assertNull(Rows.row(Rows.at(MAC + "/timers/1")));
		// The refused toggle sent nothing; only the two accepted toggles and the delete are
		// recorded, in that order.
		assertEquals(Arrays.asList(Rows.at(MAC + "/timers/1/o_update").toString(), Rows.at(MAC + "/timers/2/o_update").toString(),
				Rows.at(MAC + "/timers/1/o_delete").toString()), Rows.sent("SendCommand"));

		list.findViewById(R.id.addbutton).performClick();
		Intent setup = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(TimerSetup.class.getName(), setup.getComponent().getClassName());
		assertEquals("new", setup.getStringExtra("edit mode"));
		assertEquals(2, setup.getIntExtra("timer tag", 0));
	}

	@Test
	public void timerListShowsTimesStoredAsEpochMillis() {
		Rows.device(MAC, "Desk", 2, 1);
		// Only hour and minute are set, so seconds and milliseconds keep the current time, which
		// the patterns below ignore; stop is 30 × 60000 = 1,800,000 ms later, 08:00.
		Calendar on = Calendar.getInstance();
		on.set(Calendar.HOUR_OF_DAY, 7);
		on.set(Calendar.MINUTE, 30);
		ContentValues cv = new ContentValues();
		cv.put("dev_Addr", MAC);
		cv.put("timer_index", 1);
		cv.put("timer_name", "Today");
		cv.put("start", on.getTimeInMillis());
		cv.put("stop", on.getTimeInMillis() + 30 * 60000);
		// Columns are written by name through the content resolver, with start and stop as epoch
		// milliseconds of today.
		Rows.cr().insert(Rows.at(MAC + "/timers/*"), cv);
		View today = row(open(TimerList.class, "device address", MAC), R.id.listviewApp, 0);
		assertTrue(text(today, R.id.tx_start).matches("Turn on at 0?7:30.*"));
		assertTrue(text(today, R.id.tx_end).matches("Turn off at 0?8:00.*"));
	}

	@Test
	public void timerListAddsNoSeventhTimer() {
		Rows.device(MAC, "Desk", 1, 1);
		for (int i = 1; i <= 6; i++) {
			// For i = 6 this gives 06:00 to 06:30, so the six timers never overlap.
			Rows.timer(MAC, i, "T" + i, 0, i * 60, i * 60 + 30, 0);
		}
		TimerList list = open(TimerList.class, "device address", MAC);
		list.findViewById(R.id.addbutton).performClick();
		assertEquals("The number of timer shound be less than 6", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivityForResult());
	}

	@Test
	public void timerSetupSavesANewTimerAndAnEditedOne() {
		Calendar now = Calendar.getInstance();
		// Fixes the clock at 10:00:00 so the new timer's defaults are known: start 10 × 60 = 600
		// minutes and stop 605, compared through Rows.millis.
		now.set(2026, Calendar.DECEMBER, 16, 10, 0, 0);
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		Rows.device(MAC, "Desk", 2, 1);
		TimerSetup setup = open(TimerSetup.class, "device address", MAC, "timer tag", 1, "edit mode", "new");
		assertEquals("New Timer", text(row(setup, R.id.list, 0), R.id.tx_content));
		assertEquals("Never", text(row(setup, R.id.list, 1), R.id.tx_content));
		setup.findViewById(R.id.editButton).performClick();
		assertEquals(Rows.millis(10 * 60), (long) Rows.row(Rows.at(MAC + "/timers/1")).getAsLong("start"));
		assertEquals(Rows.millis(10 * 60 + 5), (long) Rows.row(Rows.at(MAC + "/timers/1")).getAsLong("stop"));
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

		setup = open(TimerSetup.class, "device address", MAC, "timer tag", 1, "edit mode", "edit");
		((ListView) setup.findViewById(R.id.list)).performItemClick(null, 1, 0);
		// Position 1 is the repeat row; peek leaves the started intent queued, and WeekSetup is
		// built from it here because Robolectric does not launch started activities.
		WeekSetup week = Robolectric.buildActivity(WeekSetup.class, shadowOf(setup).peekNextStartedActivityForResult().intent).setup().get();
		// Rows 5 and 6 tick Saturday and Sunday: 0x40 | 0x80 = 0xC0, shown as Weekend.
		row(week, R.id.list, 5).findViewById(R.id.ck_en).performClick();
		row(week, R.id.list, 6).findViewById(R.id.ck_en).performClick();
		week.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Rows.returnTo(setup, week);
		assertEquals("Weekend", text(row(setup, R.id.list, 1), R.id.tx_content));
		setup.findViewById(R.id.editButton).performClick();
		assertEquals(0xC0, (int) Rows.row(Rows.at(MAC + "/timers/1")).getAsInteger("repeat"));
		// The new timer went out as an insert and the edited one as an update.
		assertEquals(Arrays.asList(Rows.at(MAC + "/timers/1/o_insert").toString(), Rows.at(MAC + "/timers/1/o_update").toString()),
				Rows.sent("SendCommand"));
	}

	@Test
	public void timerSetupRefusesOverlapsAndAnEmptySpan() {
		Rows.device(MAC, "Desk", 2, 1);
		Rows.timer(MAC, 1, "Morning", 0x06, 8 * 60, 9 * 60, 1);
		// Evening's mask 0x04 shares Tuesday with Morning's 0x06, so 08:30 to 09:00 still overlaps
		// even though Evening is disabled.
		Rows.timer(MAC, 2, "Evening", 0x04, 8 * 60 + 30, 9 * 60 + 30, 0);
		// Noon starts and ends at 12:00, a zero-length span.
		Rows.timer(MAC, 3, "Noon", 0, 12 * 60, 12 * 60, 0);
		TimerSetup setup = open(TimerSetup.class, "device address", MAC, "timer tag", 2, "edit mode", "edit");
		setup.findViewById(R.id.editButton).performClick();
		assertEquals(OVERLAP, ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());

		setup = open(TimerSetup.class, "device address", MAC, "timer tag", 3, "edit mode", "edit");
		setup.findViewById(R.id.editButton).performClick();
		assertEquals("The start time should be less than end time", ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		// Neither refusal sent a command.
		assertEquals(Collections.emptyList(), Rows.sent("SendCommand"));
	}

	/**
	 * Opens the name edit with Old prefilled, replaces the text and sends an Enter key-up straight
	 * to the field.
	 */
	private static TimerNameEdit enter(String name) {
		TimerNameEdit edit = open(TimerNameEdit.class, "namedata", "Old");
		EditText et = edit.findViewById(R.id.et_name);
		assertEquals("Old", et.getText().toString());
		et.setText(name);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return edit;
	}

	@Test
	public void nameEditReturnsTheNameBytesOnEnter() {
		TimerNameEdit edit = enter("Lamp");
		assertTrue(edit.isFinishing());
		// The result code is 1, not RESULT_OK, and the name comes back as the bytes
		// String.getBytes() gives.
		assertEquals(1, shadowOf(edit).getResultCode());
		assertArrayEquals("Lamp".getBytes(), shadowOf(edit).getResultIntent().getByteArrayExtra("namedata"));
	}

	@Test
	public void nameEditRefusesBlankAndWideNamesAndCutsAt16() {
		// Blank text and a name with the non-ASCII ä keep the screen open; the long name is cut to
		// its first 16 characters, A very long time.
		assertFalse(enter("   ").isFinishing());
		assertFalse(enter("Lämpchen").isFinishing());
		TimerNameEdit edit = enter("A very long timer name");
		assertEquals("A very long time", new String(shadowOf(edit).getResultIntent().getByteArrayExtra("namedata")));
	}

	@Test
	public void weekSetupShowsTheMaskAndReturnsTheNewOne() {
		// Mask 0x06 ticks Monday and Tuesday, rows 0 and 1, so row i stands for bit i + 1.
		WeekSetup week = open(WeekSetup.class, "weekdata", (byte) 0x06);
		String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
		for (int i = 0; i < 7; i++) {
			View r = row(week, R.id.list, i);
			assertEquals(days[i], text(r, R.id.tx_title));
			assertEquals(i < 2, ((CheckBox) r.findViewById(R.id.ck_en)).isChecked());
		}
		// Unticking Monday (0x02) and ticking Sunday (0x80) turns 0x06 into 0x84, which the back
		// key returns with result code 2.
		row(week, R.id.list, 0).findViewById(R.id.ck_en).performClick();
		row(week, R.id.list, 6).findViewById(R.id.ck_en).performClick();
		week.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(week).getResultCode());
		assertEquals((byte) 0x84, shadowOf(week).getResultIntent().getByteExtra("weekdata", (byte) 0));
	}
}
