/*
 * Adds string constants to the core StorageConfig it extends: names prefixed COL_ for columns,
 * KEY_ for stored properties and TABLE_ for tables. They are plain values, so a misspelt literal
 * used elsewhere in their place would not be caught by the compiler.
 */
package com.melbevan.fordowners.config;

public interface StorageConfig extends com.melbevan.fordowners.core.config.StorageConfig {

	public static final String COL_USER_ID = "ID";
	
	public static final String COL_USER_NAME = "NAME";
	
	public static final String COL_USER_PASSWORD = "PASSWORD";
	
	public static final String COL_USER_DISPLAY_NAME = "DISPLAY_NAME";
	
	public static final String COL_USER_DESC = "DESC";
	
	public static final String COL_USER_SECRET = "SECRET";
	
	public static final String COL_USER_STATUS = "STATUS";
	
	public static final String COL_USER_EXTENDS = "EXTENDS";
	
	public static final String COL_USERAPP_USER_ID = "USER_ID";
	
	public static final String COL_USERAPP_APP_ID = "APP_ID";
	
	/**
	 * Same string as COL_USER_EXTENDS, so code matching on the value alone cannot tell the two
	 * apart.
	 */
	public static final String COL_USERAPP_EXTENDS = "EXTENDS";
	
	public static final String KEY_EMAP_SERVER = "emap_server_address";
	
	public static final String KEY_MIN_VERSION = "minVersion";
	
	/**
	 * MobiAppAct.downloadContainer reads this key as the version to fetch.
	 */
	public static final String KEY_LATEST_VERSION = "latestVersion";
	
	public static final String KEY_LAST_UPGRADE_TIME = "LAST_UPGRADE_TIME";

	public static final String KEY_LOGIN_USER_ID = "LOGIN_USER_ID";
	
	public static final String KEY_LOGOUT_USER_ID = "LOGOUT_USER_ID";
	
	public static final String KEY_REGISTRATION_URL = "REGISTRATION_URL";
	
	public static final String KEY_DEFAULT_APP = "DEFAULT_APP";
	
	/**
	 * Differs from KEY_DEFAULT_APP only by its suffix, so the two name separate entries.
	 */
	public static final String KEY_DEFAULT_APP_Id = "DEFAULT_APP_Id";
	
	public static final String KEY_LOGIN_USER_PASSWORD = "LOGIN_USER_PASSWORD";
	
	public static final String KEY_LOGIN_USER_SESSION = "LOGIN_USER_SESSION";
	
	public static final String KEY_NEED_LOCK = "LOGIN_USER_NEED_LOCK";
	
	public static final String KEY_ACTIVATED = "CONTAINER_ACTIVATED";
	
	public static final String KEY_OFFLINE_MODE = "OFFLINE_MODE";
	
	public static final String KEY_THIRD_PART_TOKEN = "THIRD_PART_TOKEN";
	
	public static final String KEY_THIRD_PART_LOGIN = "THIRD_PART_LOGIN";
	
	public static final String TABLE_USER = "USER";
	
	public static final String TABLE_USERAPP = "USERAPP";
	
	public static final String KEY_SAVE_PASSWORD = "SAVE_PASSWORD";
	
}
