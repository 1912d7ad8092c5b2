/*
 * Reacts to Bluetooth adapter state broadcasts. When the adapter turns on, it posts a notification
 * and starts BluetoothDevicesService. When it turns off, it stops that service and clears the
 * app's notifications. Other actions and intermediate states are ignored.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.BRARARA.S_EXTPLUG.DeviceListActivity;
import com.BRARARA.S_EXTPLUG.R;

public class BluetoothMessageReceiver extends BroadcastReceiver {

	private final static String BLUETOOTH_ADAPTER_ACTION_STATE_CHANGE_KEY = BluetoothAdapter.ACTION_STATE_CHANGED;
	private final static String BLUETOOTH_ADAPTER_STATE_KEY = BluetoothAdapter.EXTRA_STATE;

	/**
	 * Compile-time switch for dumping every extra key and value to the log; while false the loop
	 * body is skipped.
	 */
	private static final boolean D = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			for(String key : bundle.keySet()){
				if (D) {
					Log.d("KEY-VALUE", key +":"+ bundle.get(key));
				}
			}
		}
		
		if (action.equals(BLUETOOTH_ADAPTER_ACTION_STATE_CHANGE_KEY)) {
			// The state extra is read from the extras bundle, which must be present for this
			// action.
			if (bundle.getInt(BLUETOOTH_ADAPTER_STATE_KEY) ==  BluetoothAdapter.STATE_ON ) {
				showNotification(context, context.getString(R.string.app_name), "Bluetooth Power On, Start use S-ExtPlug");
				
				Intent devicesService = new Intent(context, BluetoothDevicesService.class);
				context.startService(devicesService);
			} else if (bundle.getInt(BLUETOOTH_ADAPTER_STATE_KEY) ==  BluetoothAdapter.STATE_OFF ) {
				Intent devicesService = new Intent(context, BluetoothDevicesService.class);
				context.stopService(devicesService);
				
				// cancelAll removes every notification this app posted, not only id 0.
				cancelNotification(context);
			}
		}
	}

	private void showNotification(Context ctx, String title, String info) {
		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i = new Intent(ctx, DeviceListActivity.class);
		// CLEAR_TOP clears any activities above an existing DeviceListActivity in its task when
		// the notification is tapped.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each call.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx);

		b.setContentTitle(title).setContentText(info)
				.setSmallIcon(R.drawable.icon).setAutoCancel(true)
				.setTicker("Start use S-ExtPlug").setContentIntent(pi);

		Notification n = b.build();
		// The id is fixed at 0, so a later call replaces the earlier notification instead of
		// adding another.
		manager.notify(0, n);
	}
	
	private void cancelNotification(Context ctx) {
		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
