package com.melbevan.fordowners.core.service;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Security Manager
 * Handle all the encryption/decryption
 * you may implements your own encryption and security handlers
 *
 */
public abstract class SecurityManager extends EmapService {

	/**
	 * encrypt and decrypt take the key on each call, while setSecretKey and getSecretKey hold a
	 * stored key. The byte[] variants declare UnsupportedEncodingException for charset conversion.
	 */
	public SecurityManager(Context context) {
		super(context);
	}

	/**
	 * Generate Hash String for constant hash
	 * @param inputString
	 * @return
	 */
	public abstract String hashString(String inputString);


	/**
	 * Encode using the OEM scheme
	 * @param decode
	 * @return
	 */
	public abstract String encode(byte[] decode);

	/**
	 * Decode using the OEM scheme
	 * @param encode
	 * @return
	 */
	public abstract byte[] decode(String encode);
	
	/**
	 * Encrypt string
	 * @param valueToEncrypt
	 * @param secretKey
	 * @return
	 */
	public abstract byte[] encryptString(String valueToEncrypt, byte[] secretKey) throws UnsupportedEncodingException;
	
	/**
	 * Decrypt string
	 * @param encryptValue
	 * @param secretKey
	 * @return
	 */
	public abstract String decryptString(byte[] encryptValue, byte[] secretKey) throws UnsupportedEncodingException;

	/**
	 * Encrypt a string and encode the result as a string.
	 * 
	 * @param valueToEncrypt
	 *            A string to encrypt.
	 * @param secretKey
	 *            the key used to encrypt this string.
	 * @return The encrypted data as a String.
	 */
	public abstract String encrypt(String valueToEncrypt, final byte[] secretKey);
		
	/**
	 * Decrypt an encoded string.
	 * 
	 * @param encryptedData
	 *            An encoded String of data that was encrypted.
	 * @param secretKey
	 *            the key used to decrypt this string.
	 * @return The decrypted data as a String.
	 */
	public abstract String decrypt(String encryptedData, final byte[] secretKey);

	/**
	 * Set local secret key
	 * @param secretKey
	 */
	public abstract void setSecretKey(byte[] secretKey);
	
	/**
	 * Get local secret key
	 * @return
	 */
	public abstract byte[] getSecretKey();
}
