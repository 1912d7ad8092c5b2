/*
 * Runs BluetoothDevicesService against Phone and Plug: before each test Phone is switched on and a
 * Plug with a PIN, NFC control, outlet, ground and two timers is paired, and Phone is shut down
 * after. Tests start the service and wait with Rows.await until the plug's row is ready. They then
 * check the row and timers the handshake fills, plug reports reaching the store as "data updated"
 * broadcasts, and "SendCommand" broadcasts reaching the plug. Bond and Bluetooth state changes are
 * covered too, as are the device list and control page working through the service.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.BRARARA.S_EXTPLUG.DeviceListActivity;
import com.BRARARA.S_EXTPLUG.MainPage;
import com.BRARARA.S_EXTPLUG.R;
import com.BRARARA.S_EXTPLUG.Rows;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import plug.Plug;

/** The service's link to the plug, refresh, connect, Bluetooth on and off. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesServiceTest {
	private static final String DESK = "00:1A:7D:DA:71:13";
	private static final String HALL = "00:1A:7D:DA:71:14";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The paired DESK plug; tests change its fields and read them back to see what the service
	 * sent or will receive.
	 */
	private Plug plug;

	@Before
	public void setUp() {
		Phone.switchOn();
		plug = new Plug(DESK, "S-ExtPlug Desk", 2);
		plug.pin = new byte[] {1, 2, 3, 4};
		plug.pinEnable = 1;
		plug.nfcEnable = 1;
		plug.outlet = 1;
		plug.ground = 1;
		// Timer arguments are index, repeat, start and end as minutes of the day, enable and name;
		// Morning runs 7:30 to 8:00 and is enabled, Weekend runs 20:00 to 23:00 and is disabled.
		plug.timers.add(new Plug.Timer(1, 0x06, 7 * 60 + 30, 8 * 60, 1, "Morning"));
		plug.timers.add(new Plug.Timer(2, 0xC0, 20 * 60, 23 * 60, 0, "Weekend"));
		Phone.pair(plug);
	}

	@After
	public void tearDown() {
		Phone.shutdown();
	}

	private ContentValues desk() {
		return Rows.row(Rows.at(DESK));
	}

	private boolean ready(String mac) {
		ContentValues row = Rows.row(Rows.at(mac));
		// Returns false while the row is missing, so it can be polled before the service has
		// stored the device.
		return row != null && row.getAsInteger("device_ready") == 1;
	}

	private void startAndConnect() throws InterruptedException {
		app.startService(new Intent(app, BluetoothDevicesService.class));
		Rows.await("the plug is connected", () -> ready(DESK));
	}

	private void command(String path) {
		// Sent with the app's own package set; commands from another package are ignored, as
		// onlyTheAppItselfCommandsThePlug checks.
		app.sendBroadcast(new Intent("SendCommand").setPackage(app.getPackageName()).putExtra("Uri", Rows.at(DESK + "/" + path)));
	}

	@Test
	public void theHandshakeFillsTheRowAndItsTimersFromThePlug() throws InterruptedException {
		startAndConnect();
		ContentValues row = desk();
		assertEquals("S-ExtPlug Desk", row.getAsString("device_name"));
		assertEquals(2, (int) row.getAsInteger("product_id"));
		assertEquals(1, (int) row.getAsInteger("PIN_enable"));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, row.getAsByteArray("PIN_code"));
		assertEquals(1, (int) row.getAsInteger("nfc_enable"));
		assertEquals(1, (int) row.getAsInteger("nf_outletStatus"));
		assertEquals(0, (int) row.getAsInteger("timer_outletStatus"));
		assertEquals(1, (int) row.getAsInteger("ground_status"));
		assertEquals(0, (int) row.getAsInteger("protect_status"));

		ContentValues morning = Rows.row(Rows.at(DESK + "/timers/1"));
		assertEquals("Morning", morning.getAsString("timer_name"));
		assertEquals(6, (int) morning.getAsInteger("repeat"));
		// Timer times are stored as Time millis of that clock time, so minute 450 is compared as
		// Rows.millis(450).
		assertEquals(Rows.millis(7 * 60 + 30), (long) morning.getAsLong("start"));
		assertEquals(Rows.millis(8 * 60), (long) morning.getAsLong("stop"));
		assertEquals(1, (int) morning.getAsInteger("enable"));
		ContentValues weekend = Rows.row(Rows.at(DESK + "/timers/2"));
		// Both sides are cast to byte, so 0xC0 matches whether the stored repeat reads back as 192
		// or as -64.
		assertEquals((byte) 0xC0, (byte) (int) weekend.getAsInteger("repeat"));
		assertEquals(0, (int) weekend.getAsInteger("enable"));
		assertEquals(2, Rows.count(Rows.at(DESK + "/timers/*")));

		Time now = new Time();
		now.setToNow();
		// The service sets the plug's clock in the handshake; its first byte is the two-digit year
		// read as hex, so a year ending in 25 gives 0x25, which is 37.
		assertEquals(Integer.parseInt(Integer.toString(now.year - 2000), 16), plug.clock[0]);
	}

	@Test
	public void reportsFromThePlugUpdateTheRowAndAreAnnounced() throws Exception {
		startAndConnect();
		plug.outlet = 0;
		// Rows.await is needed because the row changes only after the service has handled the
		// report.
		plug.report(2);
		Rows.await("outlet off", () -> desk().getAsInteger("nf_outletStatus") == 0);
		plug.ground = 0;
		plug.protect = 1;
		plug.report(22);
		Rows.await("ground and protect", () -> desk().getAsInteger("ground_status") == 0 && desk().getAsInteger("protect_status") == 1);
		String at = Rows.at(DESK) + "/";
		Rows.await("announced", () -> Rows.sent("data updated").containsAll(Arrays.asList(
				at + "nf_outletStatus/i_update", at + "ground_status/i_update", at + "protect_status/i_update")));
	}

	@Test
	public void commandsReachThePlugAsTheServiceFramesThem() throws Exception {
		startAndConnect();
		ContentValues cv = new ContentValues();
		cv.put("device_name", "Lamp");
		// The row is changed first, then the command names the column, and the plug ends up with
		// the row's value.
		Rows.cr().update(Rows.at(DESK), cv, null, null);
		command("device_name/o_update");
		Rows.await("renamed at the plug", () -> "Lamp".equals(plug.name));

		Rows.timer(DESK, 3, "Noon", 0x02, 12 * 60, 12 * 60 + 30, 1);
		command("timers/3/o_insert");
		Rows.await("timer added at the plug", () -> plug.timer(3) != null);
		Plug.Timer noon = plug.timer(3);
		assertEquals("Noon", noon.name);
		assertEquals(0x02, noon.repeat);
		assertEquals(12 * 60, noon.start);
		assertEquals(12 * 60 + 30, noon.end);
		assertEquals(1, noon.enable);

		Rows.cr().delete(Rows.at(DESK + "/timers/1"), null, null);
		command("timers/1/o_delete");
		// Deleting timer 1 renumbers what remains from 1, both at the plug and in the store:
		// Weekend moves to 1 and Noon to 2.
		Rows.await("timer deleted at the plug", () -> plug.timers.size() == 2 && "Weekend".equals(plug.timer(1).name));
		assertEquals("Weekend", Rows.row(Rows.at(DESK + "/timers/1")).getAsString("timer_name"));
		assertEquals("Noon", Rows.row(Rows.at(DESK + "/timers/2")).getAsString("timer_name"));
	}

	@Test
	public void anRssiReportBeforeThePinReplyIsSkipped() throws InterruptedException {
		// The plug sends an RSSI report before its PIN reply, and the stored PIN must still be the
		// plug's.
		plug.rssiBefore = 17;
		startAndConnect();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, desk().getAsByteArray("PIN_code"));
	}

	@Test
	public void onlyTheAppItselfCommandsThePlug() throws Exception {
		startAndConnect();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		Context foreign = app.createPackageContext(other.packageName, 0);
		// Outlet 0 is in the row, so a foreign command that got through would switch the plug's
		// outlet off.
		Rows.set(DESK, "nf_outletStatus", 0);
		foreign.sendBroadcast(new Intent("SendCommand").putExtra("Uri", Rows.at(DESK + "/nf_outletStatus/o_update")));
		foreign.sendBroadcast(new Intent("refresh device status"));
		shadowOf(Looper.getMainLooper()).idle();
		// A broadcast being ignored cannot be awaited, so a fixed pause gives the service time to
		// act on it if it were going to.
		Thread.sleep(300);
		// The foreign command left the outlet on and the foreign refresh left the device ready,
		// while the app's own command right after does reach the plug.
		assertEquals(1, plug.outlet);
		assertTrue(ready(DESK));
		command("nf_outletStatus/o_update");
		Rows.await("outlet off at the plug", () -> plug.outlet == 0);
	}

	@Test
	public void theNfcCommandWaitsForThePlugOffTheMainThread() throws InterruptedException {
		startAndConnect();
		Rows.set(DESK, "nfc_enable", 0);
		command("nfc_enable/o_update");
		// the main looper is not run here: the command must not need it
		for (int i = 0; i < 100 && plug.nfcEnable != 0; i++) {
			// The loop runs at most 100 rounds of 50 ms, five seconds, before the assert decides.
			Thread.sleep(50);
		}
		assertEquals(0, plug.nfcEnable);
	}

	private void bond(BluetoothDevice device, int state) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
	}

	@Test
	public void aNewBondIsStoredAndConnectedAndAnEndedOneIsDropped() throws InterruptedException {
		startAndConnect();
		// Phone.pair returns the BluetoothDevice of the new plug, which is then announced as
		// bonded.
		bond(Phone.pair(new Plug(HALL, "S-ExtPlug Hall", 1)), BluetoothDevice.BOND_BONDED);
		Rows.await("hall connected", () -> ready(HALL));
		bond(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DESK), BluetoothDevice.BOND_NONE);
		Rows.await("desk removed", () -> Rows.row(Rows.at(DESK)) == null);
		assertEquals(0, Rows.count(Rows.at(DESK + "/timers/*")));
		// Dropping the bond removes the row and its timers, and announces the whole device with an
		// i_delete Uri.
		assertTrue(Rows.sent("data updated").contains(Rows.at(DESK) + "/i_delete"));
	}

	@Test
	public void theControlPageSwitchesThePlug() throws Exception {
		startAndConnect();
		Intent i = new Intent(app, MainPage.class).putExtra("device address", DESK);
		MainPage page = Robolectric.buildActivity(MainPage.class, i).setup().get();
		ToggleButton power = page.findViewById(R.id.tv_power_status), timer = page.findViewById(R.id.tv_timer_status);
		page.findViewById(R.id.btn_power).performClick();
		// One power press on the page turns off both the outlet and NFC control at the plug.
		Rows.await("outlet off and NFC control off at the plug", () -> plug.outlet == 0 && plug.nfcEnable == 0);
		Rows.await("the page shows the plug's outlet off", () -> !power.isChecked());
		page.findViewById(R.id.btn_timer_enable).performClick();
		Rows.await("timer outlet on at the plug", () -> plug.timerOutlet == 1);
		// The page follows the plug's state: the timer outlet is on and the power toggle is off.
		Rows.await("the page shows the plug's timer outlet on", () -> timer.isChecked() && !power.isChecked());
		page.findViewById(R.id.btn_nfc).performClick();
		Rows.await("NFC control on at the plug", () -> plug.nfcEnable == 1);
	}

	private static String status(DeviceListActivity list, int position) {
		ListView lv = list.findViewById(R.id.deviceList);
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(R.id.tx_status)).getText().toString();
	}

	@Test
	public void refreshDropsTheLinksAndEnumeratesThePairedPlugsAgain() throws InterruptedException {
		// No service is started by hand here; opening the list is enough for DESK to become
		// Connected.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		Rows.await("desk connected", () -> "Connected".equals(status(list, 0)));
		Plug hall = new Plug(HALL, "S-ExtPlug Hall", 1);
		Phone.pair(hall);
		// Cleared so the wait below can tell that the handshake, which sets the clock, ran again.
		plug.clock = null;

		View refresh = list.findViewById(R.id.Refreshbutton);
		refresh.performClick();
		refresh.performClick();
		// Two quick clicks send only one "refresh device status" broadcast.
		assertEquals(1, Rows.sent("refresh device status").size());
		Rows.await("both connected", () -> ((ListView) list.findViewById(R.id.deviceList)).getAdapter().getCount() == 2
				&& ready(DESK) && ready(HALL) && plug.clock != null);
		assertEquals("Connected", status(list, 1));
	}

	@Test
	public void aClickOnADisconnectedRowConnectsItThroughTheBoundService() throws InterruptedException {
		// After plug.leave() the first connection fails, and device_ready is announced for DESK.
		plug.leave();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		Rows.await("connection failed", () -> Rows.sent("data updated").contains(Rows.at(DESK) + "/device_ready/i_update"));
		assertEquals("Disconnected", status(list, 0));

		// A new Plug at the same address is created before the row is clicked.
		new Plug(DESK, "S-ExtPlug Desk", 1);
		ListView lv = list.findViewById(R.id.deviceList);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Rows.await("connected", () -> "Connected".equals(status(list, 0)));
	}

	@Test
	public void bluetoothOnStartsTheServiceAndOffStopsIt() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the broadcast is sent here; the started service and the notification come from the
		// app's reaction to it.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Phone.service(BluetoothDevicesService.class));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bluetooth Power On, Start use S-ExtPlug", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("S-ExtPlug", n.extras.getString(Notification.EXTRA_TITLE));

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// After STATE_OFF no service is found through Phone.service, and no notification remains.
		assertNull(Phone.service(BluetoothDevicesService.class));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
