/*
 * Converts strings to and from upper-case hex, and encrypts or decrypts them with AES. encrypt
 * turns the key string into 128-bit key bytes through generateKey, encrypts the text with
 * aesEncrypt and hex-encodes the result. decrypt runs the same path backwards through hexToBytes,
 * aesDecrypt and a String built from the plain bytes. Every string-to-byte step uses the platform
 * default charset.
 */
package com.calbelix.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	public final static String DEFAULT_KEY = "123581321";

	public static String encodeToHex(String input) {
		return bytesToHex(input.getBytes());
	}

	public static String encrypt(String key, String clearData) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		byte[] rawKey = generateKey(key.getBytes());
		byte[] result = aesEncrypt(rawKey, clearData.getBytes());

		return bytesToHex(result);
	}

	/**
	 * Each byte becomes exactly two digits, high nibble first, so the output is twice the input
	 * length; null and an empty array both yield "".
	 */
	public static String bytesToHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}
		return result.toString();
	}

	private final static String HEX_DIGITS = "0123456789ABCDEF";

	private static void appendHexByte(StringBuffer sb, byte b) {
		// The 0x0f mask is needed because >> sign-extends negative bytes: for b = -1 (0xFF), b >>
		// 4 is -1 and -1 & 0x0f is 15, giving "FF"; without the mask charAt would get -1 and
		// throw.
		sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
	}

	private static byte[] aesEncrypt(byte[] key, byte[] clear) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// "AES" alone leaves mode and padding to the provider default, and aesDecrypt asks for the
		// same transformation string so the two sides match.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	public static String hexToString(String hex) {
		return new String(hexToBytes(hex));
	}

	public static String decrypt(String key, String encryptedHex) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		byte[] rawKey = generateKey(key.getBytes());
		byte[] enc = hexToBytes(encryptedHex);
		byte[] result = aesDecrypt(rawKey, enc);
		return new String(result);
	}

	// Derives a 128-bit AES key from the seed via a seeded SHA1PRNG
	private static byte[] generateKey(byte[] seed) throws NoSuchAlgorithmException,
			NoSuchProviderException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		// The provider named "Crypto" is requested explicitly, so key derivation throws
		// NoSuchProviderException wherever no provider of that name is installed.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}

	private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	/**
	 * Reads two digits per byte, so an odd length drops the last digit ("ABC" gives one byte), and
	 * a non-hex pair makes Integer.valueOf throw NumberFormatException. "FF" parses to 255 and the
	 * byte cast stores -1, which reverses bytesToHex.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i += 1) {
			String slice = hex.substring(i * 2, i * 2 + 2);
			result[i] = (byte) (Integer.valueOf(slice, 16) & 0xff);
		}
		return result;
	}

}
