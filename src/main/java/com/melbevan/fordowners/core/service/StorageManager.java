package com.melbevan.fordowners.core.service;

import android.content.Context;

/**
 * StorageManager
 * the purpose of this Service is to make the key-value storage encryption possible
 * It's similar to the memory and file storage, all data stored here are expected to be 
 * encrypted by the implementation.
 * All instances in the application should share the same storage
 */
public abstract class StorageManager extends EmapService {

	/**
	 * @param context
	 */
	public StorageManager(Context context) {
		// Property methods are expected to persist and encrypt. The Memory variants are a separate
		// store with their own clear method; one clear does not empty the other.
		super(context);
	}
	
	/**
	 * Get Property value
	 * @param key
	 * @return
	 */
	public abstract String getProperty(String key);
	
	/**
	 * set Property value
	 * @param key
	 * @param value
	 */
	public abstract void setProperty(String key, String value);
	
	/**
	 * Clean up space 
	 */
	public abstract void clearAllProperties();
	
	/**
	 * set Property value to Memory
	 * @param key
	 * @param value
	 */
	public abstract void setMemoryProp(String key, String value);
	
	/**
	 * Get Property value from Memory
	 * @param key
	 * @return
	 */
	public abstract String getMemoryProp(String key);
	

	/**
	 * Clean up space 
	 */
	public abstract void clearAllMemoryProps();
}
