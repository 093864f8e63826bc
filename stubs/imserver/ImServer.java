// Stand-in replacement for the app's IM server, for running and testing on this machine.
// TLS on 127.0.0.1 with a self-signed certificate made at start. It keeps users, rosters,
// presence, accounts, devices, configuration, conferences and messages in memory, starting from
// the seed file stubs/imserver/users.txt, and answers each message the app sends with what the
// app's ServerMessageHandler reads, in the app's positional layout (see Codec).
//
// Run by itself: java imserver.ImServer [port (default 9443)] [seed file]
// In-process:    ImServer s = ImServer.start(0); ... s.port() ... s.close();
package imserver;

import imserver.Codec.In;
import imserver.Codec.Msg;
import imserver.Codec.Out;
import imserver.Model.Account;
import imserver.Model.Conf;
import imserver.Model.Copy;
import imserver.Model.Device;
import imserver.Model.Schedule;
import imserver.Model.User;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import static imserver.Model.cid;
import static imserver.Model.key;
import static imserver.Model.now;

public final class ImServer implements Closeable {
	public static final Path DEFAULT_SEED = Paths.get("stubs", "imserver", "users.txt");

	/** Logs each message to stderr (main turns it on). */
	public volatile boolean verbose;
	/** The host name photo URLs carry; the app takes https://<its server host>/file/t….jpg as a photo. */
	private static final String PUBLIC_HOST = "127.0.0.1";
	/** Sent in MsgServerFlags; above 0 the app takes the MsgLyncServerReq path for Lync accounts. */
	private static final int SERVER_VERSION = 1;

	private final SSLServerSocket listener;
	private final Thread acceptThread;
	private final Map<String, User> users;
	private final Map<Long, Account> accounts = new LinkedHashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final List<Copy> copies = new ArrayList<>();
	private final Map<String, Conf> confs = new LinkedHashMap<>();
	private final Map<String, User> talkTokens = new HashMap<>(), lyncTickets = new HashMap<>();
	private final Map<Long, byte[]> photos = new HashMap<>();
	/** User key to the photo id (in photos) its contact entries carry as image URL and hash. */
	private final Map<String, Long> userPhotos = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextAccountId = 1001, messageSeq, rev;
	private volatile boolean closed;
	private volatile String certProvSvcWebTkt, webTktSvcFed, stsAuthURL, webTktSvcWin;

	private ImServer(int port, Map<String, User> users) throws IOException {
		this.users = users;
		try {
			listener = (SSLServerSocket) Codec.serverContext().getServerSocketFactory()
					.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("TLS setup failed", e);
		}
		acceptThread = new Thread(this::acceptLoop, "imserver-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Starts on 127.0.0.1:port (0 = a free port) with the default seed file. */
	public static ImServer start(int port) throws IOException {
		return start(port, null);
	}

	/**
	 * Starts with the given seed file; null looks at the system property imserver.seed, then
	 * stubs/imserver/users.txt under the working directory, then imserver/users.txt on the class path.
	 * A user's photo file is read from beside the seed file.
	 */
	public static ImServer start(int port, Path seed) throws IOException {
		if (seed == null && System.getProperty("imserver.seed") != null)
			seed = Paths.get(System.getProperty("imserver.seed"));
		if (seed == null && Files.exists(DEFAULT_SEED))
			seed = DEFAULT_SEED;
		InputStream in = seed != null ? Files.newInputStream(seed) : ImServer.class.getResourceAsStream("users.txt");
		if (in == null)
			throw new FileNotFoundException(DEFAULT_SEED.toString());
		ImServer s;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			s = new ImServer(port, Model.load(r));
		}
		for (User u : s.users.values())
			if (u.photo != null)
				try (InputStream p = seed != null ? Files.newInputStream(seed.resolveSibling(u.photo)) : ImServer.class.getResourceAsStream(u.photo)) {
					s.setPhoto(u, p.readAllBytes());
				}
		return s;
	}

	public static void main(String[] args) throws Exception {
		ImServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9443, args.length > 1 ? Paths.get(args[1]) : null);
		s.verbose = true;
		System.out.println("IM server stand-in listening on 127.0.0.1:" + s.port());
		s.acceptThread.join();
	}

	public int port() {
		return listener.getLocalPort();
	}

	/** The server's self-signed certificate, for a client that wants to trust it. */
	public X509Certificate certificate() throws Exception {
		return Codec.certificate();
	}

	@Override
	public void close() {
		closed = true;
		try { listener.close(); } catch (IOException e) { }
		for (Conn c : conns)
			c.close();
	}

	/** Gives a user a photo (JPEG): contact entries then carry its URL and a hash; the app fetches it over HTTPS. */
	private synchronized void setPhoto(User u, byte[] jpeg) {
		long id = ++messageSeq;
		photos.put(id, jpeg);
		userPhotos.put(u.key(), id);
	}

	/** The groups of a buddy in a user's roster ("#Favorites" marks a favourite), or null when it is no buddy of that user. */
	public synchronized Set<String> buddyGroups(String userOrEmail, String buddy) {
		User b = Model.find(users, buddy);
		LinkedHashSet<String> g = Model.find(users, userOrEmail).buddies.get(b != null ? b.key() : key(buddy));
		return g == null ? null : new LinkedHashSet<>(g);
	}

	/** The web-ticket service URLs the Lync server lookup hands out for Lync users (null = none: the app then sends MsgLyncData). */
	public void setLyncWebTicket(String certProvSvcWebTkt, String webTktSvcFed, String stsAuthURL, String webTktSvcWin) {
		this.certProvSvcWebTkt = certProvSvcWebTkt;
		this.webTktSvcFed = webTktSvcFed;
		this.stsAuthURL = stsAuthURL;
		this.webTktSvcWin = webTktSvcWin;
	}

