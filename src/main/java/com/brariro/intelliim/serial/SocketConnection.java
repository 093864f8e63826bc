/*
 * Keeps one shared TLS connection to the configured server, with a reader thread that parses
 * incoming length-prefixed frames and a writer thread that drains a queue of outgoing frames.
 * Callers queue serialized objects through send or sendWithId, which build an 8-byte header of
 * four tag bytes and a big-endian body length. The writer wakes on the queue's monitor, writes
 * frames in order, and sends an empty header frame after 45 idle seconds. connectAsync runs
 * reconnectLoop in the background; it tries each proxy the default selector offers and then a
 * direct attempt, and on success it installs the static instance and queues account authentication
 * objects. When the writer fails or the keep-alive deadline passes, tryDisconnect clears the
 * instance, and only a failure restarts the loop.
 */
package com.brariro.intelliim.serial;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.AsyncTask;

import com.brariro.intelliim.android.AppForegroundReceiver;
import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.android.ServerConfig;
import com.tunnel.proxy.http.HttpProxyTunnel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketConnection {
    /**
     * Zero means stay connected indefinitely, with heartbeats and retries by reconnectLoop; a
     * nonzero value is a wall-clock deadline after which the writer closes the connection, and
     * reconnectLoop does not run while it is nonzero.
     */
    private static volatile long keepAliveUntil = 0;
    /**
     * One fully encoded frame, header included, waiting in the pending queue.
     */
    private static class OutgoingFrame {
        byte[] bytes;

        public OutgoingFrame(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * The live connection or null; it is assigned only in reconnectLoop under the class lock and
     * cleared by tryDisconnect.
     */
    private static SocketConnection instance = null;
    private Runnable readerTask = new Runnable() {
        private void handleFrame(byte[] header, byte[] msg) {
            try {
                // Only frames with 'T' as the third header byte are decoded, and others are read
                // and dropped; decoding skips the first 8 body bytes, the width of the long id
                // that sendWithId places there, and any decode or dispatch exception is swallowed
                // so the loop keeps reading.
                if (header[2] == 'T') { // 3rd byte is the type
                    DataReader reader = new DataReader(msg, 8, msg.length - 8);
                    Streamable object = reader.readObject();
                    if (object != null) {
                        ServerMessageHandler.dispatch(object);
                    }
                }
            } catch (Exception ex) {}
        }

        // Loops until the array is full, e.g. an 8-byte header arriving as 3 then 5 bytes moves
        // offset 0→3→8; end of stream throws, so it never returns false and the caller's loop ends
        // only by exception.
        private boolean readFully(InputStream input, byte[] bytes) throws IOException {
            int offset = 0;
            int length = bytes.length;
            while (length > 0) {
                int read = input.read(bytes, offset, length);
                if (read <= -1) {
                    throw new IOException("End of Socket");
                }
                offset += read;
                length -= read;
            }
            return true;
        }

        @Override
        public void run() {
            try {
                InputStream input = socket.getInputStream();
                byte[] header = new byte[8];
                while (readFully(input, header)) {
                    // Header bytes 4..7 hold a big-endian signed length, e.g. 00 00 01 00 gives
                    // 256.
                    DataInputStream dh = new DataInputStream(new ByteArrayInputStream(header, 4, 4));
                    int len = dh.readInt();
                    // Zero-length frames such as the heartbeat header have no body, so reading
                    // goes straight on to the next header.
                    if (len <= 0) {
                        continue;
                    }
                    byte[] body = new byte[len];
                    if (readFully(input, body)) {
                        handleFrame(header, body);
                    }
                }
            } catch (Exception ex) {
                // Wake the writer of the current connection
                SocketConnection current = instance;
                if (current != null) {
                    synchronized (current.pending) {
                        current.pending.notify();
                    }
                }
                try {
                    // Once the socket is closed, the writer's next write throws, which sends it to
                    // tryDisconnect and reconnectLoop.
                    socket.close();
                } catch (Exception ex2) {}
            }
        }
    };
    private Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            try {
                OutputStream output = socket.getOutputStream();
                // isConnected stays true after a socket is closed, so this loop really ends
                // through a write exception or keep-alive expiry.
                while (socket.isConnected()) {
                    OutgoingFrame frame;
                    synchronized (pending) {
                        // The writer waits only when nothing is queued; send, sendWithId,
                        // scheduleKeepAlive and a failing reader all notify this monitor.
                        if (pending.isEmpty()) {
                            if (keepAliveUntil == 0) {
                                pending.wait(45000);
                            } else {
                                // With a deadline 10000 ms away this waits 10000 ms; the positive
                                // check matters because wait(0) would block with no timeout.
                                long sleepMillis = keepAliveUntil - System.currentTimeMillis();
                                if (sleepMillis > 0) {
                                    pending.wait(sleepMillis);
                                }
                            }
                        }
                        // The frame is peeked, not removed, so it stays queued until its write has
                        // succeeded.
                        frame = pending.isEmpty() ? null : pending.getFirst();
                    }
                    // After the deadline passes, a successful tryDisconnect(true) closes and
                    // clears the instance, and the writer returns without calling reconnectLoop.
                    if (keepAliveUntil != 0 && keepAliveUntil < System.currentTimeMillis() && tryDisconnect(true)) {
                        return;
                    }
                    if (!socket.isConnected()) {
                        continue;
                    }
                    if (frame != null) {
                        // Writing outside the queue lock keeps senders from blocking during socket
                        // I/O.
                        output.write(frame.bytes);
                        synchronized (pending) {
                            // If the write threw, the frame stays in this object's queue; a new
                            // connection starts with its own empty queue.
                            pending.removeFirst();
                        }
                    } else if (keepAliveUntil == 0) {
                        // Heartbeats are written only in indefinite mode; in keep-alive mode the
                        // idle time passes silently until the deadline.
                        output.write(heartbeatHeader);
                    }
                }
            } catch (Exception ex) {}
            // Any failure closes the connection unconditionally, and reconnectLoop then runs on
            // this writer thread.
            tryDisconnect(false);
            reconnectLoop();
        }
    };
    /**
     * FIFO of outgoing frames; the list also serves as the monitor that wakes the writer.
     */
    private LinkedList<OutgoingFrame> pending = new LinkedList<OutgoingFrame>();
    private Socket socket;

    /**
     * Both threads start at once and share this socket; the constructor is called only inside
     * reconnectLoop's class-locked block.
     */
    private SocketConnection(Socket socket) {
        this.socket = socket;
        new Thread(readerTask, "SocketReader").start();
        new Thread(writerTask, "SocketWriter").start();
    }

    /**
     * An 8-byte frame whose length field is zero, so the reader skips it without reading a body.
     */
    private static final byte[] heartbeatHeader = new byte[]{'O', 'm', 'K', 'S', 0, 0, 0, 0};
    /**
     * Host and port are read once, when the class is initialised, from the application context.
     */
    private static final String host = ServerConfig.getServerHost(MyApplication.getAppContext());
    private static final int port = ServerConfig.getServerPort(MyApplication.getAppContext());

    /**
     * Human-readable result of the latest attempt, written by connect and reconnectLoop and shown
     * to the user.
     */
    private static String statusMessage;

    public static String getStatusMessage() {
        return statusMessage;
    }

    private static SSLSessionCache sessionCache = new SSLSessionCache(MyApplication.getAppContext());
    /**
     * One of two factories is picked once by the configuration flag; both use a 10000 ms handshake
     * timeout and the shared session cache.
     */
    private static SSLSocketFactory socketFactory = (ServerConfig.isCertificateValidationDisabled(MyApplication.getAppContext())) ? SSLCertificateSocketFactory.getInsecure(10000, sessionCache) : SSLCertificateSocketFactory.getDefault(10000, sessionCache);

    /**
     * Returns a handshaken SSLSocket, or null with statusMessage describing the failure.
     */
    private static Socket connect(final String host, final int port, final Proxy proxy) {
        SSLSocket socket = null;

        try {
            statusMessage = "Connecting...";
            // An HTTP proxy with a socket address goes through the tunnel helper; other proxy
            // types fall to the address race, which builds raw sockets with new Socket(proxy).
            if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                socket = (SSLSocket) new HttpProxyTunnel().connectThroughProxy(socketFactory, (InetSocketAddress) proxy.address(), host, port);
            } else {
                final ArrayList<InetAddress> ipv4 = new ArrayList<InetAddress>();
                final ArrayList<InetAddress> ipv6 = new ArrayList<InetAddress>();
                // getAllByName throws UnknownHostException when the name cannot be resolved, which
                // the catch below turns into its own message.
                for (InetAddress addr : InetAddress.getAllByName(host)) {
                    if (addr instanceof Inet4Address) {
                        ipv4.add(addr);
                    } else if (addr instanceof Inet6Address) {
                        ipv6.add(addr);
                    }
                }
                // Race IPv6 and IPv4 connections; the winning raw socket is wrapped in TLS afterwards.
                final Socket[] results = new Socket[2];   // ipv4, ipv6
                // Counts the address families that have at least one address, e.g. 2 when both
                // exist, so the caller may need to wait twice.
                final int racers = (ipv6.size() > 0 ? 1 : 0) + (ipv4.size() > 0 ? 1 : 0);
                // The caller holds the results lock while starting both racers, so neither can
                // notify until it has entered wait and released the lock, and no notification is
                // lost.
                synchronized (results) {
                    // Tries each IPv6 address in order with a 10000 ms connect timeout and stores
                    // the first success in results[1] unless IPv4 already won.
                    if (ipv6.size() > 0) new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (InetAddress addr : ipv6) {
                                Socket socket = null;
                                if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
                                    socket = new Socket(proxy);
                                } else {
                                    socket = new Socket();
                                }
                                try {
                                    socket.connect(new InetSocketAddress(addr, port), 10000);
                                    synchronized (results) {
                                        if (results[0] != null) {
                                            // The losing racer closes its socket, so at most one
                                            // raw connection survives.
                                            socket.close();
                                        } else {
                                            results[1] = socket;
                                            results.notify();
                                        }
                                    }
                                    return;
                                } catch (Exception ex) {
                                    try {
                                        socket.close();
                                    } catch (Exception ex2) {
                                    }
                                }
                            }
                            // Once every IPv6 address has failed, this signals a finished family,
                            // unless IPv4 already won and has notified.
                            synchronized (results) {
                                if (results[0] == null) {
                                    results.notify();
                                }
                            }
                        }
                    }).start();
                    if (ipv4.size() > 0) new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When IPv6 addresses exist, IPv4 starts 1 second later to give IPv6 a
                            // head start, and does not start at all if IPv6 has already won.
                            if (ipv6.size() > 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                }
                                synchronized (results) {
                                    if (results[1] != null) return;
                                }
                            }
                            for (InetAddress addr:ipv4) {
                                Socket socket = null;
                                if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
                                    socket = new Socket(proxy);
                                } else {
                                    socket = new Socket();
                                }
                                try {
                                    socket.connect(new InetSocketAddress(addr, port), 10000);
                                    synchronized (results) {
                                        if (results[1] != null) {
                                            socket.close();
                                        } else {
                                            results[0] = socket;
                                            results.notify();
                                        }
                                    }
                                    return;
                                } catch (Exception ex) {
                                    try {
                                        socket.close();
                                    } catch (Exception ex2) {
                                    }
                                }
                            }
                            synchronized (results) {
                                if (results[1] == null) {
                                    results.notify();
                                }
                            }
                        }
                    }).start();
                    // The first wake means either a winner or one exhausted family; e.g. IPv6
                    // fails first with two racers, both slots are null, so the caller waits again
                    // for IPv4.
                    results.wait();
                    if (results[0] == null && results[1] == null && racers > 1) {
                        results.wait();
                    }
                }
                // Both slots still null means every address in every family failed.
                if (results[0] == null && results[1] == null) {
                    statusMessage = "Unable to connect to the Server. Is a firewall blocking internet access? Please try again later. If problem persists, please contact support.";
                    return null;
                }
                // Prefers the IPv6 socket and layers TLS over the connected raw socket with
                // autoClose set, so closing the TLS socket also closes the raw one.
                socket = (SSLSocket) socketFactory.createSocket(results[1] == null ? results[0] : results[1], host, port, true);
            }
            // The handshake runs here so TLS failures surface as SSLException in this method.
            socket.startHandshake();
            statusMessage = ((socket.getInetAddress() instanceof Inet6Address)?"Secure TLS/SSL ipv6 Connection":"Secure TLS/SSL ipv4 Connection") + (host.equals("im.server.example")?"":(" to " + host)) + ((proxy != null && proxy.type() != Proxy.Type.DIRECT)?("\nvia proxy " + proxy):"");
        } catch (SSLException ex) {
            statusMessage = "Error establishing Secure (SSL/TLS) Connection. Please try again later. If problem persists, please contact support.\nError: " + ex.getMessage();
            // Every failure path returns null with a message, which lets reconnectLoop go on to
            // the next proxy.
            socket = null;
        } catch (UnknownHostException ex) {
            statusMessage = "Unknown Host Error. Please try again later. If problem persists, please contact support.\nHost = " + host;
            socket = null;
        } catch (Exception ex) {
            statusMessage = "Unable to connect to the Server. Is a firewall blocking internet access? Please try again later. If problem persists, please contact support.\nError: " + ex.getMessage();
            socket = null;
        }
        return socket;
    }

    /**
     * The deadline counts from now, not from the old deadline; e.g. 30000 sets it to now plus 30 s
     * even if a later deadline was set before.
     */
    public static void extendKeepAlive(long milliseconds) {
        scheduleKeepAlive(milliseconds);
    }

    /**
     * Frame layout is tag bytes 'O','m','T','A', a body length, the long id, then the entity; e.g.
     * a 20-byte entity gives a 28-byte body and bytes 4..7 of 00 00 00 1C. True means only that
     * the frame was queued.
     */
    public static synchronized boolean sendWithId(long id, Streamable streamable) {
        if (instance != null) {
            try {
                DataWriter writer = new DataWriter();
                writer.writeLong(0); // First 8 bytes reserved to header
                writer.writeLong(id);

                writer.writeNamedEntity(streamable);

                byte[] bytes = writer.toByteArray();
                // The length excludes the 8 header bytes that the placeholder long reserved.
                int length = bytes.length - 8;
                bytes[0] = 'O';
                bytes[1] = 'm';
                bytes[2] = 'T';
                bytes[3] = 'A';
                // Big-endian order, matching the reader's readInt.
                bytes[4] = (byte) ((length >> 24)&0xFF);
                bytes[5] = (byte) ((length >> 16)&0xFF);
                bytes[6] = (byte) ((length >> 8)&0xFF);
                bytes[7] = (byte) (length&0xFF);
                // Queueing and notifying under the queue lock wakes the writer from its wait.
                synchronized (instance.pending) {
                    instance.pending.add(new OutgoingFrame(bytes));
                    instance.pending.notify();
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same framing as sendWithId without the id, with 'S' as the fourth tag byte; it returns false
     * when there is no connection or encoding throws.
     */
    public static synchronized boolean send(Streamable streamable) {
        if (instance != null) {
            try {
                DataWriter writer = new DataWriter();
                writer.writeLong(0); // First 8 bytes reserved to header

                writer.writeNamedEntity(streamable);

                byte[] bytes = writer.toByteArray();
                int length = bytes.length - 8;
                bytes[0] = 'O';
                bytes[1] = 'm';
                bytes[2] = 'T';
                bytes[3] = 'S';
                bytes[4] = (byte) ((length >> 24)&0xFF);
                bytes[5] = (byte) ((length >> 16)&0xFF);
                bytes[6] = (byte) ((length >> 8)&0xFF);
                bytes[7] = (byte) (length&0xFF);
                synchronized (instance.pending) {
                    instance.pending.add(new OutgoingFrame(bytes));
                    instance.pending.notify();
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Set to now when a connection is installed and to 0 after a disconnect or failed attempt;
     * connectAsync also sets it when no connection exists.
     */
    private static long lastConnectedTime = 0;
    public static boolean isConnectedBefore(Date date) {
        // True when a connection exists and was established earlier than date, e.g. connected at
        // 1000 ms and date at 2000 ms.
        if (instance != null && lastConnectedTime < date.getTime()) {
            return true;
        }
        return false;
    }

    /**
     * Non-null while a reconnect started here is running, so repeated calls start no second task;
     * the finally block clears it.
     */
    private static AsyncTask<Void, Void, Void> connectTask = null;
    public static void connectAsync() {
        // Clearing keep-alive mode first lets reconnectLoop's loop run and makes the writer resume
        // heartbeats.
        keepAliveUntil = 0;
        if (instance == null)
            lastConnectedTime = System.currentTimeMillis();
        if (connectTask == null) {
            connectTask = new AsyncTask<Void, Void, Void>() {
                protected Void runReconnect(Void... params) {
                    try {
                        reconnectLoop();
                    } finally {
                        connectTask = null;
                    }
                    return null;
                }

                @Override
                protected Void doInBackground(Void[] params) {
                    return runReconnect(params);
                }
            };
            // THREAD_POOL_EXECUTOR lets the long-running loop run beside other AsyncTasks instead
            // of on the serial default executor.
            connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Notifying the writer makes it recompute its wait against the new deadline.
     */
    private static void scheduleKeepAlive(long milliseconds) {
        keepAliveUntil = System.currentTimeMillis() + milliseconds;
        if (instance != null)
            synchronized (instance.pending) {
                instance.pending.notify();
            }
    }

    /**
     * Returns false only when asked for a keep-alive disconnect after connectAsync has reset the
     * mode, e.g. the deadline expires but keepAliveUntil becomes 0 before this call, so the writer
     * carries on.
     */
    private static boolean tryDisconnect(boolean onlyKeepAlive) {
        boolean disconnected = true;
        if (instance != null) {
            if (onlyKeepAlive && keepAliveUntil == 0) {
                disconnected = false;
            } else {
                try {
                    instance.socket.close();
                } catch (Exception ex) {}
                // With the instance cleared, send returns false and reconnectLoop can install a
                // new connection.
                instance = null;
                lastConnectedTime = 0;
            }
        }
        return disconnected;
    }

    public static boolean isActive() {
        // Also true within 5000 ms of lastConnectedTime, which covers the start of an attempt made
        // by connectAsync.
        if (instance != null || (System.currentTimeMillis() - lastConnectedTime < 5000)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the connect task or the writer thread, retrying every 5 s while in indefinite mode,
     * and returns once connected or when a keep-alive deadline is set.
     */
    private static void reconnectLoop() {
        if (instance == null) {
            String lastStatus = null;
            while (keepAliveUntil == 0) {
                // Check if there is Internet
                ConnectivityManager connMgr = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Without an active connected network no attempt is made and only the status is
                // updated.
                if (networkInfo != null && networkInfo.isConnected()) {
                    Socket socket = null;
                    try {
                        // Tries each proxy the default selector returns for the server URI in
                        // order, and the first non-null socket wins; a DIRECT entry uses the
                        // address race with plain sockets.
                        for (Proxy proxy:ProxySelector.getDefault().select(new URI("https://" + host))) {
                            socket = SocketConnection.connect(host, port, proxy);
                            if (socket != null) break;
                        }
                        if (socket == null) {
                            // A last direct attempt runs if every proxy attempt failed.
                            socket = SocketConnection.connect(host, port, null);
                        }
                        if (socket != null) {
                            // This is the lock that send uses, so the authentication frames are
                            // queued before any other caller's send can add a frame.
                            synchronized (SocketConnection.class) {
                                if (instance != null) { // another reconnect loop connected first
                                    try {
                                        socket.close();
                                    } catch (Exception ex) {}
                                    return;
                                }
                                instance = new SocketConnection(socket);
                                ArrayList<Streamable> list = ServerMessageHandler.buildAccountAuthList();
                                for (Streamable streamable:list) {
                                    send(streamable);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        statusMessage = "Unable to connect to the Server. Is a firewall blocking internet access? Please try again later. If problem persists, please contact support.";
                        socket = null;
                    }
                } else {
                    statusMessage = "Unable to connect to the Server. Internet is not available.";
                }
                // Records the connect time, or 0 on failure, before the menu is refreshed to show
                // the new state.
                lastConnectedTime = (instance == null) ? 0 : System.currentTimeMillis();
                AppForegroundReceiver.refreshCurrentMenu();
                if (instance != null) {
                    return;
                } else if (lastStatus == null || !lastStatus.equals(statusMessage)) {
                    lastStatus = statusMessage;
                    MyApplication.showToast(statusMessage, true, true);
                }
                // Retry connecting in 5 seconds
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
