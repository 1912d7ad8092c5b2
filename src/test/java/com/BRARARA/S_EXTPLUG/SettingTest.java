/*
 * Drives Setting, PasswActivity and HelpView, handing results between screens with Rows.returnTo.
 * The settings test renames a device through TimerNameEdit and switches its PIN on through
 * PasswActivity and off again, checking the row and the "SendCommand" broadcasts. The PIN test
 * checks the two-entry confirmation and the back key. The help tests check the page count for each
 * calling screen and the images of live pages after the activity is recreated.
 */
package com.BRARARA.S_EXTPLUG;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The device settings, the PIN entry and the help pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private static final String MAC = "00:11:22:33:44:55";

	/**
	 * Builds the first row of the given list straight from its adapter.
	 */
	private static View row(Setting s, int listId) {
		ListView lv = s.findViewById(listId);
		return lv.getAdapter().getView(0, null, lv);
	}

	/**
	 * Sets each entry in turn, so one call with two strings gives a first entry and its
	 * confirmation.
	 */
	private static PasswActivity type(PasswActivity p, String... entries) {
		EditText et = p.findViewById(R.id.et_password);
		for (String e : entries) {
			et.setText(e);
		}
		return p;
	}

	private static PasswActivity pinEntry(Intent i) {
		return Robolectric.buildActivity(PasswActivity.class, i).setup().get();
	}

	@Test
	public void settingsRenameThePlugAndSwitchItsPin() {
		Rows.device(MAC, "Desk", 1, 1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Setting.class).putExtra("device address", MAC);
		Setting s = Robolectric.buildActivity(Setting.class, i).setup().get();
		assertEquals(R.drawable.product_a, shadowOf(((ImageView) s.findViewById(R.id.custom_Image)).getDrawable()).getCreatedFromResId());
		assertEquals("Desk", ((TextView) row(s, R.id.list1).findViewById(R.id.tv_2)).getText().toString());

		((ListView) s.findViewById(R.id.list1)).performItemClick(null, 0, 0);
		// The rename screen is built from the intent Setting started for a result; peeking leaves
		// that intent queued so Rows.returnTo can take it later.
		TimerNameEdit edit = Robolectric.buildActivity(TimerNameEdit.class, shadowOf(s).peekNextStartedActivityForResult().intent).setup().get();
		EditText et = edit.findViewById(R.id.et_name);
		assertEquals("Desk", et.getText().toString());
		et.setText("Lamp");
		// Releasing Enter confirms the new name, and returnTo then delivers the result to Setting,
		// which stores and shows it.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Rows.returnTo(s, edit);
		assertEquals("Lamp", Rows.row(Rows.at(MAC)).getAsString("device_name"));
		assertEquals("Lamp", ((TextView) row(s, R.id.list1).findViewById(R.id.tv_2)).getText().toString());

		row(s, R.id.list2).findViewById(R.id.btn_switch).performClick();
		// Switching the PIN on asks for it twice, and "4711" is stored one byte per digit as {4,
		// 7, 1, 1}.
		PasswActivity pin = type(pinEntry(shadowOf(s).peekNextStartedActivityForResult().intent), "4711", "4711");
		Rows.returnTo(s, pin);
		ContentValues dev = Rows.row(Rows.at(MAC));
		assertEquals(1, (int) dev.getAsInteger("PIN_enable"));
		assertArrayEquals(new byte[] {4, 7, 1, 1}, dev.getAsByteArray("PIN_code"));

		// Switching the PIN off needs no entry and sets PIN_enable to 0 at once.
		row(s, R.id.list2).findViewById(R.id.btn_switch).performClick();
		assertEquals(0, (int) Rows.row(Rows.at(MAC)).getAsInteger("PIN_enable"));
		String at = Rows.at(MAC) + "/";
		// Turning the PIN on sends PIN_enable before PIN_code.
		assertEquals(Arrays.asList(at + "device_name/o_update", at + "PIN_enable/o_update", at + "PIN_code/o_update",
				at + "PIN_enable/o_update"), Rows.sent("SendCommand"));
	}

	@Test
	public void pinEntryAsksAgainWhenTheTwoEntriesDifferAndBackCancels() {
		PasswActivity pin = type(pinEntry(new Intent()), "1234", "1243");
		// Entries that differ show "password error" and keep the screen open for another pair.
		assertEquals("password error", ((TextView) pin.findViewById(R.id.tv_title)).getText().toString());
		assertFalse(pin.isFinishing());
		type(pin, "5678", "5678");
		// A confirmed PIN finishes with result code 3, with the digits as bytes under "pindata".
		assertEquals(3, shadowOf(pin).getResultCode());
		assertArrayEquals(new byte[] {5, 6, 7, 8}, shadowOf(pin).getResultIntent().getByteArrayExtra("pindata"));

		pin = pinEntry(new Intent());
		// The back key gives result code 2, with enableFlag false.
		pin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(pin).getResultCode());
		assertFalse(shadowOf(pin).getResultIntent().getBooleanExtra("enableFlag", true));
	}

	private static ViewPager help(String caller) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HelpView.class).putExtra(PTGlobalVar.KEY_CLASS_SHORT_NAME, caller);
		return Robolectric.buildActivity(HelpView.class, i).setup().get().findViewById(R.id.vPager);
	}

	@Test
	public void helpShowsThePagesOfTheCallingScreen() {
		// The MainPage count is checked with currentPID at 2.
		PTGlobalVar.currentPID = 2;
		ViewPager pager = help("MainPage");
		assertEquals(4, pager.getAdapter().getCount());
		ImageView first = (ImageView) pager.getAdapter().instantiateItem(pager, 0);
		assertEquals(R.drawable.info_strip_01, shadowOf(first.getDrawable()).getCreatedFromResId());
		assertEquals(2, help("Setting").getAdapter().getCount());
		assertEquals(3, help("TimerList").getAdapter().getCount());
		assertEquals(4, help("DeviceListActivity").getAdapter().getCount());
	}

	/**
	 * Collects the resource ids of the images on the pager's child views, so duplicates collapse
	 * into one entry.
	 */
	private static Set<Integer> shown(ViewPager pager) {
		Set<Integer> images = new HashSet<>();
		for (int c = 0; c < pager.getChildCount(); c++) {
			images.add(shadowOf(((ImageView) pager.getChildAt(c)).getDrawable()).getCreatedFromResId());
		}
		return images;
	}

	@Test
	public void helpRestoredOnALaterPageKeepsEachLivePageItsOwnImage() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HelpView.class).putExtra(PTGlobalVar.KEY_CLASS_SHORT_NAME, "DeviceListActivity");
		ActivityController<HelpView> help = Robolectric.buildActivity(HelpView.class, i).setup();
		((ViewPager) help.get().findViewById(R.id.vPager)).setCurrentItem(2, false);
		// The pager was moved to page 2 without animation before recreate, and the restored pager
		// must come back on that page.
		ViewPager pager = help.recreate().get().findViewById(R.id.vPager);
		assertEquals(2, pager.getCurrentItem());
		// Paging back and forth rebinds the neighbouring pages; the three live children must then
		// show three distinct images.
		pager.setCurrentItem(1, false);
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(1, false);
		assertEquals(new HashSet<>(Arrays.asList(R.drawable.info_wall_tap_01, R.drawable.info_wall_tap_02, R.drawable.info_wall_tap_09)),
				shown(pager));
	}
}
