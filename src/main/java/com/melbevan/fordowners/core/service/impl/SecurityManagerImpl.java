/*
 * Gives the app string hashing, Base64 coding and AES encryption with a stored device key. encrypt
 * chains encryptString and encode, decrypt chains decode and decryptString, and each failure along
 * these chains comes back as null rather than as an exception. The constructor makes a key only
 * when none is stored, so one exists before any caller asks getSecretKey.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.melbevan.fordowners.core.service.SecurityManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with a random IV in front of each cipher text, Base64 as the string encoding
 * and SHA-256 for hashes. The device's secret key is made once, on first start, and kept in the
 * app's private preferences.
 */
public class SecurityManagerImpl extends SecurityManager {

	private static final String TAG = SecurityManagerImpl.class.getSimpleName();
	private static final String PREFS_NAME = "emap_security";
	private static final String KEY_SECRET = "secret_key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private SharedPreferences preferences;

	public SecurityManagerImpl(Context context) {
		super(context);
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!preferences.contains(KEY_SECRET)) {
			// 16 random bytes make an AES-128 key.
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			setSecretKey(key);
		}
	}

	@Override
	public String hashString(String inputString) {
		try {
			// The 32 digest bytes become 64 lowercase hex characters; %02x keeps a leading zero,
			// so 10 prints as 0a, and a negative byte such as -1 prints as ff.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(inputString.getBytes("utf-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Log.e(TAG, "hashString", e);
			return null;
		}
	}

	@Override
	public String encode(byte[] decode) {
		// NO_WRAP keeps the text on one line for storing as a single value; decode uses the same
		// flag.
		return Base64.encodeToString(decode, Base64.NO_WRAP);
	}

	/**
	 * Returns null for text that is not Base64.
	 */
	@Override
	public byte[] decode(String encode) {
		try {
			return Base64.decode(encode, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Returns null when the key is not a valid AES key.
	 */
	@Override
	public byte[] encryptString(String valueToEncrypt, byte[] secretKey) throws UnsupportedEncodingException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per call makes two encryptions of the same text differ; decryptString
			// reads it back from the first 16 bytes.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, "AES"), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(valueToEncrypt.getBytes("utf-8"));
			// Layout is 16 IV bytes followed by the cipher text; for example, a 5-byte text pads
			// to one 16-byte block, so 32 bytes in all.
			byte[] out = new byte[IV_LENGTH + body.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "encryptString", e);
			return null;
		}
	}

	/**
	 * Returns null when the data was not encrypted with this key.
	 */
	@Override
	public String decryptString(byte[] encryptValue, byte[] secretKey) throws UnsupportedEncodingException {
		// Sixteen bytes or fewer cannot hold an IV plus a cipher block, so the cipher never runs;
		// the null that decode gives for text that is not Base64 also ends here.
		if (encryptValue == null || encryptValue.length <= IV_LENGTH) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "AES"),
					new IvParameterSpec(encryptValue, 0, IV_LENGTH));
			return new String(cipher.doFinal(encryptValue, IV_LENGTH, encryptValue.length - IV_LENGTH), "utf-8");
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "decryptString", e);
			return null;
		}
	}

	@Override
	public String encrypt(String valueToEncrypt, byte[] secretKey) {
		try {
			byte[] encrypted = encryptString(valueToEncrypt, secretKey);
			// A null from encryptString, such as for a key of a bad length, passes through as null
			// instead of reaching encode.
			return encrypted == null ? null : encode(encrypted);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public String decrypt(String encryptedData, byte[] secretKey) {
		try {
			return decryptString(decode(encryptedData), secretKey);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * A null key removes the stored one.
	 */
	@Override
	public void setSecretKey(byte[] secretKey) {
		if (secretKey == null) {
			// commit writes synchronously, so the change is stored when this returns.
			preferences.edit().remove(KEY_SECRET).commit();
		} else {
			preferences.edit().putString(KEY_SECRET, encode(secretKey)).commit();
		}
	}

	@Override
	public byte[] getSecretKey() {
		String key = preferences.getString(KEY_SECRET, null);
		// decode gives null for a stored value that is not Base64, so this can return null even
		// after the constructor has run.
		return key == null ? null : decode(key);
	}
}