	/** Ends every client connection, as a server restart does; it keeps listening. */
	public void dropConnections() {
		for (Conn c : conns)
			c.close();
	}

	/** A one-time ticket this server accepts in MsgLyncTktLoginData for that Lync user; null for anyone else. */
	public synchronized String issueLyncTicket(String userOrEmail) {
		User u = Model.find(users, userOrEmail);
		if (u == null || !u.lync) return null;
		String t = "tkt-" + token();
		lyncTickets.put(t, u);
		return t;
	}

	/** The password of a Lync user (for checking an NTLM response); null for anyone else. */
	public synchronized String lyncPassword(String userOrEmail) {
		User u = Model.find(users, userOrEmail);
		return u != null && u.lync ? u.password : null;
	}

	public synchronized boolean checkPassword(String userOrEmail, String password) {
		User u = Model.find(users, userOrEmail);
		return u != null && u.password.equals(password);
	}

	/** Sets a user's presence and note (as the user's own client would), telling those who see it. */
	public synchronized void setPresence(String userOrEmail, int status, String note) {
		User u = Model.find(users, userOrEmail);
		u.status = status;
		u.note = note;
		u.statusTime = now();
		presence(u, true);
	}

	/** Another device signs in to the user's account of that type (as a second phone would); false when there is no such account. */
	public synchronized boolean addDevice(String userOrEmail, String type, String deviceId, String name, String platform) {
		User u = Model.find(users, userOrEmail);
		Account a = accounts.values().stream().filter(x -> x.user == u && x.type.equals(type)).findFirst().orElse(null);
		if (a == null) return false;
		Device d = a.devices.computeIfAbsent(deviceId, k -> new Device());
		d.id = deviceId;
		d.name = name;
		d.platform = platform;
		d.cookie = "ck-" + token();
		a.revision++;
		configTo(a, null);
		return true;
	}

	/** A user who is not on this app sends a 1:1 chat message to another user (as their own client would). */
	public synchronized void say(String fromUser, String toUser, String text) {
		User u = Model.find(users, fromUser), x = Model.find(users, toUser);
		copy(u, x.key(), null, u.key(), text, false);
		deliver(copy(x, u.key(), null, u.key(), text, false), null, 0);
	}

	/**
	 * What the server holds for a user, one "key: value" a line (for checking what the app sent): per account of the user
	 * its settings and device ids, then the user's groups with members, busy times and the conferences the user is in.
	 */
	public synchronized String describe(String userOrEmail) {
		User u = Model.find(users, userOrEmail);
		StringBuilder sb = new StringBuilder();
		for (Account a : accounts.values())
			if (a.user == u)
				sb.append("account ").append(a.type).append(": soundMsg=").append(a.soundMsg).append(" soundCal=").append(a.soundCal)
						.append(" soundMask=").append(a.soundMask).append(" devices=").append(a.devices.keySet())
						.append(" timeouts=").append(a.timeoutInactive).append('/').append(a.timeoutAway).append(" schedules=").append(schedules(a)).append('\n');
		sb.append("status: ").append(u.status).append(' ').append(u.note).append('\n');
		for (String g : u.groups) {
			List<String> members = new ArrayList<>();
			for (Map.Entry<String, LinkedHashSet<String>> b : u.buddies.entrySet())
				if (b.getValue().contains(g))
					members.add(b.getKey());
			sb.append("group ").append(g).append(": ").append(members).append('\n');
		}
		for (long[] b : u.busy)
			sb.append("busy: ").append(b[0]).append('-').append(b[1]).append('\n');
		for (Conf c : confs.values())
			if (c.members.contains(u.key()))
				sb.append("conference: ").append(c.id).append('\n');
		return sb.toString();
	}

	/** The messages the server holds for a user, oldest first, as "room from: text" (room: the peer's key or the conference id). */
	public synchronized List<String> messages(String userOrEmail) {
		User u = Model.find(users, userOrEmail);
		List<String> l = new ArrayList<>();
		for (Copy x : copies)
			if (x.owner == u)
				l.add((x.conf != null ? x.conf : x.peer) + " " + x.from + ": " + x.text);
		return l;
	}

