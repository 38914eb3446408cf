/*
 * Announces this device by sending to one multicast address and collects announcements from a
 * group address into a map keyed by station id. start acquires a Wi-Fi multicast lock and runs
 * sendLoop and receiveLoop on their own threads. triggerSend hands the sender a permit for one
 * burst of packets. stop notifies the listener, clears the map, interrupts both threads, closes
 * the receive socket and releases the lock. stateLock guards the threads, socket and lock;
 * listenerLock guards the listener.
 */
package cz.briretia.android.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import cz.briretia.simple.util.LocalStorage;

public final class MulticastDiscovery {

    protected String sendAddress;
    protected int sendPort;
    protected String groupAddress;
    protected int receivePort;
    protected String message;
    /**
     * Created on the first start after construction or after stop, and set back to null by stop.
     */
    WifiManager.MulticastLock multicastLock;
    Thread receiveThread;
    /**
     * Written by the receive thread, and closed by stop or by the receive thread's finally block
     * under stateLock.
     */
    MulticastSocket socket;
    Listener listener;
    Thread sendThread;
    Object pendingLock = new Object();
    /**
     * Each permit buys one burst of packets. It starts at zero, so nothing is sent until
     * triggerSend is called.
     */
    Semaphore sendPermits = new Semaphore(0);
    /**
     * Concurrent because the receive thread writes it while other threads read it through
     * getServices.
     */
    ConcurrentHashMap<String, StationInfo> services = new ConcurrentHashMap<String, StationInfo>();
    Object stateLock = new Object();
    Object listenerLock = new Object();

    /**
     * Packets go out on the fixed sendPort, and announcements are received on the fixed
     * receivePort.
     */
    public MulticastDiscovery(String sendTo, String group, String message) {
        this.sendAddress = sendTo;
        this.sendPort = 17659;
        this.groupAddress = group;
        this.receivePort = 17660;
        this.message = message;
    }

    public final void setListener(Listener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    public final void start(Context context) {
        synchronized (stateLock) {
            // Does nothing while both threads exist; stop sets them to null, and a receive thread
            // that ends on an error sets its own to null, so that a later start runs again.
            if (sendThread != null && receiveThread != null) {
                return;
            }

            services.clear();
            if (multicastLock == null) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                multicastLock = wifi.createMulticastLock("LocalSync");
            }
            // Acquired once until stop releases it, and only the thread that is missing starts.
            if (!multicastLock.isHeld()) {
                multicastLock.acquire();
            }

            // Starting the sender does not send anything by itself; a triggerSend call is needed
            // for the first burst.
            if (sendThread == null) {
                sendThread = new Thread(new SendTask(this));
                sendThread.start();
            }

            if (receiveThread == null) {
                receiveThread = new Thread(new ReceiveTask(this));
                receiveThread.start();
            }
        }

    }

