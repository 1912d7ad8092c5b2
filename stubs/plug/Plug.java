package plug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an S-ExtPlug Bluetooth power plug: a device, not rebuilt. Not the app's code.
 *
 * <p>It holds its own state and speaks the plug's byte protocol over each link that the app's
 * BluetoothSocket connects (see PlugSocket). App to plug: {@code CC AA len cmd 01 data...}; plug
 * to app: {@code CC 55 len cmd 01 data...}, len counting the bytes after it. It answers the
 * handshake (RTC, name, PIN, PIN enable, all status with its timers) from its state, applies
 * each command frame to its state, and sends reports built from its state.
 */
public class Plug {
	private static final Map<String, Plug> inRange = new ConcurrentHashMap<>();

	public final String address;
	public volatile String name;
	public volatile int productId;
	public volatile int pinEnable;
	public volatile byte[] pin = {0, 0, 0, 0};
	public volatile int nfcEnable;
	public volatile int nfcAct;
	/** The NFC-controlled outlet (the only one on product 1) and the timer outlet of product 2. */
	public volatile int outlet;
	public volatile int timerOutlet;
	public volatile int ground;
	public volatile int protect;
	public volatile int rssi;
	/** A command before whose answer the plug's periodic RSSI report (37) falls; 0 for none. */
	public volatile int rssiBefore;
	/** The clock the app set, as its BCD bytes: year, month, day, hour, minute, second, weekday. */
	public volatile byte[] clock;
	/** Its timers, ordered by index. */
	public final List<Timer> timers = new ArrayList<>();

	private volatile Link link;

	public static class Timer {
		public int index;
		public int repeat;
		/** Minutes of the day. */
		public int start;
		public int end;
		public int enable;
		public String name;

		public Timer(int index, int repeat, int start, int end, int enable, String name) {
			this.index = index;
			this.repeat = repeat;
			this.start = start;
			this.end = end;
			this.enable = enable;
			this.name = name;
		}
	}

	/** A plug that is powered and in range of the phone. */
	public Plug(String address, String name, int productId) {
		this.address = address;
		this.name = name;
		this.productId = productId;
		inRange.put(address, this);
	}

	public static void removeAll() {
		for (Plug p : inRange.values()) {
			p.leave();
		}
		inRange.clear();
	}

	/** The plug goes out of range: its link drops as a radio link does. */
	public void leave() {
		inRange.remove(address);
		Link l = link;
		if (l != null) {
			l.close();
		}
	}

	static Link connect(String address) throws IOException {
		Plug p = inRange.get(address);
		if (p == null) {
			throw new IOException("no plug in range at " + address);
		}
		Link l = p.new Link();
		p.link = l;
		Thread t = new Thread(l, "Plug " + address);
		t.setDaemon(true);
		t.start();
		return l;
	}

	/** Sends a report built from the plug's state: 2, 34, 35, 13, 22, 37, or 36 for one timer. */
	public void report(int cmd, int... timerIndex) throws IOException {
		switch (cmd) {
		case 2:
			send(cmd, outlet);
			break;
		case 34:
			send(cmd, timerOutlet);
			break;
		case 13:
			send(cmd, nfcEnable);
			break;
		case 22:
			send(cmd, (ground << 1) | protect);
			break;
		case 37:
			send(cmd, rssi);
			break;
		case 36:
			send(cmd, timerIndex[0], timer(timerIndex[0]).enable);
			break;
		default:
			send(cmd);
		}
	}

	public synchronized Timer timer(int index) {
		for (Timer t : timers) {
			if (t.index == index) {
				return t;
			}
		}
		return null;
	}

