/*
 * Hashes a string with a named MessageDigest algorithm and renders the digest as lowercase hex,
 * two characters per byte, or returns an empty string if the algorithm is unavailable.
 */
package com.calbelix.mobileiq.animation;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密工具类
 * 
 */
public class Md5Utils {

	public static final String TAG = "Message Digest";

	public static String md5Hex(String text) {
		return computeDigest(text, "MD5");
	}

	public static String computeDigest(String pass, String algorithm) {
		String ret = "";
		try {

			MessageDigest md5;
			md5 = MessageDigest.getInstance(algorithm);

			md5.reset();

			md5.update(pass.getBytes());

			byte[] passDig = md5.digest();

			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < passDig.length; i++) {

				// Masking with 0xFF turns the signed byte into 0..255; a byte of 0x0A gives "a",
				// which the padding below turns into "0a".
				String s = Integer.toHexString(passDig[i] & 0xFF);

				if (s.length() == 1)

					buffer.append('0');

				buffer.append(s);

			}

			Log.i(TAG, "digest computed");

			ret = buffer + "";

		} catch (NoSuchAlgorithmException e) {

			Log.e(TAG, e.getMessage());

		}

		return ret;

	}

}
