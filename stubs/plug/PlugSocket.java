package plug;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the RFCOMM link between the phone and a plug: a shadow of BluetoothSocket whose
 * connect() links the socket to the Plug in range at the remote address (or fails as Android does
 * when none answers), and whose close() wakes the app's blocked read.
 */
@Implements(BluetoothSocket.class)
public class PlugSocket extends ShadowBluetoothSocket {
	@RealObject
	private BluetoothSocket socket;
	private Plug.Link link;

	@Implementation
	protected void connect() throws IOException {
		link = Plug.connect(socket.getRemoteDevice().getAddress());
	}

	@Implementation
	protected InputStream getInputStream() {
		return link.appIn;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return link.appOut;
	}

	@Implementation
	protected void close() throws IOException {
		if (link != null) {
			link.close();
		}
	}
}