	private void send(int cmd, int... data) throws IOException {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			b[i] = (byte) data[i];
		}
		send(cmd, b);
	}

	private void send(int cmd, byte[] data) throws IOException {
		byte[] frame = new byte[data.length + 5];
		frame[0] = (byte) 0xCC;
		frame[1] = (byte) 0x55;
		frame[2] = (byte) (data.length + 2);
		frame[3] = (byte) cmd;
		frame[4] = 0x01;
		System.arraycopy(data, 0, frame, 5, data.length);
		link.write(frame);
	}

	private static int bcd(int n) {
		return (n / 10) << 4 | (n % 10);
	}

	private static int fromBcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	private static byte[] name16(String s) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 16);
	}

	private static String fromName16(byte[] d, int off) {
		int end = off;
		while (end < off + 16 && d[end] != 0) {
			end++;
		}
		return new String(d, off, end - off, StandardCharsets.US_ASCII);
	}

	private synchronized byte[] allStatus() {
		byte[] s = new byte[5 + 23 * timers.size()];
		s[0] = (byte) productId;
		s[1] = (byte) nfcEnable;
		s[2] = (byte) outlet;
		s[3] = (byte) timerOutlet;
		s[4] = (byte) ((ground << 1) | protect);
		int o = 5;
		for (Timer t : timers) {
			s[o] = (byte) t.index;
			s[o + 1] = (byte) t.repeat;
			s[o + 2] = (byte) bcd(t.start / 60);
			s[o + 3] = (byte) bcd(t.start % 60);
			s[o + 4] = (byte) bcd(t.end / 60);
			s[o + 5] = (byte) bcd(t.end % 60);
			s[o + 6] = (byte) t.enable;
			System.arraycopy(name16(t.name), 0, s, o + 7, 16);
			o += 23;
		}
		return s;
	}

	/** Applies a timer record: index, repeat, BCD start h/m, BCD end h/m, enable, 16 name bytes, outlet now. */
	private synchronized void putTimer(byte[] d, boolean add) {
		Timer t = add ? null : timer(d[0]);
		if (t == null) {
			t = new Timer(d[0], 0, 0, 0, 0, "");
			timers.add(t);
			timers.sort((a, b) -> a.index - b.index);
		}
		t.repeat = d[1] & 0xFF;
		t.start = fromBcd(d[2]) * 60 + fromBcd(d[3]);
		t.end = fromBcd(d[4]) * 60 + fromBcd(d[5]);
		t.enable = d[6];
		t.name = fromName16(d, 7);
		// the outlet that the timers drive takes the state the app says the timer gives now
		if (productId == 1) {
			outlet = d[23];
		} else {
			timerOutlet = d[23];
		}
	}

	private synchronized void deleteTimer(int index) {
		timers.remove(timer(index));
		int i = 1;
		for (Timer t : timers) {
			t.index = i++;
		}
	}

	private void apply(int cmd, byte[] d) throws IOException {
		if (cmd == rssiBefore) {
			report(37);
		}
		switch (cmd) {
		case 0x09: // set RTC: acknowledged with the bare head, which is all the app reads
			clock = d;
			link.write(new byte[] {(byte) 0xCC, 0x55, 0x01, 0x09});
			break;
		case 24:
			send(24, name16(name));
			break;
		case 17:
			send(17, pin);
			break;
		case 15:
			send(15, pinEnable);
			break;
		case 18:
			send(18, allStatus());
			break;
		case 1: // a plug reports the change of an outlet
			outlet = d[0];
			report(2);
			break;
		case 33:
			timerOutlet = d[0] == 0x03 ? 1 : 0;
			report(34);
			break;
		case 12:
			nfcEnable = d[0];
			send(12);
			break;
		case 23:
			name = fromName16(d, 0);
			break;
		case 14:
			pinEnable = d[0];
			break;
		case 16:
			pin = Arrays.copyOf(d, 4);
			break;
		case 3:
			putTimer(d, false);
			break;
		case 32:
			putTimer(d, true);
			break;
		case 25:
			deleteTimer(d[0]);
			break;
		case 39:
			nfcAct = d[1];
			break;
		default:
			break;
		}
	}

	/** One RFCOMM link: java.nio pipes both ways, so that closing either end wakes a blocked read. */
	final class Link implements Runnable {
		private final Pipe toApp;
		private final Pipe fromApp;
		final InputStream appIn;
		final OutputStream appOut;

		Link() throws IOException {
			toApp = Pipe.open();
			fromApp = Pipe.open();
			appIn = Channels.newInputStream(toApp.source());
			appOut = Channels.newOutputStream(fromApp.sink());
		}

		synchronized void write(byte[] frame) throws IOException {
			Channels.newOutputStream(toApp.sink()).write(frame);
		}

		void close() {
			try {
				toApp.source().close();
				toApp.sink().close();
				fromApp.source().close();
				fromApp.sink().close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			DataInputStream in = new DataInputStream(Channels.newInputStream(fromApp.source()));
			try {
				while (true) {
					if (in.readByte() != (byte) 0xCC || in.readByte() != (byte) 0xAA) {
						continue;
					}
					byte[] body = new byte[in.readUnsignedByte()];
					in.readFully(body);
					apply(body[0], Arrays.copyOfRange(body, 2, body.length));
				}
			} catch (IOException e) {
				// the link is gone
			}
		}
	}
}
