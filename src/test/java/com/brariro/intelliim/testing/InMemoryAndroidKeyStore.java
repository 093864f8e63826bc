/*
 * Registers, under the provider name "AndroidKeyStore", a JCA KeyStore type of that name whose Spi
 * reads and writes two static maps. Every KeyStore instance of that type therefore shares one set
 * of aliases for the life of the class loader. install() adds the provider, and
 * KeyStore.getInstance then builds Spi objects from the class name registered in the constructor.
 * Passwords and protection parameters are ignored, and load and store do nothing, so nothing is
 * read or written outside memory.
 */
package com.brariro.intelliim.testing;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * Test helper. Robolectric provides no "AndroidKeyStore", so the app's KeyStoreCipher would
 * store no password. install() registers this in-memory stand-in (a JCA KeyStore of that type and
 * provider name) that keeps entries as given and accepts any protection parameter (the app passes
 * android.security.keystore.KeyProtection). Keys stay software keys, so the app's own AES/GCM runs
 * on the JDK's provider. Entries live per JVM.
 */
public final class InMemoryAndroidKeyStore extends Provider {
	/**
	 * Keyed by alias; dates holds each alias's latest write time and is changed only together with
	 * this map, by put and engineDeleteEntry.
	 */
	private static final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<>();
	private static final Map<String, Date> dates = new ConcurrentHashMap<>();

	public InMemoryAndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore for tests");
		// Maps the KeyStore type to Spi by class name; the JCA framework creates Spi through its
		// public no-argument constructor, so Spi must stay a public static nested class.
		put("KeyStore.AndroidKeyStore", Spi.class.getName());
	}

	public static synchronized void install() {
		// The check by name means repeated calls from several test setups add the provider only
		// once.
		if (Security.getProvider("AndroidKeyStore") == null)
			Security.addProvider(new InMemoryAndroidKeyStore());
	}

	public static final class Spi extends KeyStoreSpi {
		/**
		 * Each write, an overwrite included, resets the alias's creation date to now.
		 */
		private static void put(String alias, KeyStore.Entry entry) {
			entries.put(alias, entry);
			dates.put(alias, new Date());
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			return entries.get(alias);
		}

		@Override
		public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) {
			put(alias, entry);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			// The password is not checked; a certificate entry or an unknown alias gives null.
			KeyStore.Entry e = entries.get(alias);
			if (e instanceof KeyStore.SecretKeyEntry)
				return ((KeyStore.SecretKeyEntry) e).getSecretKey();
			if (e instanceof KeyStore.PrivateKeyEntry)
				return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			KeyStore.Entry e = entries.get(alias);
			return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyStore.Entry e = entries.get(alias);
			if (e instanceof KeyStore.PrivateKeyEntry)
				return ((KeyStore.PrivateKeyEntry) e).getCertificate();
			return e instanceof KeyStore.TrustedCertificateEntry ? ((KeyStore.TrustedCertificateEntry) e).getTrustedCertificate() : null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return dates.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			// Any key that is not a SecretKey is cast to PrivateKey, so other key types throw
			// ClassCastException here.
			if (key instanceof SecretKey)
				put(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
			else
				put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			put(alias, new KeyStore.TrustedCertificateEntry(cert));
		}

		@Override
		public void engineDeleteEntry(String alias) {
			entries.remove(alias);
			dates.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(entries.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return entries.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			KeyStore.Entry e = entries.get(alias);
			// Secret and private key entries both count as key entries; only trusted certificates
			// and missing aliases give false.
			return e != null && !(e instanceof KeyStore.TrustedCertificateEntry);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			// Returns the first alias, in map order, whose certificate equals cert: either a
			// trusted certificate or the first certificate of a private key entry's chain.
			for (String alias : entries.keySet())
				if (cert.equals(engineGetCertificate(alias)))
					return alias;
			return null;
		}

		/**
		 * Does nothing, so entries live only in the static maps and vanish with the class loader.
		 */
		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}
}
