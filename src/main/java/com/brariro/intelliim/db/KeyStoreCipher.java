/*
 * Encrypts and decrypts short strings with keys kept in the Android keystore, choosing the scheme
 * by OS level: AES-GCM under alias aesKey2 on API 23 and up, and RSA under rsaKey1 on API 19 to
 * 22. Each key is created the first time it is needed for encryption and reused afterwards. Output
 * carries a 2: or 1: prefix, and decrypt chooses the matching routine from that prefix rather than
 * from the running OS level. Failures, including a missing key, end in a null result.
 */
package com.brariro.intelliim.db;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import com.brariro.intelliim.android.MyApplication;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCipher {

	// For Android 6.0 and up, encrypted string starts with 2:
	// Android 4.4 and up, encrypted string starts with 1:
	// Below Android 4.4 - no encryption

	public static String decrypt(String value) {
		String decryptedText = null;

		// Values of 20 characters or fewer, and values with any other prefix, come back as null.
		if (value != null && value.length() > 20) {
			if (value.startsWith("2:")) {
				decryptedText = decryptAes(value);
			} else if (value.startsWith("1:")) {
				decryptedText = decryptRsa(value);
			}
		}

		return decryptedText;
	}

	/**
	 * Synchronized so that two first calls cannot both find the key alias missing and create it at
	 * once; returns null for null or empty input and below API 19.
	 */
	public static synchronized String encrypt(String value) {
		String encryptedValue = null;

		if (value != null && value.length() != 0) {
			int osVersion = Build.VERSION.SDK_INT;
			if (osVersion >= Build.VERSION_CODES.M) {
				encryptedValue = encryptAes(value);
			} else if (osVersion >= Build.VERSION_CODES.KITKAT) {
				encryptedValue = encryptRsa(value);
			}
		}

		return encryptedValue;
	}

	@TargetApi(value = Build.VERSION_CODES.KITKAT)
	private static String encryptRsa(String value) {	
		String encryptedText = null;

		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			// A null entry means the key pair has not been generated yet.
			Entry entry = keyStore.getEntry("rsaKey1", null);

			if (entry == null) {
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 5);

				// Builds a 2048-bit pair with a self-signed certificate valid for five years from
				// now; the public key is then read back from that certificate.
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(MyApplication.getAppContext()).setAlias("rsaKey1")
						.setSubject(new X500Principal("CN=My Key, O=Intelli IM")).setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime()).setKeySize(2048)
						.build();
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
				generator.initialize(spec);
				generator.generateKeyPair();

				entry = keyStore.getEntry("rsaKey1", null);
			}

			if (entry instanceof KeyStore.PrivateKeyEntry) {
				Certificate certificate = ((PrivateKeyEntry) entry).getCertificate();
				PublicKey publicKey = certificate.getPublicKey();

				// PKCS#1 padding on a 2048-bit key fits at most 256 - 11 = 245 bytes of plaintext,
				// so a longer UTF-8 value makes doFinal throw and the result is null.
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);

				byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
				// The stored form is 1: followed by a single Base64 block; decryptRsa drops the
				// first two characters before decoding.
				encryptedText = "1:" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
			}

		} catch (Throwable t) {
		}

		return encryptedText;
	}

	@TargetApi(value = Build.VERSION_CODES.KITKAT)
	private static String decryptRsa(String encryptedText) {
		String decryptedText = null;

		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			Entry entry = keyStore.getEntry("rsaKey1", null);
			if (entry != null && entry instanceof KeyStore.PrivateKeyEntry) {
				PrivateKey key = ((PrivateKeyEntry) entry).getPrivateKey();
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, key);

				byte[] encrypted = Base64.decode(encryptedText.substring(2), Base64.DEFAULT);
				byte[] decrypted = cipher.doFinal(encrypted);
				decryptedText = new String(decrypted, "UTF-8");
			}
		} catch (Throwable t) {
			// Do nothing
		}

		return decryptedText;
	}

	@TargetApi(value = Build.VERSION_CODES.M)
	private static String encryptAes(String value) {
		String encryptedText = null;

		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			Entry entry = keyStore.getEntry("aesKey2", null);

			if (entry == null) {
				KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
				// Generates a 128-bit AES key in software, then imports it into the keystore
				// restricted to GCM with no padding, so later cipher use must match those
				// settings.
				keyGenerator.init(128);
				SecretKey key = keyGenerator.generateKey();

				KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(key);

				KeyProtection protection = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build();
				keyStore.setEntry("aesKey2", secretKeyEntry, protection);

				entry = keyStore.getEntry("aesKey2", null);
			}

			if (entry instanceof KeyStore.SecretKeyEntry) {
				SecretKey key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();

				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				// No IV is passed, so the cipher makes a fresh one on each call; the IV is read
				// back with getIV and stored beside the ciphertext because decryption needs it.
				cipher.init(Cipher.ENCRYPT_MODE, key);

				byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

				String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
				String encodedIv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
				// GCM appends its authentication tag to the ciphertext, so the last segment holds
				// both; Base64 never contains a colon, so the three parts split back cleanly.
				encryptedText = "2:" + encodedIv + ":" + encoded;
			}
		} catch (Throwable t) {
		}

		return encryptedText;

	}

	@TargetApi(value = Build.VERSION_CODES.M)
	private static String decryptAes(String encryptedText) {
		String decryptedText = null;

		try {
			String[] segments = encryptedText.split(":");

			// The encrypted string is stored with the format:
			// Version number is "2"
			// IV is the value needed to decrypt the text later.
			// AES is used in GCM mode. 
			// The string contains 3 sections: a version number 2, followed by encoded IV value, followed by encoded AES text.
			// The sections are separated by ":"
			
			if (segments.length == 3 || !segments[0].equals("2")) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				Entry entry = keyStore.getEntry("aesKey2", null);
				if (entry != null && entry instanceof KeyStore.SecretKeyEntry) {
					SecretKey key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

					// The 128-bit tag length must match the tag that encryptAes produced; a wrong
					// IV, tag or key makes doFinal throw, and the result stays null.
					GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(segments[1], Base64.DEFAULT));
					cipher.init(Cipher.DECRYPT_MODE, key, spec);

					byte[] encrypted = Base64.decode(segments[2], Base64.DEFAULT);
					byte[] decrypted = cipher.doFinal(encrypted);
					decryptedText = new String(decrypted, "UTF-8");
				}
			}
		} catch (Throwable t) {
			// do nothing
		}

		return decryptedText;
	}
}