    public final void stop() {
        // The listener is called before the map is cleared and without holding stateLock, so a
        // listener that calls back into this object cannot deadlock on stateLock here.
        synchronized (listenerLock) {
            // simulate change to let consumers refresh their data
            if (listener != null) {
                listener.onChanged();
            }
        }

        synchronized (stateLock) {
            services.clear();

            if (sendThread != null) {
                sendThread.interrupt();
            }

            if (receiveThread != null) {
                receiveThread.interrupt();
            }

            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }

            // Releases a permit in case the sender is still waiting. The interrupt above already
            // ends acquire or sleep with InterruptedException, which ends sendLoop.
            triggerSend();

            // Interrupting does not wake a thread blocked in receive, but closing the socket makes
            // receive throw, which ends receiveLoop. close runs even when leaveGroup throws.
            if (socket != null) {
                try {
                    InetAddress group = InetAddress.getByName(groupAddress);
                    socket.leaveGroup(group);
                } catch (IOException e) {
                }
                socket.close();
                socket = null;
            }

            sendThread = null;
            receiveThread = null;
            // just in case there are more permits
            sendPermits.drainPermits();
        }
    }

    /**
     * Each call adds one permit, and several calls queue that many bursts.
     */
    public final void triggerSend() {
        sendPermits.release(1);
    }

    /**
     * Uses its own socket. A time-to-live of 2 limits how many router hops the packets can cross.
     * The packet is built once and sent repeatedly.
     */
    protected final void sendLoop() {

        MulticastSocket socket = null;
        try {
            InetAddress sendGroup = InetAddress.getByName(this.sendAddress);
            socket = new MulticastSocket();
            socket.setTimeToLive(2);
            byte[] messageBytes = LocalStorage.encodePrefixedString(message);
            DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, sendGroup, this.sendPort);

            while (true) {
                // wait for start
                sendPermits.acquire();

                // Checks for an interrupt after each permit, which also clears the flag.
                if (Thread.interrupted()) {
                    break;
                }

                // send 20 times, every 1/2 s; a failed send ends the burst, not the sender
                for (int i = 0; i < 20; i++) {
                    try {
                        socket.send(packet);
                    } catch (IOException e) {
                        break;
                    }
                    Thread.sleep(500);
                }
            }
        } catch (Exception e) {
            // shut down silently
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * The socket is kept in a field so that stop can close it and unblock receive. Datagrams
     * longer than 1024 bytes are truncated.
     */
    protected final void receiveLoop() {
        InetAddress group = null;
        MulticastSocket socket = null;
        try {
            byte[] receiveBuffer = new byte[1024];

            try {
                group = InetAddress.getByName(this.groupAddress);
                socket = new MulticastSocket(receivePort);
                synchronized (this.stateLock) {
                    // A thread that stop has already let go of leaves the field to the next one.
                    if (receiveThread != Thread.currentThread()) {
                        return;
                    }
                    this.socket = socket;
                }
                socket.joinGroup(group);

                DatagramPacket packet = new DatagramPacket(receiveBuffer, 1024);

                while (true) {

                    if (Thread.interrupted()) {
                        break;
                    }

                    socket.receive(packet);
                    String receivedData = LocalStorage.decodePrefixedString(receiveBuffer, packet.getLength());
                    String senderAddress = packet.getAddress().getHostAddress();
                    // An announcement is semicolon-separated as id;name;port;address…, with one or
                    // more addresses, so anything with fewer than four fields is ignored.
                    String[] fields = receivedData.split("\\;");
                    if (fields.length < 4) {
                        continue;
                    }
                    String receivedAddress = null;
                    // Accepted only if one listed address equals the real sender. For example,
                    // "A;N;80;X;Y" arriving from Y is stored with IP Y, and from any other host it
                    // is dropped.
                    for (int offset = 3; offset < fields.length; offset++) {
                        if (fields[offset].equals(senderAddress)) {
                            receivedAddress = fields[offset];
                            break;
                        }
                    }

                    if (receivedAddress == null) {
                        continue;
                    }

                    StationInfo info;
                    try {
                        // A non-numeric port drops the packet.
                        info = new StationInfo(fields[0], receivedAddress, fields[1], Integer.parseInt(fields[2]));
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    // The interrupt flag is checked again, so a packet that arrives after stop has
                    // interrupted this thread is not stored.
                    if (Thread.interrupted()) {
                        break;
                    }

                    // A new id, or a known id with a different IP or port, replaces the entry and
                    // notifies the listener on this thread under listenerLock. An identical repeat
                    // announcement changes nothing.
                    if (services.containsKey(info.getId())) {
                        StationInfo existingInfo = services.get(info.getId());
                        if (!existingInfo.equals(info)) {
                            services.put(info.getId(), info);
                            synchronized (this.listenerLock) {
                                if (listener != null) {
                                    listener.onChanged();
                                }
                            }
                        }
                    } else {
                        services.put(info.getId(), info);
                        synchronized (this.listenerLock) {
                            if (listener != null) {
                                listener.onChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // exception - end + memory free
            }
        } finally {
            // This thread closes its own socket (stop may have closed it already) and clears the
            // field only while it still holds that socket, so a later start's socket is left alone.
            // close runs even when leaveGroup fails. A thread that ends on an error clears
            // receiveThread, so the next start runs a new one.
            synchronized (this.stateLock) {
                if (socket != null) {
                    try {
                        socket.leaveGroup(group);
                    } catch (IOException e) {
                    }
                    socket.close();
                    if (this.socket == socket) {
                        this.socket = null;
                    }
                }
                if (receiveThread == Thread.currentThread()) {
                    receiveThread = null;
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later updates and the clearing done
     * by start and stop.
     */
    public final ConcurrentHashMap<String, StationInfo> getServices() {
        return services;
    }

}
