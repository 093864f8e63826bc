// Stand-in for a Lync server's web-ticket services, for running and testing on this machine: HTTPS on
// 127.0.0.1 with the IM server stand-in's certificate. offer() names its URLs to the IM server stand-in,
// which hands them out in MsgLyncServerResp to its Lync users; a ticket issued here is one that the IM
// server stand-in takes in MsgLyncTktLoginData.
//   GET  /WebTicket/WinAuth  NTLM on one kept-alive connection: NEGOTIATE -> 401 with a CHALLENGE,
//                            AUTHENTICATE -> 200 with a ticket when its NTLMv2 answer fits the user's password, else 401.
//   POST /sts                WS-Trust RequestSecurityToken with a UsernameToken -> a RequestedSecurityToken, else a 500 fault.
//   POST /WebTicket/Fed      that token -> 200 with a ticket, else 401.
package imserver;

import org.bouncycastle.jcajce.provider.digest.MD4;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;

public final class WebTicketService implements Closeable {
	/** What each sign-in tried: "NTLM user\domain ok|refused", "STS user ok|refused". */
	public final List<String> seen = new CopyOnWriteArrayList<>();
	private final ImServer im;
	private final SSLServerSocket listener;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private WebTicketService(ImServer im) throws Exception {
		this.im = im;
		listener = (SSLServerSocket) Codec.serverContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket s = listener.accept();
					Thread c = new Thread(() -> serve(s), "webticket-conn");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) { }
			}
		}, "webticket-accept");
		t.setDaemon(true);
		t.start();
	}

	public static WebTicketService start(ImServer im) throws IOException {
		try {
			return new WebTicketService(im);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("TLS setup failed", e);
		}
	}

	public String url(String path) {
		return "https://127.0.0.1:" + listener.getLocalPort() + path;
	}

	/** Names the NTLM service, the STS and federated service, both or none to the IM server stand-in. */
	public void offer(boolean ntlm, boolean saml) {
		im.setLyncWebTicket(ntlm || saml ? url("/CertProv/CertProvisioningService.svc") : null, saml ? url("/WebTicket/Fed") : null,
				saml ? url("/sts") : null, ntlm ? url("/WebTicket/WinAuth") : null);
	}

	@Override
	public void close() {
		try { listener.close(); } catch (IOException e) { }
	}

	/** HTTP/1.1 requests on one connection until it ends; the NTLM server challenge belongs to the connection. */
	private void serve(Socket s) {
		byte[] challenge = null;
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			while (true) {
				List<String> lines = new ArrayList<>();
				byte[] body = Codec.readHttp("", in, lines);
				if (body == null) return;
				String path = lines.get(0).split(" ")[1], auth = "";
				for (String l : lines)
					if (l.toLowerCase(Locale.ROOT).startsWith("authorization:")) auth = l.substring(14).trim();
				String text = new String(body, StandardCharsets.UTF_8), extra = "", reply = "";
				int code = 404;
				if (path.equals("/WebTicket/WinAuth") && auth.startsWith("NTLM ")) {
					byte[] m = Base64.getDecoder().decode(auth.substring(5).trim());
					if (m.length > 8 && m[8] == 1) {
						challenge = new byte[8];
						random.nextBytes(challenge);
						code = 401;
						extra = "WWW-Authenticate: NTLM " + Base64.getEncoder().encodeToString(challengeMessage(challenge)) + "\r\n";
					} else {
						String user = m.length > 44 ? field(m, 36) : null, domain = m.length > 44 ? field(m, 28) : null;
						String pw = user == null ? null : im.lyncPassword(user);
						boolean ok = challenge != null && pw != null && ntlmOk(m, challenge, pw, user, domain);
						challenge = null;
						seen.add("NTLM " + user + "\\" + domain + (ok ? " ok" : " refused"));
						code = ok ? 200 : 401;
						reply = ok ? im.issueLyncTicket(user) : "";
						extra = ok ? "" : "WWW-Authenticate: NTLM\r\n";
					}
				} else if (path.equals("/sts")) {
					String user = xml(text, "Username"), pw = xml(text, "Password");
					boolean ok = im.lyncPassword(user) != null && im.checkPassword(user, pw);
					seen.add("STS " + user + (ok ? " ok" : " refused"));
					String token = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" AssertionID=\"_"
							+ new BigInteger(96, random).toString(16) + "\"/>";
					if (ok) tokens.put(token, user);
					code = ok ? 200 : 500;
					reply = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + (ok
							? "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
									+ "<wst:RequestedSecurityToken>" + token + "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse>"
							: "<s:Fault><s:Reason><s:Text>ID3242: The security token could not be authenticated.</s:Text></s:Reason></s:Fault>")
							+ "</s:Body></s:Envelope>";
				} else if (path.equals("/WebTicket/Fed")) {
					String user = tokens.remove(text);
					code = user != null ? 200 : 401;
					reply = user != null ? im.issueLyncTicket(user) : "";
				}
				byte[] data = reply.getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n" + extra + "Content-Type: text/plain\r\nContent-Length: "
						+ data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(data);
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			// connection ended
		}
	}

	/** CHALLENGE_MESSAGE (MS-NLMP 2.2.1.2): no target name; target info = NetBIOS domain CORP, a timestamp, EOL. */
	private static byte[] challengeMessage(byte[] serverChallenge) {
		byte[] domain = "CORP".getBytes(StandardCharsets.UTF_16LE);
		byte[] m = new byte[56 + 4 + domain.length + 12 + 4];
		System.arraycopy("NTLMSSP".getBytes(StandardCharsets.US_ASCII), 0, m, 0, 7);
		m[8] = 2;
		put(m, 16, 4, 56); // target name: length 0 at 56
		put(m, 20, 4, 0x62898215L); // flags
		System.arraycopy(serverChallenge, 0, m, 24, 8);
		put(m, 40, 2, m.length - 56);
		put(m, 42, 2, m.length - 56);
		put(m, 44, 4, 56);
		put(m, 56, 2, 2);
		put(m, 58, 2, domain.length);
		System.arraycopy(domain, 0, m, 60, domain.length);
		int p = 60 + domain.length;
		put(m, p, 2, 7);
		put(m, p + 2, 2, 8);
		put(m, p + 4, 8, (System.currentTimeMillis() + 11644473600000L) * 10000);
		return m;
	}

	/** NTOWFv2 = HMAC-MD5(MD4(UTF-16LE(password)), UTF-16LE(UPPER(user) + domain)); NTProofStr = HMAC-MD5(NTOWFv2, challenge + blob). */
	private static boolean ntlmOk(byte[] m, byte[] challenge, String password, String user, String domain) {
		try {
			int len = (m[20] & 0xFF) | (m[21] & 0xFF) << 8, off = (int) get(m, 24);
			if (len <= 16 || off + len > m.length) return false;
			byte[] nt = Arrays.copyOfRange(m, off, off + len);
			byte[] key = hmac(new MD4.Digest().digest(password.getBytes(StandardCharsets.UTF_16LE)),
					(user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
			byte[] proof = hmac(key, challenge, Arrays.copyOfRange(nt, 16, nt.length));
			return MessageDigest.isEqual(proof, Arrays.copyOf(nt, 16));
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] hmac(byte[] key, byte[]... data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		for (byte[] d : data) mac.update(d);
		return mac.doFinal();
	}

	/** A UTF-16LE string of an AUTHENTICATE message, by its fields' offset (28 domain, 36 user). */
	private static String field(byte[] m, int at) {
		int len = (m[at] & 0xFF) | (m[at + 1] & 0xFF) << 8, off = (int) get(m, at + 4);
		return off + len > m.length ? null : new String(m, off, len, StandardCharsets.UTF_16LE);
	}

	private static long get(byte[] m, int at) {
		return (m[at] & 0xFFL) | (m[at + 1] & 0xFFL) << 8 | (m[at + 2] & 0xFFL) << 16 | (m[at + 3] & 0xFFL) << 24;
	}

	private static void put(byte[] m, int at, int n, long v) {
		for (int i = 0; i < n; i++, v >>>= 8)
			m[at + i] = (byte) v;
	}

	/** The text of the first element with that local name, XML entities undone. */
	private static String xml(String doc, String name) {
		Matcher x = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(doc);
		return !x.find() ? null : x.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}
}
