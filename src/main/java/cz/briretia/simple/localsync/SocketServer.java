package cz.briretia.simple.localsync;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts connections on a loopback port in its own thread and hands each one to
 * handleConnection.
 */
public abstract class SocketServer implements Runnable {
	final int port;
	ServerSocket server;
	Thread thread;

	public SocketServer(int port) {
		this.port = port;
	}

	public abstract void handleConnection(Socket s) throws SocketException;

	/** Binds the port and starts accepting; false when the port cannot be bound. */
	public synchronized boolean start() {
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			Log.e("LocalSync", "could not listen on " + port, e);
			return false;
		}
		thread = new Thread(this, "LocalSync-" + port);
		thread.start();
		return true;
	}

	@Override
	public void run() {
		ServerSocket ss = server;
		while (!ss.isClosed()) {
			Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				break;
			}
			try {
				handleConnection(s);
			} catch (Exception e) {
				Log.e("LocalSync", "connection on " + port + " failed", e);
				try {
					s.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	public synchronized void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
		}
	}
}
