/*
 * Stand-in for the PC sync station (a host program, not rebuilt): an XML-RPC server (Apache
 * xmlrpc-server 3.1.3, extensions on for i8) answering the app's simplesync.* calls from what it
 * holds, plus the multicast discovery reply. Runs on this machine only.
 * Start: scripts/station.sh --port 9680 --uid PC-UID --name PC1 [--host 127.0.0.1] [--pairing accept|refuse]
 * Tests: Station s = new Station(Station.parse("--port", "0", "--uid", "U1")).start(); ... s.stop();
 *
 * HOW TO ADD HANDLERS: write a public class in this package with a public constructor taking
 * (Station) and public instance methods named like the calls (simplesync.Foo -> public Object Foo(..)),
 * then append it to HANDLERS below. One instance of each class lives per station, so it may keep its
 * own data in fields. Numeric arguments arrive as Integer or Long: declare them as Number. Return
 * Long for "L" values, Integer for "I", HashMap for structs, Object[] for arrays. Shared state:
 * newRequestId(), setRequestStatus(rid, s) (read by simplesync.GetRequestStatus), session(rid)
 * (made by simplesync.InitiateSyncRequest), isPaired(uid), option(key, default) for extra --key value
 * arguments.
 * USB mode: --usb PORT connects to the app's relay on 127.0.0.1:PORT (6997, forwarded over USB).
 * File sync: --files DIR is the station's own folder.
 */
package station;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeConverter;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class Station {

	/** Handler classes answering "simplesync.<Method>"; append yours here. */
	static final Class<?>[] HANDLERS = { PairingHandler.class, ItemSyncHandler.class, FileHandler.class };

	/** A sync session opened by InitiateSyncRequest; handlers may keep their data in attrs. */
	public static final class Session {
		public final long id;
		public final String phoneUid;
		public final int type;
		public final int conflictWinner;
		public final Map<String, Object> attrs = new ConcurrentHashMap<String, Object>();

		Session(long id, String phoneUid, int type, int conflictWinner) {
			this.id = id;
			this.phoneUid = phoneUid;
			this.type = type;
			this.conflictWinner = conflictWinner;
		}
	}

	public final String uid;
	public final String name;
	public final String host;
	public final boolean acceptPairing;
	private final Map<String, String> options;
	private final AtomicLong lastId = new AtomicLong();
	private final Map<Long, Integer> requestStatus = new ConcurrentHashMap<Long, Integer>();
	private final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
	private final Set<String> pairedPhones = new HashSet<String>();
	private final Map<Class<?>, Object> handlers = new HashMap<Class<?>, Object>();
	private WebServer webServer;
	private DiscoveryResponder discovery;
	private UsbLink usbLink;

	public Station(Map<String, String> options) {
		this.options = options;
		uid = option("uid", UUID.randomUUID().toString());
		name = option("name", "Station");
		host = option("host", "127.0.0.1");
		acceptPairing = !"refuse".equals(option("pairing", "accept"));
	}

	/** Reads "--key value" pairs. */
	public static Map<String, String> parse(String... args) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			map.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		return map;
	}

	public String option(String key, String def) {
		String v = options.get(key);
		return v == null ? def : v;
	}

	/** Starts the XML-RPC server (port 0 picks a free one) and the discovery reply. */
	public Station start() throws Exception {
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
			@Override
			public RequestProcessorFactory getRequestProcessorFactory(final Class pClass) throws XmlRpcException {
				return new RequestProcessorFactory() {
					@Override
					public Object getRequestProcessor(XmlRpcRequest request) throws XmlRpcException {
						return handler(pClass);
					}
				};
			}
		});
		mapping.setTypeConverterFactory(new TypeConverterFactoryImpl() {
			@Override
			public TypeConverter getTypeConverter(Class pClass) {
				if (pClass != Number.class)
					return super.getTypeConverter(pClass);
				return new TypeConverter() {
					public boolean isConvertable(Object o) {
						return o == null || o instanceof Number;
					}

					public Object convert(Object o) {
						return o;
					}

					public Object backConvert(Object o) {
						return o;
					}
				};
			}
		});
		for (Class<?> c : HANDLERS)
			mapping.addHandler("simplesync", c);
		webServer = new WebServer(Integer.parseInt(option("port", "9680")), InetAddress.getByName(host));
		webServer.getXmlRpcServer().setHandlerMapping(mapping);
		((XmlRpcServerConfigImpl) webServer.getXmlRpcServer().getConfig()).setEnabledForExtensions(true);
		webServer.start();
		if (!"off".equals(option("discovery", "on"))) {
			discovery = new DiscoveryResponder(this);
			discovery.start();
		}
		if (option("usb", null) != null)
			usbLink = new UsbLink(this, "127.0.0.1", Integer.parseInt(option("usb", null))).start();
		return this;
	}

	public void stop() {
		if (usbLink != null)
			usbLink.stop();
		if (discovery != null)
			discovery.stop();
		if (webServer != null)
			webServer.shutdown();
	}

	public int getPort() {
		return webServer.getPort();
	}

	synchronized Object handler(Class<?> c) throws XmlRpcException {
		Object h = handlers.get(c);
		if (h == null) {
			try {
				h = c.getConstructor(Station.class).newInstance(this);
			} catch (Exception e) {
				throw new XmlRpcException("cannot create handler " + c.getName(), e);
			}
			handlers.put(c, h);
		}
		return h;
	}

	public long newRequestId() {
		return lastId.incrementAndGet();
	}

	public void setRequestStatus(long rid, int status) {
		requestStatus.put(rid, status);
	}

	/** Unknown request ids answer -1. */
	public int requestStatus(long rid) {
		Integer s = requestStatus.get(rid);
		return s == null ? -1 : s;
	}

	public synchronized void addPairedPhone(String phoneUid) {
		pairedPhones.add(phoneUid);
	}

	public synchronized boolean isPaired(String phoneUid) {
		return pairedPhones.contains(phoneUid);
	}

	Session openSession(String phoneUid, int type, int conflictWinner) {
		Session s = new Session(newRequestId(), phoneUid, type, conflictWinner);
		sessions.put(s.id, s);
		return s;
	}

	public Session session(long rid) {
		return sessions.get(rid);
	}

	public static void main(String[] args) throws Exception {
		Station s = new Station(parse(args)).start();
		System.out.println("station " + s.uid + " (" + s.name + ") listening on " + s.host + ":" + s.getPort()
				+ ", pairing " + (s.acceptPairing ? "accepted" : "refused"));
		Thread.currentThread().join();
	}
}
