/*
 * Opens the control page for one stored device and checks three things: its toggles against the
 * row, the row writes and "SendCommand" broadcasts its buttons cause, and its reaction to "data
 * updated" broadcasts. Each test sets rows with Rows first, then calls open(), then presses
 * buttons or reports columns. A report of device_ready 0 closes the page and returns to the device
 * list.
 */
package com.BRARARA.S_EXTPLUG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control page of product 1 and product 2. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Set by open(); toggle() reads its views from it.
	 */
	private MainPage page;

	private MainPage open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainPage.class).putExtra("device address", MAC);
		page = Robolectric.buildActivity(MainPage.class, i).setup().get();
		return page;
	}

	private ToggleButton toggle(int id) {
		return page.findViewById(id);
	}

	private void report(String column) {
		// Sends the "data updated" broadcast with a MAC/column/i_update Uri, the shape the page
		// reacts to, then idles the main looper so its receiver has run before the asserts.
		Intent i = new Intent("data updated").putExtra("Uri", Rows.at(MAC + "/" + column + "/i_update"));
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void product2ControlsItsOutletsAndShowsReports() {
		Rows.device(MAC, "Desk", 2, 1);
		Rows.set(MAC, "ground_status", 1);
		// An enabled timer 1, from 8:00 to 9:00, is stored before the page opens.
		Rows.timer(MAC, 1, "Morning", 0, 8 * 60, 9 * 60, 1);
		open();

		assertEquals("Desk", ((TextView) page.findViewById(R.id.titleitem)).getText().toString());
		assertEquals("Instant", toggle(R.id.tv_power_status).getText().toString());
		assertEquals("Timer Control", toggle(R.id.tv_timer_status).getText().toString());
		assertTrue(toggle(R.id.iv_ground).isChecked());
		assertFalse(toggle(R.id.iv_protect).isChecked());

		toggle(R.id.btn_power).performClick();
		assertEquals(1, (int) Rows.row(Rows.at(MAC)).getAsInteger("nf_outletStatus"));
		toggle(R.id.btn_timer_enable).performClick();
		assertEquals(1, (int) Rows.row(Rows.at(MAC)).getAsInteger("timer_outletStatus"));
		// Turning the timer outlet on also switches stored timer 1 off and sets the timer status
		// back to "Instant".
		assertEquals(0, (int) Rows.row(Rows.at(MAC + "/timers/1")).getAsInteger("enable"));
		assertEquals("Instant", toggle(R.id.tv_timer_status).getText().toString());
		toggle(R.id.btn_nfc).performClick();
		assertEquals(1, (int) Rows.row(Rows.at(MAC)).getAsInteger("nfc_enable"));
		assertEquals("NRControl", toggle(R.id.tv_power_status).getText().toString());
		String at = Rows.at(MAC) + "/";
		// The power press sent nfc_enable before nf_outletStatus, so that one press produced two
		// commands; there are four broadcasts in all, in press order.
		assertEquals(Arrays.asList(at + "nfc_enable/o_update", at + "nf_outletStatus/o_update",
				at + "timer_outletStatus/o_update", at + "nfc_enable/o_update"), Rows.sent("SendCommand"));

		// Each row is changed first and reported after, and the toggles then follow the changed
		// row.
		Rows.set(MAC, "ground_status", 0);
		Rows.set(MAC, "protect_status", 1);
		report("ground_status");
		report("protect_status");
		assertFalse(toggle(R.id.iv_ground).isChecked());
		assertTrue(toggle(R.id.iv_protect).isChecked());
		Rows.set(MAC, "nf_outletStatus", 0);
		report("nf_outletStatus");
		assertFalse(toggle(R.id.tv_power_status).isChecked());

		Rows.set(MAC, "device_ready", 0);
		report("device_ready");
		// A device that stops being ready finishes the page and starts DeviceListActivity.
		assertTrue(page.isFinishing());
		assertEquals(DeviceListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void product1ShowsItsTimerModeAndOpensTheTimerList() {
		// With an empty name and product 1, the title falls back to "S-ExtPlug" and there is no
		// separate timer status view.
		Rows.device(MAC, "", 1, 1);
		Rows.timer(MAC, 1, "Morning", 0, 8 * 60, 9 * 60, 1);
		open();

		assertEquals("S-ExtPlug", ((TextView) page.findViewById(R.id.titleitem)).getText().toString());
		assertNull(page.findViewById(R.id.tv_timer_status));
		assertEquals("Timer Control", toggle(R.id.tv_power_status).getText().toString());

		toggle(R.id.btn_timer).performClick();
		Intent timers = shadowOf(page).getNextStartedActivity();
		assertEquals(TimerList.class.getName(), timers.getComponent().getClassName());
		assertEquals(MAC, timers.getStringExtra("device address"));

		toggle(R.id.btn_power).performClick();
		// For product 1 the power button switches the enabled timer off and sets the status to
		// "Instant".
		assertEquals(0, (int) Rows.row(Rows.at(MAC + "/timers/1")).getAsInteger("enable"));
		assertEquals("Instant", toggle(R.id.tv_power_status).getText().toString());
	}
}
