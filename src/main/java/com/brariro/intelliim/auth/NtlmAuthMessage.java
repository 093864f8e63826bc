/*
 * Builds an NTLMv2 authenticate message from a base64 challenge message and a password. The
 * constructor derives the response key from the MD4 hash of the password, the username and the
 * domain. It also draws a random client challenge and session key, and reads the server challenge,
 * target info and timestamp out of the challenge. toMessage runs computeResponses, then writes a
 * 72-byte header of length and offset fields followed by the payload fields in the same order. The
 * static helpers read and write little-endian integers and wrap the digest and cipher calls.
 */
package com.brariro.intelliim.auth;

import android.util.Base64;

import org.bouncycastle.jcajce.provider.digest.MD4;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class NtlmAuthMessage {
	/**
	 * Seven bytes; the eighth header byte stays 0 because the new message array is zero-filled.
	 */
	private static final byte[] ntlmSignature = "NTLMSSP".getBytes();
	/**
	 * Four zero bytes used for the reserved fields inside the response blob.
	 */
	private static final byte[] zeroBytes = { 0, 0, 0, 0 };
	private byte[] challengeMessage;
	private byte[] responseKey;
	private String username;
	private String domain;
	private byte[] clientChallenge = new byte[8];
	private byte[] randomSessionKey = new byte[16];
	private byte[] serverChallenge;
	private byte[] targetInfo;
	private byte[] lmChallengeResponse;
	private byte[] ntChallengeResponse;
	private byte[] sessionBaseKey;
	private byte[] encryptedRandomSessionKey;
	/**
	 * Filled from target info entry type 7 when present; otherwise the constructor replaces it
	 * with eight zero bytes.
	 */
	private byte[] timestamp = null;
	private byte[] clientSigningKey;
	private byte[] clientSealingKey;
	
	static short readShort(byte[] b, int offset) {
		// Little-endian: bytes {0x34, 0x12} give 0x1234. Values above 0x7FFF come back negative
		// because the result is a short.
		short n = (short) (b[offset + 1] & 0xFF);
		n = (short) (n << 8); // short must extend to int before being shifted.
		n |= b[offset] & 0xFF;
		return n;
	}

	/**
	 * Little-endian four-byte read: bytes {0x78, 0x56, 0x34, 0x12} give 0x12345678.
	 */
	static int readInt(byte[] b, int offset) {
		int n = b[offset + 3] & 0xFF; 
		n <<= 8; n |= b[offset + 2] & 0xFF;
		n <<= 8; n |= b[offset + 1] & 0xFF;
		n <<= 8; n |= b[offset] & 0xFF;
		return n;
	}
	
	/**
	 * Writes the low n bytes of v, least significant first. For example, n=2 and v=0x1234 stores
	 * 34 12, and any higher bytes are dropped.
	 */
	static void writeLong(byte[] b, int offset, int n, long v) {
		for (int i = 0; i < n; i++) {
		    b[i + offset] = (byte)v;
		    v >>>= 8;
		}
	}
	
	/**
	 * Reads a buffer descriptor: a two-byte length at offset, then a four-byte data offset at
	 * offset+4 (the two bytes between are skipped). It returns a copy of that range.
	 */
	static byte[] readBlock(byte[] b, int offset) {
		short len = readShort(b, offset); 
		offset = readInt(b, offset + 4);
		return copyRange(b, offset, len);
	}

	static byte[] newZeroBytes(int length) {
		return new byte[length];
	}

	static byte[] md4(byte[] data) {
		MD4.Digest md4 = new MD4.Digest();
		return md4.digest(data);
	}

	static byte[] copyRange(byte[] a, int offset, int count) {
		byte[] out = new byte[count];
		System.arraycopy(a, offset, out, 0, count);
		return out;
	}

	static byte[] rc4Encrypt(byte[] key, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Cipher rc4 = Cipher.getInstance("RC4");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
		return rc4.doFinal(data);
	}

	/**
	 * The MAC covers all data arrays in order, as if they were concatenated.
	 */
	static byte[] hmacMd5(byte[] key, byte[]... data)
			throws InvalidKeyException, NoSuchAlgorithmException {
		Mac hmacMd5 = Mac.getInstance("HmacMD5");
		hmacMd5.init(new SecretKeySpec(key, "HmacMD5"));
		for (byte[] b: data)
			hmacMd5.update(b);
		return hmacMd5.doFinal();
	}

	static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (int i = 0; i < arrays.length; i++)
			length += arrays[i].length;
		byte[] result = new byte[length]; 
		int pos = 0;
		for (int i = 0; i < arrays.length; i++) {
			System.arraycopy(arrays[i], 0, result, pos, arrays[i].length);
			pos += arrays[i].length;
		}
		return result;
	}
	
	/**
	 * Digests the arrays in order, as one continuous input.
	 */
	static byte[] md5(byte[]... arrays) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5"); 
		for (int i = 0; i < arrays.length; i++)
			md5.update(arrays[i]);
		return md5.digest();
	}

	public NtlmAuthMessage(String message, String password, String username, String domain)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException {
		// UTF-16LE without a byte-order mark; the MD4 of this is the password hash that keys the
		// response key.
		byte[] passwordHash = md4(password
				.getBytes("UnicodeLittleUnmarked"));
		// Each "--sp--" becomes a space and the name is uppercased; the domain is lowercased. Both
		// strings feed the HMAC and the message, so changing their case changes the key.
		this.username = username.replaceAll("--sp--", " ").toUpperCase();
		this.domain = domain != null ? domain : "";
		this.domain = this.domain.toLowerCase();
		challengeMessage = Base64.decode(message, Base64.DEFAULT);
		// With an empty domain, the HMAC covers the username only.
		if (this.domain.length() > 0)
			responseKey = hmacMd5(passwordHash, this.username.getBytes("UnicodeLittleUnmarked"), this.domain.getBytes("UnicodeLittleUnmarked"));
		else
			responseKey = hmacMd5(passwordHash, this.username.getBytes("UnicodeLittleUnmarked"));

		SecureRandom random = new SecureRandom();
		random.nextBytes(clientChallenge);
		random.nextBytes(randomSessionKey);
		// The server challenge is bytes 24 to 31 of the challenge, and the target info descriptor
		// is at byte 40.
		serverChallenge = copyRange(challengeMessage, 24, 8);
		targetInfo = readBlock(challengeMessage, 40);
		int pos = 0;
		// Walks the entries: 2-byte id, 2-byte length, then the value. For example, an entry at
		// pos 0 with length 12 puts the next one at 16. The walk stops at an entry whose first
		// byte is 0 or at an id-7 entry of length 8.
		while (targetInfo[pos] != 0) {
			byte type = targetInfo[pos];
			short len = readShort(targetInfo, pos + 2);
			if (type == 7 && len == 8) {
				timestamp = copyRange(targetInfo, pos + 4, 8);
				break;
			}
			pos += len + 4;
		}
		if (timestamp == null)
			timestamp = newZeroBytes(8);
	}

	public void computeResponses() throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The blob starts with the server challenge so that the HMAC covers it. After that come
		// the 1,1,0,0 header, reserved zeros, timestamp, client challenge, zeros, target info and
		// zeros.
		byte[] blob = concat(serverChallenge, new byte[] { 1,1,0,0 }, zeroBytes, timestamp, clientChallenge, zeroBytes, targetInfo, zeroBytes);
		byte[] proof = hmacMd5(responseKey, blob);
		// The response is the 16-byte proof plus the blob without its leading 8 server-challenge
		// bytes. With T bytes of target info, the blob is 40+T bytes and the response is 48+T.
		ntChallengeResponse = new byte[proof.length + blob.length - 8];
		System.arraycopy(proof, 0, ntChallengeResponse, 0, proof.length);
		System.arraycopy(blob, 8, ntChallengeResponse, proof.length, blob.length - 8);
		// 16-byte HMAC of server and client challenges followed by the 8-byte client challenge, 24
		// bytes in all.
		lmChallengeResponse = concat(hmacMd5(responseKey, serverChallenge, clientChallenge), clientChallenge);
		sessionBaseKey = hmacMd5(responseKey, proof);
		// The random session key, RC4-encrypted with the session base key, is what the message
		// carries in its last field.
		encryptedRandomSessionKey = rc4Encrypt(sessionBaseKey, randomSessionKey);
		// MD5 over the session key, the constant text and one trailing zero byte.
		clientSigningKey = md5(randomSessionKey, "session key to client-to-server signing key magic constant".getBytes(), new byte[] {0});
		clientSealingKey = md5(randomSessionKey, "session key to client-to-server sealing key magic constant".getBytes(), new byte[] {0});
	}
	
	public byte[] toMessage() throws UnsupportedEncodingException,
			InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Recomputed on every call from the same random values, so repeated calls give the same
		// responses.
		computeResponses();
		
		byte[] username = this.username.getBytes("UnicodeLittleUnmarked");
		byte[] domainName = domain.getBytes("UnicodeLittleUnmarked");
		byte[] workstation = "PC.LOCAL".getBytes("UnicodeLittleUnmarked");

		// 72 header bytes: signature, type at 8, six 8-byte descriptors from 12 to 59, flags at 60
		// and version at 64 to 71.
		byte[] message = new byte[72 + lmChallengeResponse.length
				+ ntChallengeResponse.length + domainName.length
				+ username.length + workstation.length
				+ encryptedRandomSessionKey.length];

		System.arraycopy(ntlmSignature, 0, message, 0, ntlmSignature.length);
		message[8] = 3;

		int pos = 72;
		
		// Each descriptor holds the length twice, then the 4-byte payload offset. pos then moves
		// past the copied data, so payload offsets follow descriptor order.
		writeLong(message, 12, 2, lmChallengeResponse.length);
		writeLong(message, 14, 2, lmChallengeResponse.length);
		writeLong(message, 16, 4, pos);
		System.arraycopy(lmChallengeResponse, 0, message, pos,
				lmChallengeResponse.length);
		pos += lmChallengeResponse.length;

		writeLong(message, 20, 2, ntChallengeResponse.length);
		writeLong(message, 22, 2, ntChallengeResponse.length);
		writeLong(message, 24, 4, pos);
		System.arraycopy(ntChallengeResponse, 0, message, pos,
				ntChallengeResponse.length);
		pos += ntChallengeResponse.length;

		writeLong(message, 28, 2, domainName.length);
		writeLong(message, 30, 2, domainName.length);
		writeLong(message, 32, 4, pos);
		System.arraycopy(domainName, 0, message, pos, domainName.length);
		pos += domainName.length;
		
		writeLong(message, 36, 2, username.length);
		writeLong(message, 38, 2, username.length);
		writeLong(message, 40, 4, pos);
		System.arraycopy(username, 0, message, pos, username.length);
		pos += username.length;

		writeLong(message, 44, 2, workstation.length);
		writeLong(message, 46, 2, workstation.length);
		writeLong(message, 48, 4, pos);
		System.arraycopy(workstation, 0, message, pos, workstation.length);
		pos += workstation.length;

		writeLong(message, 52, 2, encryptedRandomSessionKey.length);
		writeLong(message, 54, 2, encryptedRandomSessionKey.length);
		writeLong(message, 56, 4, pos);
		System.arraycopy(encryptedRandomSessionKey, 0, message, pos,
				encryptedRandomSessionKey.length);

		// Written little-endian as four bytes.
		writeLong(message, 60, 4, 0x62988255L); // flags
		// Written little-endian as all eight bytes.
		writeLong(message, 64, 8, 0x0F0000000A280105L); // version
		return message;
	}
}
