package cz.briretia.simple.localsync;

import android.util.Log;

import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts connections on port 6999 and hands them to the relay's "xmlchan" channel.
 */
public final class XmlForwarderServer extends SocketServer {
	Relay relay;
	
	public XmlForwarderServer(Relay relay) {
		super(6999);
		this.relay = relay;
	}
	
	@Override
	public final void handleConnection(Socket s) throws SocketException {
		// A negative channel id means the relay refused the channel, so the socket is closed.
		long id = relay.openChannel("xmlchan");
		// The timeout applies to the socket whether it is forwarded or closed.
		s.setSoTimeout(10000);
		if (id < 0) {
			try {
				s.close();
			} catch (Exception e) {
			}
		} else {
			try {
				// A failure while attaching the session is logged and the socket is closed.
				relay.addSession(relay, id, s, "xmlchan");
			} catch (Exception e) {
				Log.e("LocalSync", "could not create double forwarder", e);
				try {
					s.close();
				} catch (Exception e1) {
				}
			}
		}
	}
}
