/*
 * Part of the PC station stand-in: answers the phone's multicast discovery request
 * (LOCALSYNMUCASTREQUEST to 232.77.77.77:17659) with "uid;name;port;host" sent to
 * 232.77.77.78:17660 (also once when it starts), both as 3-byte little-endian length + UTF-8.
 */
package station;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

final class DiscoveryResponder implements Runnable {

	private final Station station;
	private MulticastSocket socket;
	private Thread thread;

	DiscoveryResponder(Station station) {
		this.station = station;
	}

	void start() throws IOException {
		socket = new MulticastSocket(17659);
		socket.joinGroup(InetAddress.getByName("232.77.77.77"));
		thread = new Thread(this, "station-discovery");
		thread.setDaemon(true);
		thread.start();
	}

	void stop() {
		socket.close();
	}

	static byte[] encode(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[b.length + 3];
		out[0] = (byte) b.length;
		out[1] = (byte) (b.length >> 8);
		out[2] = (byte) (b.length >> 16);
		System.arraycopy(b, 0, out, 3, b.length);
		return out;
	}

	static String decode(byte[] b, int len) {
		if (len < 3)
			return "";
		int n = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16;
		return new String(b, 3, Math.min(n, len - 3), StandardCharsets.UTF_8);
	}

	private void announce(InetAddress replyGroup) throws IOException {
		byte[] reply = encode(station.uid + ";" + station.name.replace(';', '.') + ";" + station.getPort() + ";"
				+ station.host);
		socket.send(new DatagramPacket(reply, reply.length, replyGroup, 17660));
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		try {
			InetAddress replyGroup = InetAddress.getByName("232.77.77.78");
			// a starting station announces itself once, then answers each request
			announce(replyGroup);
			while (!socket.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if ("LOCALSYNMUCASTREQUEST".equals(decode(buf, p.getLength())))
					announce(replyGroup);
			}
		} catch (IOException e) {
			// socket closed: stop answering
		}
	}
}
