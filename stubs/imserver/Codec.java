// Stand-in replacement for the app's IM server, for running and testing on this machine.
// Codec: reads the client's messages and writes the server's, field by field in the positional
// layout of the app's serial/DataReader and DataWriter (which it reuses for the primitives), and
// makes the TLS context with a self-signed certificate generated at start.
package imserver;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Codec {
	private Codec() {
	}

	/** Reads one message body (or a nested entity) field by field; past the end every read gives its default. */
	static final class In {
		final DataReader r;

		In(DataReader r) {
			this.r = r;
		}

		long L() { return r.readLong(0); }
		int I() { return r.readInt(0); }
		int B() { return r.readByte(0) & 0xFF; }
		int H() { return r.readShort(0); }
		boolean Z() { return r.readBoolean(false); }
		String S() { return r.readString(null); }
		byte[] Y() { return r.readByteArray(null); }
		Date D() { return r.readDate(); }

		/** A nested entity (int length + body); null for a null entity, an empty reader for length 0. */
		In E() {
			final DataReader[] sub = new DataReader[1];
			Object o = r.readObjectInto(new Streamable() {
				@Override
				public void readFrom(DataReader input) {
					sub[0] = input;
				}
			});
			if (o == null) return null;
			return new In(sub[0] != null ? sub[0] : new DataReader(new byte[0], 0, 0));
		}
	}

	/** Writes one message body (or a nested entity) field by field. */
	static final class Out {
		final DataWriter w = new DataWriter();

		private interface Op {
			void run() throws IOException;
		}

		private Out io(Op op) {
			try {
				op.run();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return this;
		}

		Out L(long v) { return io(() -> w.writeLong(v)); }
		Out I(int v) { return io(() -> w.writeInt(v)); }
		Out B(int v) { return io(() -> w.writeByte(v)); }
		Out H(int v) { return io(() -> w.writeShort(v)); }
		Out Z(boolean v) { return io(() -> w.writeBoolean(v)); }
		Out S(String v) { return io(() -> w.writeString(v)); }
		Out Y(byte[] v) { return io(() -> w.writeByteArray(v)); }
		/** A date as int seconds; -1 for null. */
		Out D(long seconds) { return io(() -> w.writeInt((int) seconds)); }

		/** A nested entity: int length + body, or -1 for null. */
		Out E(Out nested) {
			if (nested == null)
				return I(-1);
			byte[] body = nested.bytes();
			return io(() -> {
				w.writeInt(body.length);
				w.writeRaw(body);
			});
		}

		byte[] bytes() {
			return w.toByteArray();
		}
	}

	/**
	 * A server frame: "OmTA" + int length, then 8 bytes the client skips, then the named entity
	 * (byte name length + ASCII simple class name + int length + body).
	 */
	static byte[] frame(String name, Out body) {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		byte[] b = body.bytes();
		int len = 8 + 1 + n.length + 4 + b.length;
		Out f = new Out();
		f.B('O').B('m').B('T').B('A').I(len).L(0).B(n.length);
		f.io(() -> f.w.writeRaw(n));
		f.I(b.length);
		f.io(() -> f.w.writeRaw(b));
		return f.bytes();
	}

	/** A client frame body parsed: the message's simple class name and a reader over its fields. */
	static final class Msg {
		final String name;
		final long id;
		final In in;

		Msg(String name, long id, In in) {
			this.name = name;
			this.id = id;
			this.in = in;
		}
	}

	/** Parses a 'T' frame body: 'A' frames start with a long id; then the named entity. */
	static Msg parse(byte type, byte[] body) {
		DataReader r = new DataReader(body, 0, body.length);
		long id = type == 'A' ? r.readLong(0) : 0;
		int nameLen = r.readByte(0);
		if (nameLen <= 0) return null;
		byte[] name = new byte[nameLen];
		if (r.readBytes(name) == 0) return null;
		In in = new In(r).E();
		return in == null ? null : new Msg(new String(name, StandardCharsets.US_ASCII), id, in);
	}

	/**
	 * Reads an HTTP request after its first bytes (start): its head lines, to the blank line, into head,
	 * then the body that their Content-Length gives, which it returns; null where the stream ends in the head.
	 */
	static byte[] readHttp(String start, DataInputStream in, List<String> head) throws IOException {
		StringBuilder sb = new StringBuilder(start);
		while (sb.length() < 4 || !sb.substring(sb.length() - 4).equals("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) return null;
			sb.append((char) b);
		}
		int length = 0;
		for (String l : sb.toString().split("\r\n")) {
			head.add(l);
			if (l.toLowerCase(Locale.ROOT).startsWith("content-length:"))
				length = Integer.parseInt(l.substring(15).trim());
		}
		byte[] body = new byte[length];
		in.readFully(body);
		return body;
	}

	private static final char[] PASS = "stand-in".toCharArray();
	private static KeyStore keyStore;
	private static X509Certificate certificate;

	/** The certificate made at first use (per class loader): EC P-256, self-signed, for 127.0.0.1 and localhost. */
	static synchronized X509Certificate certificate() throws Exception {
		if (certificate == null) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
			kpg.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
			KeyPair kp = kpg.generateKeyPair();
			long now = System.currentTimeMillis();
			X500Name name = new X500Name("CN=IM server stand-in");
			AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
			V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
			g.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
			g.setIssuer(name);
			g.setSubject(name);
			g.setStartDate(new Time(new Date(now - 86400000L)));
			g.setEndDate(new Time(new Date(now + 365L * 86400000L)));
			g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
			g.setSignature(sigAlg);
			ExtensionsGenerator ext = new ExtensionsGenerator();
			ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
			g.setExtensions(ext.generate());
			TBSCertificate tbs = g.generateTBSCertificate();
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initSign(kp.getPrivate());
			s.update(tbs.getEncoded(ASN1Encoding.DER));
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(tbs);
			v.add(sigAlg);
			v.add(new DERBitString(s.sign()));
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded(ASN1Encoding.DER)));
			keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null, null);
			keyStore.setKeyEntry("server", kp.getPrivate(), PASS, new java.security.cert.Certificate[] { certificate });
		}
		return certificate;
	}

	static SSLContext serverContext() throws Exception {
		certificate();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
