/*
 * Two string key-value stores: one persisted through SharedPreferences, one a HashMap held in this
 * object. The memory methods are synchronized on this instance so several threads can share it,
 * and the preference methods write with commit, which returns only once the change is stored.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.melbevan.fordowners.core.service.StorageManager;

import java.util.HashMap;

/**
 * Properties live in the app's private shared preferences and survive a restart; memory
 * properties last as long as the process. A null value removes the key from either store.
 */
public class StorageManagerImpl extends StorageManager {

	private static final String PREFS_NAME = "emap_storage";
	private SharedPreferences preferences;
	private HashMap<String, String> memoryProps = new HashMap<String, String>();

	public StorageManagerImpl(Context context) {
		super(context);
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public String getProperty(String key) {
		return preferences.getString(key, null);
	}

	@Override
	public void setProperty(String key, String value) {
		if (value == null) {
			preferences.edit().remove(key).commit();
		} else {
			preferences.edit().putString(key, value).commit();
		}
	}

	@Override
	public void clearAllProperties() {
		// Clears only the persisted store; memory properties stay until clearAllMemoryProps.
		preferences.edit().clear().commit();
	}

	@Override
	public synchronized void setMemoryProp(String key, String value) {
		if (value == null) {
			memoryProps.remove(key);
		} else {
			memoryProps.put(key, value);
		}
	}

	@Override
	public synchronized String getMemoryProp(String key) {
		return memoryProps.get(key);
	}

	@Override
	public synchronized void clearAllMemoryProps() {
		memoryProps.clear();
	}
}