	/** The account's schedules as "title status start-end days zone note on|off", in order. */
	private static List<String> schedules(Account a) {
		List<String> l = new ArrayList<>();
		for (Schedule s : a.schedules)
			l.add(s.title + " " + s.endMinute + " " + s.startHour + "-" + s.startMinute + " " + s.endHour + " " + s.location + " " + s.remark + " " + (s.allDay ? "on" : "off"));
		return l;
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				Conn c = new Conn((SSLSocket) listener.accept());
				conns.add(c);
				Thread t = new Thread(c, "imserver-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (closed) return;
			}
		}
	}

	private void log(String s) {
		if (verbose)
			System.err.println("[imserver] " + s);
	}

	private String token() {
		return new BigInteger(96, random).toString(16);
	}

	/** One client connection: reads frames, writes frames, and knows the accounts signed in on it. */
	private final class Conn implements Runnable {
		final SSLSocket socket;
		OutputStream out;
		String device, deviceName, platform;
		byte[] pushToken;
		final Set<Long> accts = new LinkedHashSet<>();

		Conn(SSLSocket socket) {
			this.socket = socket;
		}

		synchronized void send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try { socket.close(); } catch (IOException e) { }
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				byte[] h = new byte[8];
				in.readFully(h);
				String start = new String(h, 0, 4, StandardCharsets.ISO_8859_1);
				if (start.equals("GET ") || start.equals("POST")) {
					http(h, in, out);
					return;
				}
				while (h[0] == 'O' && h[1] == 'm') {
					int len = ((h[4] & 0xFF) << 24) | ((h[5] & 0xFF) << 16) | ((h[6] & 0xFF) << 8) | (h[7] & 0xFF);
					if (len > 0) {
						byte[] body = new byte[len];
						in.readFully(body);
						Msg m = h[2] == 'T' ? Codec.parse(h[3], body) : null;
						if (m != null)
							handle(this, m);
					}
					in.readFully(h);
				}
			} catch (IOException e) {
				// connection ended
			} finally {
				close();
				dropped(this);
			}
		}
	}

	private synchronized void dropped(Conn c) {
		conns.remove(c);
		Set<User> gone = new LinkedHashSet<>();
		for (long id : c.accts) {
			Account a = accounts.get(id);
			if (a != null && !online(a.user))
				gone.add(a.user);
		}
		for (User u : gone) {
			u.statusTime = now();
			presence(u, false);
		}
	}

	// ---- sending ----

	private boolean online(User u) {
		for (Conn c : conns)
			for (long id : c.accts) {
				Account a = accounts.get(id);
				if (a != null && a.user == u) return true;
			}
		return false;
	}

	/** Sends to every connection where the account is signed in, except one. */
	private void toAccount(Account a, byte[] frame, Conn except) {
		for (Conn c : conns)
			if (c != except && c.accts.contains(a.id))
				c.send(frame);
	}

	/** MsgAccountConfigUpdate to every connection where the account is signed in, except one; each gets the account's other devices. */
	private void configTo(Account a, Conn except) {
		for (Conn c : conns)
			if (c != except && c.accts.contains(a.id))
				c.send(config(a, c));
	}

	/** Sends a frame built per account to every signed-in account of the user, except one (connection, account). */
	private void toUser(User u, Function<Account, byte[]> f, Conn exceptConn, long exceptAcct) {
		for (Conn c : conns)
			for (long id : new ArrayList<>(c.accts)) {
				Account a = accounts.get(id);
				if (a != null && a.user == u && !(c == exceptConn && id == exceptAcct))
					c.send(f.apply(a));
			}
	}

	/** New presence of u to each signed-in account that has u as a buddy (and, with self, to u's own accounts). */
	private void presence(User u, boolean self) {
		for (Conn c : conns)
			for (long id : new ArrayList<>(c.accts)) {
				Account a = accounts.get(id);
				if (a != null && (a.user == u ? self : a.user.buddies.containsKey(u.key())))
					c.send(contactList(a.id, List.of(), List.of(statusOf(u.key(), a.type, a.user))));
			}
	}

	private static byte[] error(long acctId, String text) {
		return Codec.frame("MsgAccountErrorMsg", new Out().L(acctId).S(text));
	}

	private static byte[] addResp(String acctKey, long acctId, String cookie, String text) {
		return Codec.frame("MsgAddAccountResp", new Out().S(acctKey).L(acctId).S(cookie).S(text));
	}

	private boolean busyNow(User u) {
		long t = System.currentTimeMillis() / 1000;
		for (long[] b : u.busy)
			if (b[0] <= t && t < b[1]) return true;
		return false;
	}

	/** MsgContactInfo: id, kind, sequence, then name, email, company, title, office, street, city, state, postalCode, country. */
	private Out info(String k, String type, int kind, Collection<String> groups) {
		User x = users.get(k);
		Out o = new Out().S(cid(k, type)).B(kind).L(++rev);
		if (x == null)
			o.S(null).S(null).S(null).S(null).S(null).S(null).S(null).S(null).S(null).S(null);
		else
			o.S(x.name).S(x.email).S(x.company).S(x.title).S(x.office).S(x.street).S(x.city).S(x.state).S(x.postalCode).S(x.country);
		o.B(groups == null ? 0 : groups.size());
		if (groups != null)
			for (String g : groups)
				o.S(g);
		Long p = userPhotos.get(k);
		return o.B(0).Y(null).S(p == null ? null : "https://" + PUBLIC_HOST + "/file/t" + p + ".jpg").S(p == null ? null : "p" + p);
	}

	/**
	 * MsgContactStatus as the app reads it: id, sequence, status (byte), note, activity (byte,
	 * 2 = meeting), time zone, presence time (seconds), latitude, longitude (MAX = none), location.
	 * An offline user shows 1, an invisible one 1 to others, an id that is no user here 10 (invited).
	 */
	private Out statusOf(String k, String type, User viewer) {
		User x = users.get(k);
		int st = x == null ? 10 : !online(x) ? 1 : (x != viewer && x.status == 13) ? 1 : x.status;
		return new Out().S(cid(k, type)).L(++rev).B(st).S(x == null ? null : x.note).B(x != null && busyNow(x) ? 2 : 0)
				.S(null).I(x == null ? 0 : x.statusTime).I(Integer.MAX_VALUE).I(Integer.MAX_VALUE).S(null);
	}

	private static byte[] contactList(long acctId, List<Out> contacts, List<Out> statuses) {
		Out o = new Out().L(acctId).H(contacts.size());
		for (Out c : contacts)
			o.E(c);
		o.H(statuses.size());
		for (Out s : statuses)
			o.E(s);
		return Codec.frame("MsgContactList", o);
	}

	/** The whole roster: the own contact (type 3) first, buddies (1), then requests (2); statuses for self and buddies. */
	private byte[] roster(Account a) {
		User u = a.user;
		List<Out> contacts = new ArrayList<>(), statuses = new ArrayList<>();
		contacts.add(info(u.key(), a.type, 3, null));
		statuses.add(statusOf(u.key(), a.type, u));
		for (Map.Entry<String, LinkedHashSet<String>> b : u.buddies.entrySet()) {
			contacts.add(info(b.getKey(), a.type, 1, b.getValue()));
			statuses.add(statusOf(b.getKey(), a.type, u));
		}
		for (String r : u.requests)
			if (!u.buddies.containsKey(r))
				contacts.add(info(r, a.type, 2, null));
		return contactList(a.id, contacts, statuses);
	}

	/** Unpaid: Lite Service since the account was made; one in-app product (SKU to label) and the PayPal page offered. */
	private static Out subscription(Account a) {
		return new Out().L(a.id).D(a.created).I(0).S("Lite Service").H(1).S("pro.month").S(" Pro Service, 1 month")
				.S("https://www.paypal.example/subscribe?account=" + a.id);
	}

	/** MsgAccountConfigUpdate. The device list is the other devices: the receiving one is left out. */
	private static byte[] config(Account a, Conn to) {
		List<Device> others = new ArrayList<>();
		for (Device d : a.devices.values())
			if (!Objects.equals(d.id, to.device))
				others.add(d);
		Out o = new Out().L(a.id).L(a.revision).H(others.size());
		for (Device d : others)
			o.E(new Out().S(d.id).S(d.name).S(d.platform).D(d.lastActive));
		o.H(a.schedules.size());
		for (Schedule s : a.schedules)
			o.E(new Out().S(s.title).I(s.startHour).I(s.startMinute).S(s.location).I(s.endHour).I(s.endMinute).S(s.remark).Z(s.allDay));
		o.E(subscription(a)).I(a.timeoutInactive).I(a.timeoutAway).S(a.soundCal).S(a.soundMsg).I(a.soundMask).S(null);
		return Codec.frame("MsgAccountConfigUpdate", o);
	}

	private String display(String k) {
		User x = users.get(k);
		return x != null ? x.name : k;
	}

	private static String roomOf(Copy x, Account a) {
		return x.conf != null ? x.conf : cid(x.peer, a.type);
	}

	/** MsgConfMessageList: messages of one room; a conference also names its other participants. */
	private byte[] messageList(Account a, String room, List<Copy> list, Conf conf) {
		Out o = new Out().L(a.id).S(room).Z(false).H(list.size());
		long last = 0;
		for (Copy x : list) {
			o.E(new Out().L(x.seq).I(x.time).S(cid(x.from, a.type)).S(x.text).Z(x.system));
			last = Math.max(last, x.seq);
		}
		o.H(0).Z(true).L(0);
		List<String> others = new ArrayList<>();
		if (conf != null)
			for (String m : conf.members)
				if (!m.equals(a.user.key()))
					others.add(m);
		o.H(others.size());
		for (String m : others)
			o.S(cid(m, a.type)).S(display(m));
		return Codec.frame("MsgConfMessageList", o.L(last).H(0));
	}

	private Copy copy(User owner, String peer, String conf, String from, String text, boolean system) {
		Copy x = new Copy();
		x.seq = ++messageSeq;
		x.time = now();
		x.owner = owner;
		x.peer = peer;
		x.conf = conf;
		x.from = from;
		x.text = text;
		x.system = system;
		copies.add(x);
		return x;
	}

	private void deliver(Copy x, Conn exceptConn, long exceptAcct) {
		toUser(x.owner, a -> messageList(a, roomOf(x, a), List.of(x), x.conf == null ? null : confs.get(x.conf)), exceptConn, exceptAcct);
	}

	private void systemMessage(Conf conf, User actor, String text) {
		for (String m : conf.members) {
			User x = users.get(m);
			if (x != null)
				deliver(copy(x, null, conf.id, actor.key(), text, true), null, 0);
		}
	}

	/** Signs an account in on a connection: roster, configuration, messages newer than since, then presence. */
	private void signIn(Conn c, Account a, long since) {
		boolean wasOnline = online(a.user);
		c.accts.add(a.id);
		c.send(roster(a));
		c.send(config(a, c));
		Map<String, List<Copy>> rooms = new LinkedHashMap<>();
		for (Copy x : copies)
			if (x.owner == a.user && x.seq > since)
				rooms.computeIfAbsent(roomOf(x, a), r -> new ArrayList<>()).add(x);
		for (Map.Entry<String, List<Copy>> r : rooms.entrySet())
			c.send(messageList(a, r.getKey(), r.getValue(), confs.get(r.getKey())));
		if (a.user.status == 1)
			c.send(error(a.id, "Account is Offline. Sign In to show your presence to your contacts."));
		if (!wasOnline) {
			a.user.statusTime = now();
			presence(a.user, false);
		}
	}

	private boolean passwordOk(User u, String type, String password) {
		return password != null && (u.password.equals(password) || ("talk".equals(type) && talkTokens.get(password) == u));
	}

	/** Why a sign-in is refused, or null. */
	private String refuse(User u, String name, String type, String password) {
		if (u == null)
			return "Sign-in failed: there is no user " + name + " on this server.";
		if ("lync".equals(type) && !u.lync)
			return "Sign-in failed: " + name + " is not enabled for Lync.";
		if (!passwordOk(u, type, password))
			return "Sign-in failed: the password is not correct.";
		return null;
	}

	/** The server account of (user, type): the one with that id if it fits, else any, else a new one. */
	private Account accountFor(User u, String type, long id) {
		Account a = accounts.get(id);
		if (a == null || a.user != u || !a.type.equals(type))
			a = accounts.values().stream().filter(x -> x.user == u && x.type.equals(type)).findFirst().orElse(null);
		if (a == null) {
			a = new Account();
			a.id = nextAccountId++;
			a.user = u;
			a.type = type;
			accounts.put(a.id, a);
		}
		return a;
	}

	/** Registers the connection's device on the account with a new cookie. */
	private Device register(Account a, Conn c) {
		Device d = a.devices.computeIfAbsent(String.valueOf(c.device), k -> new Device());
		d.id = c.device;
		d.name = c.deviceName;
		d.platform = c.platform;
		d.lastActive = now();
		d.pushToken = c.pushToken;
		d.cookie = "ck-" + token();
		a.revision++;
		return d;
	}

	/** After a sign-in that made a cookie: the reply, the sign-in content, and the new device list to the account's other devices. */
	private void registered(Conn c, Account a, byte[] reply, long since) {
		c.send(reply);
		signIn(c, a, since);
		configTo(a, c);
	}

	private void lyncSignIn(Conn c, long id, String acctKey, User u, String typeData, String why) {
		if (why != null) {
			c.send(addResp(acctKey, id > 0 ? id : -1, null, why));
			return;
		}
		Account a = accountFor(u, "lync", id);
		if (typeData != null)
			a.typeData = typeData;
		registered(c, a, addResp(acctKey, a.id, register(a, c).cookie, null), 0);
	}

	/** The account if it is signed in on this connection. */
	private Account own(Conn c, long id) {
		return c.accts.contains(id) ? accounts.get(id) : null;
	}

	private void addBuddy(Account a, String k) {
		User u = a.user, x = users.get(k);
		u.buddies.putIfAbsent(k, new LinkedHashSet<>());
		u.requests.remove(k);
		toUser(u, b -> contactList(b.id, List.of(info(k, b.type, 1, u.buddies.get(k))), List.of(statusOf(k, b.type, u))), null, 0);
		if (x != null && x != u && !x.buddies.containsKey(u.key()) && x.requests.add(u.key()))
			toUser(x, b -> contactList(b.id, List.of(info(u.key(), b.type, 2, null)), List.of()), null, 0);
	}

	/** The buddies' entries (with groups) to all of the user's accounts. */
	private void echoContacts(User u, Collection<String> keys) {
		if (keys.isEmpty()) return;
		toUser(u, b -> {
			List<Out> l = new ArrayList<>();
			for (String k : keys)
				l.add(info(k, b.type, 1, u.buddies.get(k)));
			return contactList(b.id, l, List.of());
		}, null, 0);
	}

	// ---- receiving ----

	private synchronized void handle(Conn c, Msg m) {
		log("<- " + m.name + (m.id != 0 ? " (" + m.id + ")" : ""));
		try {
			dispatch(c, m.name, m.in);
		} catch (RuntimeException e) {
			log("failed on " + m.name + ": " + e);
		}
	}

	private void dispatch(Conn c, String name, In in) {
		switch (name) {
		case "MsgAccountAuthList": {
			c.device = in.S();
			String model = in.S(), os = in.S(), maker = in.S();
			c.pushToken = in.Y();
			in.S();
			c.deviceName = maker + " " + model;
			List<In> auths = new ArrayList<>();
			for (int n = in.B(); n > 0; n--)
				auths.add(in.E());
			in.S();
			String version = in.S();
			c.platform = (version != null ? version : "android") + " (Android " + os + ")";
			c.send(Codec.frame("MsgServerFlags", new Out().I(SERVER_VERSION)));
			for (In x : auths) {
				if (x == null) continue;
				long id = x.L();
				String type = x.S(), userid = x.S(), cookie = x.S();
				x.L(); x.L();
				long messages = x.L();
				Account a = accounts.get(id);
				Device d = a == null ? null : a.devices.values().stream().filter(v -> v.cookie.equals(cookie)).findFirst().orElse(null);
				if (d == null || !a.type.equals(type) || a.user != Model.find(users, userid)) {
					c.send(error(id, "Account Error: this account is not known to the server. Please add it again."));
					continue;
				}
				d.lastActive = now();
				d.pushToken = c.pushToken;
				signIn(c, a, messages);
			}
			break;
		}
		case "MsgAddAccountReq": {
			String userid = in.S(), maker = in.S(), model = in.S(), version = in.S(), uuid = in.S(), type = in.S(),
					password = in.S(), typeData = in.S(), acctKey = in.S();
			if (c.device == null) {
				c.device = uuid;
				c.deviceName = maker + " " + model;
				c.platform = version;
			}
			User u = Model.find(users, userid);
			String why = refuse(u, userid, type, password);
			if (why != null) {
				c.send(addResp(acctKey, -1, null, why));
				break;
			}
			Account a = accountFor(u, type, 0);
			a.typeData = typeData;
			registered(c, a, addResp(acctKey, a.id, register(a, c).cookie, null), 0);
			break;
		}
		case "MsgUpdateAccountReq": {
			in.S(); in.S(); in.S(); in.S();
			long id = in.L();
			String type = in.S(), userid = in.S(), password = in.S(), typeData = in.S();
			in.Y(); in.L(); in.L();
			long messages = in.L();
			Account a = accounts.get(id);
			User u = Model.find(users, userid);
			String why = a == null ? "Sign-in failed: this account is not known to the server. Please delete it and add it again."
					: a.user != u ? "Sign-in failed: the account belongs to another user." : refuse(u, userid, type, password);
			if (why != null) {
				c.send(Codec.frame("MsgUpdateAccountResp", new Out().L(id).S(null).S(why)));
				break;
			}
			if (typeData != null)
				a.typeData = typeData;
			registered(c, a, Codec.frame("MsgUpdateAccountResp", new Out().L(id).S(register(a, c).cookie).S(null)), messages);
			break;
		}
		case "MsgDeleteAccountReq": {
			long id = in.L();
			boolean all = in.Z();
			Account a = accounts.get(id);
			if (a == null) break;
			if (all) {
				accounts.remove(id);
				for (Conn o : conns)
					if (o.accts.remove(id) && o != c)
						o.send(error(id, "Account Error: the account was deleted from another device."));
			} else {
				a.devices.values().removeIf(d -> Objects.equals(d.id, c.device));
				c.accts.remove(id);
				a.revision++;
				configTo(a, null);
			}
			if (!online(a.user))
				presence(a.user, false);
			break;
		}
		case "MsgLyncServerReq": {
			in.L();
			String userid = in.S();
			User u = Model.find(users, userid);
			String domain = u != null && u.lync ? u.lyncServer : null;
			boolean on = domain != null;
			c.send(Codec.frame("MsgLyncServerResp", new Out().S(userid).S(on ? domain.substring(domain.lastIndexOf(':') + 1) : null)
					.S(null).S(domain).Z(on && webTktSvcWin != null).S(on ? certProvSvcWebTkt : null).S(on ? webTktSvcFed : null)
					.S(on ? stsAuthURL : null).S(on ? webTktSvcWin : null)));
			break;
		}
		case "MsgLyncData": {
			long id = in.L();
			String acctKey = in.S(), userid = in.S(), typeData = in.S(), password = in.S();
			User u = Model.find(users, userid);
			lyncSignIn(c, id, acctKey, u, typeData, refuse(u, userid, "lync", password));
			break;
		}
		case "MsgLyncTktLoginData": {
			long id = in.L();
			in.S(); in.S(); in.S();
			String acctKey = in.S(), sip = in.S();
			byte[] ticket = in.Y();
			User u = ticket == null ? null : lyncTickets.remove(new String(ticket, StandardCharsets.UTF_8).trim());
			lyncSignIn(c, id, acctKey, u, null, u == null ? "Sign-in failed: the Lync web ticket is not valid."
					: u != Model.find(users, sip) ? "Sign-in failed: the Lync web ticket is for another user." : null);
			break;
		}
		case "MsgAccountConfigUpdReq": {
			Account a = own(c, in.L());
			if (a == null) break;
			a.timeoutInactive = in.I();
			a.timeoutAway = in.I();
			a.soundCal = in.S();
			a.soundMsg = in.S();
			a.soundMask = in.I();
			a.revision++;
			configTo(a, null);
			break;
		}
		case "MsgStatusScheduleInfoUpdReq": {
			Account a = own(c, in.L());
			if (a == null) break;
			List<Schedule> list = new ArrayList<>();
			for (int n = in.H(); n > 0; n--) {
				In e = in.E();
				if (e == null) continue;
				Schedule s = new Schedule();
				s.title = e.S();
				s.startHour = e.I();
				s.startMinute = e.I();
				s.location = e.S();
				s.endHour = e.I();
				s.endMinute = e.I();
				s.remark = e.S();
				s.allDay = e.Z();
				list.add(s);
			}
			a.schedules = list;
			a.revision++;
			configTo(a, null);
			break;
		}
		case "MsgCalendarBusyInfoUpdReq": {
			Account a = own(c, in.L());
			if (a == null) break;
			List<long[]> busy = new ArrayList<>();
			for (int n = in.H(); n > 0; n--) {
				In e = in.E();
				Date s = e == null ? null : e.D(), t = e == null ? null : e.D();
				if (s != null && t != null)
					busy.add(new long[] { s.getTime() / 1000, t.getTime() / 1000 });
			}
			boolean before = busyNow(a.user);
			a.user.busy = busy;
			if (busyNow(a.user) != before)
				presence(a.user, true);
			break;
		}
		case "MsgDeleteDeviceReq": {
			Account a = own(c, in.L());
			in.D();
			String device = in.S();
			if (a == null || a.devices.remove(String.valueOf(device)) == null) break;
			a.revision++;
			for (Conn o : conns)
				if (Objects.equals(o.device, device) && o.accts.remove(a.id))
					o.send(error(a.id, "Account Error: this device was removed from the account."));
			configTo(a, null);
			if (!online(a.user))
				presence(a.user, false);
			break;
		}
		case "MsgApnsTokenUpdate": {
			c.pushToken = in.Y();
			for (long id : c.accts) {
				Device d = accounts.get(id).devices.get(String.valueOf(c.device));
				if (d != null)
					d.pushToken = c.pushToken;
			}
			c.send(Codec.frame("MsgApnsTokenUpdate", new Out().Y(c.pushToken)));
			break;
		}
		case "MsgGoogleOauth2Req": {
			// Stands in for Google's token service: auth codes look like "authcode:<email>:<random>".
			String code = in.S();
			String[] p = code == null ? new String[0] : code.split(":", 3);
			User u = p.length == 3 && p[0].equals("authcode") ? Model.find(users, p[1]) : null;
			String idToken = null;
			if (u != null) {
				idToken = "idtoken-" + token();
				talkTokens.put(idToken, u);
			}
			c.send(Codec.frame("MsgGoogleOauth2Resp", new Out().S(code).S(idToken).S("Bearer").S(u == null ? null : u.email)));
			break;
		}
		case "MsgGoogleReceipt": {
			long id = in.L();
			String purchase = in.S();
			Matcher order = Pattern.compile("\"orderId\"\\s*:\\s*\"([^\"]*)\"").matcher(purchase == null ? "" : purchase);
			c.send(Codec.frame("MsgSubscriptionReceiptResponse", new Out().S(order.find() ? order.group(1) : null)
					.S("The purchase could not be verified. The account stays on Lite Service.")));
			Account a = accounts.get(id);
			if (a != null)
				c.send(Codec.frame("MsgSubscriptionStatus", subscription(a)));
			break;
		}
		case "MsgSearchContactsReq": {
			long id = in.L();
			String keyword = in.S();
			Account a = accounts.get(id);
			String type = a == null ? "ocs" : a.type, q = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
			List<Out> hits = new ArrayList<>();
			for (User x : users.values()) {
				String all = String.join("\n", Objects.toString(x.login), Objects.toString(x.name), Objects.toString(x.email),
						Objects.toString(x.title), Objects.toString(x.company), Objects.toString(x.office), Objects.toString(x.city),
						Objects.toString(x.state), Objects.toString(x.country), Objects.toString(x.phone)).toLowerCase(Locale.ROOT);
				// id, name, email, phone, department (none here), title, office, company, city, country.
				if ((a == null || x != a.user) && all.contains(q))
					hits.add(new Out().S(cid(x.key(), type)).S(x.name).S(x.email).S(x.phone).S(null).S(x.title).S(x.office)
							.S(x.company).S(x.city).S(x.country));
			}
			Out o = new Out().L(id).Z(false).H(hits.size());
			for (Out h : hits)
				o.E(h);
			c.send(Codec.frame("MsgSearchContactsResp", o.S(hits.isEmpty() ? "No contacts match \"" + keyword + "\"." : null)));
			break;
		}
		case "MsgAddContactReq": {
			Account a = own(c, in.L());
			String id = in.S();
			if (a != null && id != null)
				addBuddy(a, key(id));
			break;
		}
		case "MsgInviteContactReq": {
			Account a = own(c, in.L());
			String email = in.S();
			if (a == null || email == null) break;
			if (email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				addBuddy(a, key(email));
			else
				c.send(contactList(a.id, List.of(info(key(email), a.type, 1, null)), List.of(new Out().S(cid(key(email), a.type))
						.L(++rev).B(11).S(null).B(0).S(null).I(now()).I(Integer.MAX_VALUE).I(Integer.MAX_VALUE).S(null))));
			break;
		}
		case "MsgDeleteContactReq": {
			Account a = own(c, in.L());
			String id = in.S();
			if (a == null || id == null) break;
			String k = key(id);
			a.user.buddies.remove(k);
			a.user.requests.remove(k);
			toUser(a.user, b -> contactList(b.id, List.of(info(k, b.type, 4, null)), List.of()), null, 0);
			break;
		}
		case "MsgUpdateContactGroupsReq": {
			Account a = own(c, in.L());
			String k = key(in.S());
			LinkedHashSet<String> groups = new LinkedHashSet<>();
			for (int n = in.H(); n > 0; n--) {
				String g = in.S();
				if (g != null)
					groups.add(g);
			}
			if (a == null || !a.user.buddies.containsKey(k)) break;
			a.user.buddies.put(k, groups);
			for (String g : groups)
				if (!g.equals("#Favorites") && !g.equals("~"))
					a.user.groups.add(g);
			echoContacts(a.user, List.of(k));
			break;
		}
		case "MsgAddGroupReq":
		case "MsgDeleteGroupReq": {
			Account a = own(c, in.L());
			String group = in.S();
			Set<String> members = new LinkedHashSet<>();
			if (name.equals("MsgAddGroupReq"))
				for (int n = in.H(); n > 0; n--)
					members.add(key(in.S()));
			if (a == null || group == null) break;
			if (name.equals("MsgAddGroupReq"))
				a.user.groups.add(group);
			else
				a.user.groups.remove(group);
			List<String> changed = new ArrayList<>();
			for (Map.Entry<String, LinkedHashSet<String>> b : a.user.buddies.entrySet())
				if (members.contains(b.getKey()) ? b.getValue().add(group) : b.getValue().remove(group))
					changed.add(b.getKey());
			echoContacts(a.user, changed);
			break;
		}
		case "MsgUpdateMyStatusReq": {
			Account a = own(c, in.L());
			int status = in.I();
			in.I();
			String note = in.S();
			if (a == null) break;
			if ((status >= 1 && status <= 8) || status == 13)
				a.user.status = status;
			a.user.note = note;
			a.user.statusTime = now();
			presence(a.user, true);
			break;
		}
		case "MsgConfMessageSendReq": {
			String messageId = in.S();
			long id = in.L();
			String room = in.S(), text = in.S();
			List<String> recipients = new ArrayList<>();
			for (int n = in.H(); n > 0; n--)
				recipients.add(in.S());
			String fileType = in.S();
			byte[] image = in.Y();
			Account a = own(c, id);
			if (a == null || room == null) break;
			User u = a.user;
			Conf conf = null;
			if (room.startsWith("conf:")) {
				conf = confs.get(room);
				if (conf == null && recipients.isEmpty()) {
					c.send(Codec.frame("MsgConfNotActiveResp", new Out().L(id).S(room).S(text).S(messageId)));
					break;
				}
				if (conf == null) {
					conf = new Conf();
					conf.id = room;
					confs.put(room, conf);
				}
				conf.members.add(u.key());
				for (String r : recipients)
					if (r != null)
						conf.members.add(key(r));
			}
			String peer = conf == null ? key(room) : null;
			Copy mine = copy(u, peer, conf == null ? null : conf.id, u.key(), text, false);
			if ("jpg".equals(fileType) && image != null) {
				photos.put(mine.seq, image);
				mine.text = "https://" + PUBLIC_HOST + "/file/t" + mine.seq + ".jpg";
			}
			c.send(Codec.frame("MsgConfMessageSendResp", new Out().S(messageId).L(id).S(room).S(mine.text).L(mine.seq).Z(true).I(mine.time)));
			deliver(mine, c, id);
			for (String k : conf != null ? conf.members : List.of(peer)) {
				User x = users.get(k);
				if (x != null && x != u)
					deliver(copy(x, conf == null ? u.key() : null, mine.conf, u.key(), mine.text, false), null, 0);
			}
			break;
		}
		case "MsgConfMessageReadReq": {
			long id = in.L();
			String room = in.S();
			long messageId = in.L();
			Account a = own(c, id);
			if (a != null)
				toAccount(a, Codec.frame(name, new Out().L(id).S(room).L(messageId)), c);
			break;
		}
		case "MsgConfComposingState":
		case "MsgConfState": {
			Account a = own(c, in.L());
			String room = in.S(), third = in.S();
			boolean composing = in.Z();
			if (a == null || room == null) break;
			User u = a.user;
			boolean isConf = room.startsWith("conf:");
			Collection<String> to = isConf ? (confs.containsKey(room) ? confs.get(room).members : List.of()) : List.of(key(room));
			for (String k : to) {
				User x = users.get(k);
				if (x == null || x == u) continue;
				toUser(x, b -> {
					Out o = new Out().L(b.id).S(isConf ? room : cid(u.key(), b.type));
					return Codec.frame(name, name.equals("MsgConfState") ? o.S(third) : o.S(cid(u.key(), b.type)).Z(composing));
				}, null, 0);
			}
			break;
		}
		case "MsgConfAddParticipantsReq": {
			Account a = own(c, in.L());
			String room = in.S();
			List<String> add = new ArrayList<>();
			for (int n = in.H(); n > 0; n--)
				add.add(key(in.S()));
			if (a == null || room == null || !room.startsWith("conf:")) break;
			Conf conf = confs.computeIfAbsent(room, r -> {
				Conf x = new Conf();
				x.id = r;
				return x;
			});
			conf.members.add(a.user.key());
			List<String> names = new ArrayList<>();
			for (String k : add)
				if (conf.members.add(k))
					names.add(display(k));
			if (!names.isEmpty())
				systemMessage(conf, a.user, a.user.name + " added " + String.join(", ", names));
			break;
		}
		case "MsgConfJoinReq": {
			long id = in.L();
			String uri = in.S();
			Account a = own(c, id);
			if (a == null) break;
			Conf conf = null;
			for (Conf x : confs.values())
				if (x.id.equals(uri) || Objects.equals(x.url, uri))
					conf = x;
			// A meeting link that names its organizer (sip:user@domain) is only found when that user is known here.
			Matcher organizer = Pattern.compile("sip:([^;?]+)").matcher(uri == null ? "" : uri);
			if (conf == null && uri != null && (uri.contains("://") || uri.startsWith("sip:") || uri.startsWith("conf:"))
					&& (!organizer.find() || Model.find(users, organizer.group(1)) != null)) {
				conf = new Conf();
				conf.id = uri.startsWith("conf:") ? uri : "conf:" + uri;
				conf.url = uri;
				confs.put(conf.id, conf);
			}
			if (conf == null) {
				c.send(Codec.frame("MsgConfJoinResp", new Out().L(id).S(uri).S(null).S("The conference " + uri + " was not found.")));
				break;
			}
			boolean joined = conf.members.add(a.user.key());
			c.send(Codec.frame("MsgConfJoinResp", new Out().L(id).S(conf.url).S(conf.id).S(null)));
			if (joined)
				systemMessage(conf, a.user, a.user.name + " joined");
			break;
		}
		default:
			log("no handler for " + name);
		}
	}

	// ---- plain HTTPS on the same port: photos, and the app's Lync data update when its socket is down ----

	private void http(byte[] head, DataInputStream in, OutputStream out) throws IOException {
		List<String> lines = new ArrayList<>();
		byte[] body = Codec.readHttp(new String(head, StandardCharsets.ISO_8859_1), in, lines);
		if (body == null) return;
		String[] request = lines.get(0).split(" ");
		int code = 404;
		byte[] data = new byte[0];
		synchronized (this) {
			Matcher file = Pattern.compile("/file/t(\\d+)\\.jpg").matcher(request[1]);
			if (request[0].equals("GET") && file.matches() && photos.containsKey(Long.parseLong(file.group(1)))) {
				code = 200;
				data = photos.get(Long.parseLong(file.group(1)));
			} else if (request[0].equals("POST") && request[1].equals("/account/updateLyncData")) {
				String json = new String(body, StandardCharsets.UTF_8);
				Account a = accounts.get(Long.parseLong("0" + field(json, "acctId").replaceAll("\\D", "")));
				boolean ok = a != null && a.devices.values().stream().anyMatch(d -> d.cookie.equals(field(json, "deviceCookie")))
						&& a.user.password.equals(field(json, "data"));
				if (ok && !field(json, "typeData").isEmpty())
					a.typeData = field(json, "typeData");
				code = ok ? 200 : 403;
			}
		}
		log("<- HTTP " + request[0] + " " + request[1] + " -> " + code);
		out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + (data.length > 0 ? "image/jpeg" : "text/plain")
				+ "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.flush();
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
		return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
	}
}
