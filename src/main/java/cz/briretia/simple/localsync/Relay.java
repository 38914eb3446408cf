package cz.briretia.simple.localsync;

import android.content.Context;
import android.util.Log;

import cz.briretia.simple.sync.UsbService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * USB mode: carries the phone's local channels to the PC over one connection. The PC reaches the
 * phone's loopback port LINK_PORT (forwarded over USB) and the relay multiplexes on it the XML-RPC
 * channel of XmlForwarderServer (127.0.0.1:6999, channel "xmlchan") and the file channels of
 * 127.0.0.1:6998 (first frame "R:&lt;port&gt;", channel named so, answered "0" or "-1").
 * Link frames: type byte (OPEN name, OPENED status, DATA bytes, CLOSE = sender's side ended),
 * int channel id, int length, payload.
 */
public final class Relay implements Runnable {
	public static final int LINK_PORT = 6997;
	public static final int FILE_PORT = 6998;
	public static final byte OPEN = 1, OPENED = 2, DATA = 3, CLOSE = 4;

	final Context context;
	final HashMap<Long, Channel> channels = new HashMap<Long, Channel>();
	long nextId = 1;
	volatile boolean stopped;
	ServerSocket linkServer;
	Socket link;
	DataOutputStream linkOut;
	XmlForwarderServer xmlServer;
	SocketServer fileServer;

	public Relay(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		xmlServer = new XmlForwarderServer(this);
		fileServer = new SocketServer(FILE_PORT) {
			@Override
			public void handleConnection(Socket s) throws SocketException {
				try {
					String target = FrameIo.readString(s.getInputStream());
					long id = target.startsWith("R:") ? openChannel(target) : -1;
					FrameIo.writeString(s.getOutputStream(), id < 0 ? "-1" : "0");
					if (id < 0)
						s.close();
					else
						addSession(Relay.this, id, s, target);
				} catch (IOException e) {
					Log.e("LocalSync", "file channel failed", e);
					try {
						s.close();
					} catch (IOException e1) {
					}
				}
			}
		};
		boolean running = false;
		try {
			synchronized (this) {
				if (stopped)
					return;
				linkServer = new ServerSocket();
				linkServer.setReuseAddress(true);
				linkServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), LINK_PORT));
			}
			if (!xmlServer.start() || !fileServer.start())
				return;
			UsbService.setRunning(running = true);
			while (!stopped) {
				Socket s = linkServer.accept();
				Log.i("LocalSync", "USB link connected");
				synchronized (this) {
					closeLink();
					link = s;
					linkOut = new DataOutputStream(s.getOutputStream());
				}
				readLink(s);
			}
		} catch (IOException e) {
			if (!stopped)
				Log.e("LocalSync", "relay failed", e);
		} finally {
			if (running)
				UsbService.setRunning(false);
			stop();
		}
	}

	/** Reads the PC's frames until the link ends, then drops its channels. */
	void readLink(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte type = in.readByte();
				long id = in.readInt();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				Channel ch;
				synchronized (channels) {
					ch = channels.get(id);
				}
				if (ch == null)
					continue;
				if (type == OPENED) {
					ch.ok = payload.length > 0 && payload[0] == 0;
					ch.opened.countDown();
				} else if (type == DATA) {
					ch.received(payload);
				} else if (type == CLOSE) {
					ch.remoteEnded();
				}
			}
		} catch (IOException e) {
			Log.i("LocalSync", "USB link ended");
		}
		synchronized (this) {
			if (link == s)
				closeLink();
		}
	}

	synchronized void closeLink() {
		if (link != null) {
			try {
				link.close();
			} catch (IOException e) {
			}
		}
		link = null;
		linkOut = null;
		ArrayList<Channel> all;
		synchronized (channels) {
			all = new ArrayList<Channel>(channels.values());
			channels.clear();
		}
		for (Channel ch : all) {
			ch.opened.countDown();
			ch.close();
		}
	}

	/** Sends one frame to the PC; false when there is no link. */
	boolean send(byte type, long id, byte[] data, int len) {
		synchronized (this) {
			if (linkOut == null)
				return false;
			try {
				linkOut.writeByte(type);
				linkOut.writeInt((int) id);
				linkOut.writeInt(len);
				linkOut.write(data, 0, len);
				linkOut.flush();
				return true;
			} catch (IOException e) {
				closeLink();
				return false;
			}
		}
	}

	/**
	 * Asks the PC to open the named channel; its id, or -1 when there is no link or the PC refused.
	 */
	public long openChannel(String name) {
		Channel ch = new Channel(name);
		synchronized (channels) {
			ch.id = nextId++;
			channels.put(ch.id, ch);
		}
		try {
			byte[] b = name.getBytes("UTF-8");
			if (send(OPEN, ch.id, b, b.length) && ch.opened.await(10, TimeUnit.SECONDS) && ch.ok)
				return ch.id;
		} catch (Exception e) {
			Log.e("LocalSync", "could not open channel " + name, e);
		}
		synchronized (channels) {
			channels.remove(ch.id);
		}
		return -1;
	}

	/** Joins a local socket to the channel that openChannel opened under the same name. */
	public void addSession(Relay relay, long id, Socket s, String name) throws IOException {
		Channel ch;
		synchronized (relay.channels) {
			ch = relay.channels.get(id);
		}
		if (ch == null || !ch.name.equals(name))
			throw new IOException("no open channel " + name);
		ch.attach(s);
	}

	/** Stops listening and closes the link and every channel. */
	public void stop() {
		synchronized (this) {
			stopped = true;
			try {
				if (linkServer != null)
					linkServer.close();
			} catch (IOException e) {
			}
		}
		if (xmlServer != null)
			xmlServer.stop();
		if (fileServer != null)
			fileServer.stop();
		closeLink();
	}

	/** One relayed connection: a local socket on the phone's side, the PC's peer on the link. */
	final class Channel implements Runnable {
		final String name;
		long id;
		final CountDownLatch opened = new CountDownLatch(1);
		volatile boolean ok;
		Socket socket;
		ByteArrayOutputStream early = new ByteArrayOutputStream();
		boolean localEnded, remoteEnded, closed;

		Channel(String name) {
			this.name = name;
		}

		synchronized void attach(Socket s) throws IOException {
			socket = s;
			if (early.size() > 0)
				s.getOutputStream().write(early.toByteArray());
			early = null;
			if (remoteEnded)
				s.shutdownOutput();
			new Thread(this, "LocalSync-relay-" + id).start();
		}

		/** Pumps the local socket's bytes to the PC until it ends. */
		@Override
		public void run() {
			byte[] buf = new byte[32768];
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					int rb;
					try {
						rb = in.read(buf);
					} catch (SocketTimeoutException e) {
						// a quiet side may wait for the other one's answer
						if (closed)
							break;
						continue;
					}
					if (rb < 0)
						break;
					if (!send(DATA, id, buf, rb))
						break;
				}
			} catch (IOException e) {
				// the socket was closed
			}
			send(CLOSE, id, buf, 0);
			synchronized (this) {
				localEnded = true;
				if (remoteEnded)
					close();
			}
		}

		synchronized void received(byte[] data) {
			if (socket == null) {
				if (early != null)
					early.write(data, 0, data.length);
				return;
			}
			try {
				OutputStream out = socket.getOutputStream();
				out.write(data);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		synchronized void remoteEnded() {
			remoteEnded = true;
			if (socket == null)
				return;
			if (localEnded) {
				close();
				return;
			}
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
				close();
			}
		}

		synchronized void close() {
			closed = true;
			synchronized (channels) {
				channels.remove(id);
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
