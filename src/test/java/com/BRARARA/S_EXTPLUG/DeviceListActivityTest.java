/*
 * Drives the device list screen under Robolectric over rows placed in the store with Rows, with
 * Phone switched on before each test and shut down after it. Helpers open the activity, build row
 * views straight from the list adapter, click rows and answer the PIN dialog. Each test then
 * checks the rows shown, which screen is started with which extras, or the toast.
 */
package com.BRARARA.S_EXTPLUG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The device list and opening a plug from it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	private static final String DESK = "00:11:22:33:44:55";
	private static final String HALL = "66:77:88:99:AA:BB";
	/**
	 * Set by open() and read by row() and click(), so open() must run before either of them.
	 */
	private DeviceListActivity list;

	@Before
	public void setUp() {
		Phone.switchOn();
	}

	@After
	public void tearDown() {
		Phone.shutdown();
	}

	private DeviceListActivity open() {
		list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		return list;
	}

	private View row(int position) {
		ListView lv = list.findViewById(R.id.deviceList);
		// Builds a fresh row view from the adapter with no view to reuse, so it shows the current
		// data without the ListView being laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the latest dialog, the PIN prompt, and presses OK; idling the main looper afterwards
	 * lets work posted by the click run before the caller asserts.
	 */
	private static void ok(String pinText) {
		AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.pinEdit)).setText(pinText);
		pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int position) {
		ListView lv = list.findViewById(R.id.deviceList);
		// The clicked view is the adapter-built row for that position, and the id passed is 0.
		lv.performItemClick(row(position), position, 0);
	}

	@Test
	public void showsTheStoredDevicesReadyFirst() {
		// Hall is stored first, with a blank name and not ready, and Desk second and ready; Desk
		// still comes out as row 0, and the blank name shows as the default "S-ExtPlug".
		Rows.device(HALL, " ", 1, 0);
		Rows.device(DESK, "Desk", 2, 1);
		open();

		assertEquals("1.0", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(View.VISIBLE, list.findViewById(R.id.deviceList).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.no_device).getVisibility());
		View desk = row(0);
		assertEquals("Desk", text(desk, R.id.tx_devicename));
		assertEquals("Address : " + DESK, text(desk, R.id.tx_mac));
		assertEquals("Connected", text(desk, R.id.tx_status));
		// Product 2 draws product_b here, while product 1 on the hall row draws product_a.
		assertEquals(R.drawable.product_b, shadowOf(((ImageView) desk.findViewById(R.id.iv_device)).getDrawable()).getCreatedFromResId());
		View hall = row(1);
		assertEquals("S-ExtPlug", text(hall, R.id.tx_devicename));
		assertEquals("Disconnected", text(hall, R.id.tx_status));
		assertEquals(R.drawable.product_a, shadowOf(((ImageView) hall.findViewById(R.id.iv_device)).getDrawable()).getCreatedFromResId());

		list.findViewById(R.id.btn_home).performClick();
		// The help screen is told which screen called it through KEY_CLASS_SHORT_NAME.
		Intent help = shadowOf(list).getNextStartedActivity();
		assertEquals(HelpView.class.getName(), help.getComponent().getClassName());
		assertEquals("DeviceListActivity", help.getStringExtra(PTGlobalVar.KEY_CLASS_SHORT_NAME));
	}

	@Test
	public void showsTheNoDeviceViewWhenThereIsNone() {
		open();
		assertEquals(View.INVISIBLE, list.findViewById(R.id.deviceList).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_device).getVisibility());
	}

	@Test
	public void aConnectedRowOpensItsControlPageOrInEditModeItsSettings() {
		Rows.device(DESK, "Desk", 2, 1);
		open();
		click(0);
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(MainPage.class.getName(), page.getComponent().getClassName());
		// Opening a row also sets PTGlobalVar.currentPID to that device's product id, which is 2
		// here.
		assertEquals(DESK, page.getStringExtra("device address"));
		assertEquals(2, PTGlobalVar.currentPID);

		// In edit mode the same row click opens Setting in place of the control page.
		list.findViewById(R.id.editButton).performClick();
		click(0);
		assertEquals(Setting.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPinProtectedRowOpensOnlyWithTheRightPin() {
		Rows.device(DESK, "Desk", 1, 1);
		Rows.set(DESK, "PIN_enable", 1);
		// The stored code is one byte per digit, so {1, 2, 3, 4} matches the typed "1234" and not
		// "4321".
		Rows.set(DESK, "PIN_code", new byte[] {1, 2, 3, 4});
		open();

		click(0);
		ok("4321");
		assertEquals("PIN Code incorrect !!", ShadowToast.getTextOfLatestToast());
		// A wrong PIN starts nothing, so the second click must bring the dialog up again.
		assertNull(shadowOf(list).getNextStartedActivity());

		click(0);
		ok("1234");
		assertEquals(MainPage.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
