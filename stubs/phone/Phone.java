package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import plug.Plug;

/**
 * Stand-in for the phone's part, under Robolectric (the phone itself). Not the app's code.
 *
 * <p>It gives the phone a real clock and a Bluetooth adapter that is on, pairs plugs with it, and,
 * as a shadow of android.app.ContextImpl, does what Android does when the app starts, binds or
 * stops one of the services its manifest declares: the service is created once, each
 * startService reaches its onStartCommand, bindService hands the app the service's own binder,
 * and stopService destroys it (even while it is bound, where Android would wait for the unbind).
 * Robolectric alone only records those calls.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Phone extends ShadowContextImpl {
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static final Set<BluetoothDevice> bonded = new HashSet<>();
	private static int startId;

	/** A real clock and the Bluetooth adapter on. */
	public static void switchOn() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Pairs the plug with the phone under its Bluetooth name. */
	public static BluetoothDevice pair(Plug plug) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(plug.address);
		shadowOf(device).setName(plug.name);
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
		return device;
	}

	/** The running instance of a service, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = running.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** Destroys the running services and takes every plug out of range. */
	public static void shutdown() {
		for (ServiceController<? extends Service> c : running.values()) {
			c.destroy();
		}
		running.clear();
		bonded.clear();
		Plug.removeAll();
	}

	/** The class name of the manifest's service that the intent names, or null. */
	private static String declared(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return info == null ? null : info.serviceInfo.name;
	}

	private static ServiceController<? extends Service> create(Intent intent) {
		String name = declared(intent);
		if (name == null) {
			return null;
		}
		ServiceController<? extends Service> c = running.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, c);
			c.create();
		}
		return c;
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		ComponentName name = super.startService(intent);
		ServiceController<? extends Service> c = create(intent);
		if (c != null) {
			c.startCommand(0, ++startId);
		}
		return name;
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		boolean stopped = super.stopService(intent);
		ServiceController<? extends Service> c = running.remove(declared(intent));
		if (c != null) {
			c.destroy();
		}
		return stopped;
	}

	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		ServiceController<? extends Service> c = (flags & Context.BIND_AUTO_CREATE) != 0 ? create(intent) : null;
		if (c != null) {
			shadowOf(RuntimeEnvironment.getApplication())
					.setComponentNameAndServiceForBindService(intent.getComponent(), c.get().onBind(intent));
		}
		return super.bindService(intent, conn, flags);
	}

	/**
	 * Android treats startForeground with id 0 as "not in the foreground" and does nothing, where
	 * Robolectric's ShadowService throws.
	 */
	@Implements(Service.class)
	public static class Foreground extends ShadowService {
		@Implementation
		protected void startForeground(int id, Notification notification) throws Exception {
			if (id != 0) {
				super.startForeground(id, notification);
			}
		}
	}
}
