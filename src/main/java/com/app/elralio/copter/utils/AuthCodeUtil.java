/*
 * Builds a time-dependent token from ip, port and key. MD5 hex strings derive a cipher key, and an
 * RC4-style stream cipher encrypts a hash-prefixed payload. The output is four time-derived hex
 * chars followed by unpadded Base64.
 */
package com.app.elralio.copter.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthCodeUtil {

	public static String authCode(String ip, String port, String key) {
		String md5key1 = getMD5Str("");
		String md5key2 = getMD5Str(md5key1.substring(0, 16));
		String md5key3 = getMD5Str(md5key1.substring(16, 32));

		String currentTime = String.valueOf(System.currentTimeMillis());
		// For 13-digit millis this is "0.", then the millisecond digits, then "00000 ", then the
		// ten seconds digits; only the last four hex chars of its MD5 are kept.
		String timestamp = "0." + currentTime.substring(10) + "00000 "
				+ currentTime.substring(0, 10);
		String md5key4 = getMD5Str(timestamp).substring(28, 32);

		String md5key5 = md5key2 + getMD5Str(md5key2 + md5key4);

		int md5key5_length = md5key5.length();
		String string_a = "" + ip + "" + port + ""
				+ key + "";
		
		String str1 = getMD5Str(string_a + md5key3).substring(0, 16);
		// The payload is ten '0' chars, then 16 hex chars hashed from the input plus md5key3, then
		// the input itself.
		String string_r = "0000000000" + str1 + string_a;
		int string_length = string_r.length();
		byte[] result = new byte[string_length];

		int[] box = new int[256];
		for (int i = 0; i <= 255; i++) { // 产生密钥簿
			box[i] = i;
		}

		byte[] rndkey = new byte[256];
		for (int i = 0; i <= 255; i++) { // 用密钥的ASCII值填充rndkey[]
			// md5key5 is 64 hex chars, all below 128, so these signed bytes and j stay
			// non-negative and j stays within 0..255.
			rndkey[i] = (byte) md5key5.charAt(i % md5key5_length);
		}

		int i = 0;
		for (int j = 0; i < 256; i++) { // 把密钥簿置乱
			j = (box[i] + j + rndkey[i]) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;
		}
		
		int a = 0;
		for (int j = 0; a < string_length; a++) {
			// i is 256 after the scramble loop, so the first step gives 1, the same as counting on
			// from 0.
			i = (i + 1) % 256;
			j = (box[i] + j) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;

			result[a]= (byte) (string_r.charAt(a) ^ (box[(box[i] + box[j]) % 256]));
		}
		// Base64.DEFAULT also inserts line breaks in long output; only the '=' padding is
		// stripped.
		return md5key4 + Base64.encodeToString(result, Base64.DEFAULT).replace("=", "");
	}

	private static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("No Such Algorithm Exception caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// Pads single-digit bytes, for example 0x0a becomes "0a", so the result is 32
			// lowercase hex chars.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString();
	}
}
