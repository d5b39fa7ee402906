/*
 * Encrypts text with a fixed RSA public key and returns one Base64 string. The constructor parses
 * the embedded X.509 key and prepares a single cipher that all calls share. encode splits the text
 * into blocks that fit one RSA operation, and encodeBlock encrypts each block. The Base64 blocks
 * are joined with "|||", and the whole string is Base64-encoded again. If setup fails, cipher
 * stays null and every later call returns null.
 */
package com.sydenex.sjtravel.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {
	/**
	 * Upper limit in characters for one block; encode uses fewer when their UTF-8 bytes exceed
	 * what one block holds.
	 */
	private int skip = 60;
	
	private String pk = 
		  "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDkIby/JZu7I9/LfBIlagfiGVL4\r"
		  +"H/2o1tYU2X7ROXSCOzz3BRKeAtKCKNuDXVEa2nGNWT/Hc4A1oBnyxGsapDJeBEIf\r"
		  +"BvBFUc69r2JXGhOsIp9Xe6ddc/pw55xh25lJqroMfkeTkcdbdRBSPyj7kVROsHmQ\r"
		  +"657/6dnGd/KiCXvuaQIDAQAB\r";

	private Cipher cipher;

	public RSAUtil() {
		byte[] keybytes = android.util.Base64.decode(pk, android.util.Base64.NO_PADDING);

		X509EncodedKeySpec x509 = new X509EncodedKeySpec(keybytes);
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");

			PublicKey pubkey = kf.generatePublic(x509);
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubkey);
		} catch (Exception e) {
			e.printStackTrace();
			// A null cipher is the failure flag that encode and encodeBlock both check before
			// doing any work.
			cipher = null;
			Log.e("RSAUtil Creat With Error", e.getMessage());
		}
	}

	private String encodeBlock(String data) {
		String encodeStr = null;
		if (cipher == null) {
			return encodeStr;
		} else {
			// This counts characters, not bytes, so it passes text that encode has already trimmed
			// to the byte limit.
			if (data.length() > skip) {
				Log.e("RSAUtil Error", "Data Lenth > " + skip);
				return encodeStr;
			}

			try {

				byte[] plaintext = data.getBytes("UTF-8");
				byte[] output = cipher.doFinal(plaintext);
				encodeStr = new String(android.util.Base64.encode(output,
						android.util.Base64.DEFAULT));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("RSAUtil Encode With Error", e.getMessage());
			}
		}

		return encodeStr;
	}

	public String encode(String data) {
		String resString = null;
		if (cipher == null) {
			return resString;
		}

		// data must be non-null. An empty string skips the loop and yields the Base64 of an empty
		// string.
		int data_length = data.length();

		String tempString = "";

		// Encrypt in chunks of "skip" characters, joining the blocks with "|||"
		int jump = skip;
		for (int count = 0; count < data_length; count = count + jump) {
			jump = skip;

			// Worked case: 150 ASCII characters give blocks of 60, 60 and 30; at count 120, 150 <
			// 180, so jump becomes 30.
			if (data_length < count + skip) {
				jump = data_length - count;
			}
			// A block holds at most 117 UTF-8 bytes (1024-bit key, PKCS#1 padding), so text of
			// multi-byte characters takes fewer characters per block, never half of a surrogate pair.
			while (data.substring(count, count + jump).getBytes(Charset.forName("UTF-8")).length > 117
					|| count + jump < data_length && Character.isSurrogatePair(data.charAt(count + jump - 1), data.charAt(count + jump))) {
				// Example: 60 CJK characters of 3 bytes each make 180 bytes, so jump falls to 39,
				// which is 117 bytes.
				jump--;
			}
			String subString = data.substring(count, count + jump);

			String encodeStr = encodeBlock(subString);
			// A single failed block discards all earlier blocks, and the whole call returns null.
			if (encodeStr == null) {
				return resString;
			}

			if (count > 0) {
				tempString += "|||";
			}

			tempString += encodeStr;
		}

		try {
			resString = new String(android.util.Base64.encode(tempString.getBytes("UTF-8"), android.util.Base64.DEFAULT));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return resString;
	}
	
}
