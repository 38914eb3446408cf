/*
 * Part of the PC station stand-in: the PC's end of the app's USB relay. It connects to the phone's
 * relay port (forwarded over USB; here 127.0.0.1:--usb PORT) and opens what the phone asks for on
 * it: "xmlchan" to this station's XML-RPC port, "R:<port>" to that port on the station's host.
 * Frames: type byte (1 open name, 2 opened status 0/1, 3 data, 4 sender's side ended), int channel
 * id, int length, payload. A dropped link is connected again each second until stop().
 */
package station;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsbLink implements Runnable {

	final Station station;
	final String phoneHost;
	final int phonePort;
	final Map<Integer, Socket> channels = new ConcurrentHashMap<Integer, Socket>();
	volatile boolean stopped;
	Socket link;
	DataOutputStream out;

	public UsbLink(Station station, String phoneHost, int phonePort) {
		this.station = station;
		this.phoneHost = phoneHost;
		this.phonePort = phonePort;
	}

	public UsbLink start() {
		Thread t = new Thread(this, "station-usb");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		stopped = true;
		close();
	}

	public void run() {
		while (!stopped) {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(phoneHost, phonePort), 5000);
				synchronized (this) {
					link = s;
					out = new DataOutputStream(s.getOutputStream());
				}
				System.out.println("USB link to the phone up");
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					byte type = in.readByte();
					int id = in.readInt();
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					if (type == 1)
						open(id, new String(payload, "UTF-8"));
					else if (channels.containsKey(id))
						toTarget(id, channels.get(id), type, payload);
				}
			} catch (IOException e) {
				close();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Data for a channel's target, or the phone's side of it ended. */
	void toTarget(int id, Socket target, byte type, byte[] payload) {
		try {
			if (type == 3) {
				target.getOutputStream().write(payload);
			} else if (type == 4) {
				target.shutdownOutput();
				if (target.isInputShutdown())
					drop(id, target);
			}
		} catch (IOException e) {
			drop(id, target);
		}
	}

	void drop(int id, Socket target) {
		channels.remove(id);
		try {
			target.close();
		} catch (IOException e) {
		}
	}

	synchronized void close() {
		try {
			if (link != null)
				link.close();
		} catch (IOException e) {
		}
		link = null;
		out = null;
		for (Socket c : channels.values()) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		channels.clear();
	}

	synchronized boolean send(int type, int id, byte[] data, int len) {
		if (out == null)
			return false;
		try {
			out.writeByte(type);
			out.writeInt(id);
			out.writeInt(len);
			out.write(data, 0, len);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void open(final int id, String name) {
		int port = "xmlchan".equals(name) ? station.getPort() : name.startsWith("R:") ? Integer.parseInt(name.substring(2)) : -1;
		final Socket target = new Socket();
		try {
			if (port <= 0)
				throw new IOException("unknown channel " + name);
			target.connect(new InetSocketAddress(station.host, port), 5000);
		} catch (IOException e) {
			send(2, id, new byte[] { 1 }, 1);
			return;
		}
		channels.put(id, target);
		send(2, id, new byte[] { 0 }, 1);
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[32768];
				try {
					InputStream in = target.getInputStream();
					int rb;
					while ((rb = in.read(buf)) >= 0)
						if (!send(3, id, buf, rb))
							break;
				} catch (IOException e) {
				}
				send(4, id, buf, 0);
				try {
					target.shutdownInput();
				} catch (IOException e) {
				}
				if (target.isOutputShutdown() || target.isClosed())
					drop(id, target);
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
