/*
 * Launches the app's launcher activity with one paired plug holding two timers, idles the main
 * looper every 50 ms, at most 200 times (about ten seconds), until a row reads Connected, then
 * prints the rows.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.BRARARA.S_EXTPLUG.DeviceListActivity;
import com.BRARARA.S_EXTPLUG.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import plug.Plug;

/**
 * The start: the phone (Robolectric) with one stand-in plug paired, product 2 with two timers,
 * launches the app's launcher activity and prints the device list once the plug is connected.
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Phone.switchOn();
		Plug plug = new Plug("00:1A:7D:DA:71:13", "S-ExtPlug Desk", 2);
		plug.timers.add(new Plug.Timer(1, 0x3E, 7 * 60 + 30, 8 * 60, 1, "Morning"));
		plug.timers.add(new Plug.Timer(2, 0xC0, 20 * 60, 23 * 60, 0, "Weekend"));
		Phone.pair(plug);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<DeviceListActivity> app = Robolectric.buildActivity(DeviceListActivity.class, launch).setup();
		ListView list = app.get().findViewById(R.id.deviceList);
		String rows = "";
		for (int i = 0; i < 200 && !rows.contains("Connected"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			rows = rows(list);
		}
		System.out.println("S-ExtPlug, " + launch.getComponent().getShortClassName() + ":");
		System.out.print(rows.isEmpty() ? "(no device)\n" : rows);
		app.pause().stop().destroy();
		Phone.shutdown();
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.tx_devicename)).getText()).append(" | ")
					.append(((TextView) row.findViewById(R.id.tx_mac)).getText()).append(" | ")
					.append(((TextView) row.findViewById(R.id.tx_status)).getText()).append('\n');
		}
		return sb.toString();
	}
}
