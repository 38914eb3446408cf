/*
 * Stand-in for the outside XML-RPC client library (no registry serves it with this API): just the
 * members the app calls, handing the real work to Apache XML-RPC 3.1.3 (extensions on, for i8).
 * Structs come back as HashMap<String,Object>, arrays as Object[]; every failure is an unchecked
 * XmlRpcException.
 */
package org.xmlrpc.client;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XmlRpcClient {

	private static final int DEFAULT_TIMEOUT = 20000;

	private final String host;
	private final int port;
	private final int timeout;
	private int sslPort;
	private boolean ccerEnabled;
	private boolean connected;
	private org.apache.xmlrpc.client.XmlRpcClient client;

	public XmlRpcClient(String host, int port) {
		this(null, host, port, DEFAULT_TIMEOUT);
	}

	public XmlRpcClient(Context context, String host, int port) {
		this(context, host, port, DEFAULT_TIMEOUT);
	}

	/** The last argument is the connection and reply timeout in milliseconds. */
	public XmlRpcClient(Context context, String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	/** A port above 0 makes the following calls go over HTTPS to that port. */
	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
		client = null;
	}

	public void setCcerEnabled(boolean enabled) {
		this.ccerEnabled = enabled;
	}

	private org.apache.xmlrpc.client.XmlRpcClient client() {
		if (client == null) {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			try {
				config.setServerURL(sslPort > 0 ? new URL("https://" + host + ":" + sslPort + "/RPC2")
						: new URL("http://" + host + ":" + port + "/RPC2"));
			} catch (MalformedURLException e) {
				throw new XmlRpcException("Invalid address " + host + ":" + port);
			}
			config.setEnabledForExtensions(true);
			config.setConnectionTimeout(timeout);
			config.setReplyTimeout(timeout);
			client = new org.apache.xmlrpc.client.XmlRpcClient();
			client.setConfig(config);
		}
		return client;
	}

	/** Calls a method; null params send none. Longs go out as i8, structs as HashMap. */
	public Object call(String method, Object... params) {
		try {
			Object result = client().execute(method, params == null ? new Object[0] : params);
			connected = true;
			return result;
		} catch (org.apache.xmlrpc.XmlRpcException e) {
			connected = false;
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			XmlRpcException ex = new XmlRpcException(cause.getMessage() != null ? cause.getMessage() : cause.toString());
			ex.initCause(e);
			throw ex;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/** Opens a plain TCP socket to the same host on the given port (file transfers). */
	public Socket openSocket(int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			return socket;
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			XmlRpcException ex = new XmlRpcException(e.toString());
			ex.initCause(e);
			throw ex;
		}
	}

	/** Forgets the connection state; the client may be used again afterwards. */
	public void disconnect() {
		connected = false;
		client = null;
	}
}
