/*
 * Defines the IDs under which ServiceLocator registers and looks up services. Each ID's string
 * value equals its constant's name. It also names the storage directories and the log archive, the
 * broadcast intent actions for push, and the Weibo and WeChat settings.
 */
package com.melbevan.fordowners.core.config;

public interface ServiceConfig {

	// Service ID Configuration

	public static final String STORAGE_SERVICE = "STORAGE_SERVICE";

	/**
	 * PHONE_SERVICE, RECORD_SERVICE, FACEBOOK_SERVICE, WECHAT_SERVICE and WEIBO_SERVICE are not
	 * registered by ServiceLocator.initServices. Looking them up returns null unless
	 * registerService is called for them.
	 */
	public static final String PHONE_SERVICE = "PHONE_SERVICE";

	public static final String RECORD_SERVICE = "RECORD_SERVICE";

	public static final String MEDIA_SERVICE = "MEDIA_SERVICE";

	public static final String MOBIAPP_SERVICE = "MOBIAPP_SERVICE";

	public static final String RESOURCE_SERVICE = "RESOURCE_SERVICE";

	public static final String TRACK_SERVICE = "TRACK_SERVICE";

	public static final String DIAGNOSE_SERVICE = "DIAGNOSE_SERVICE";

	public static final String DOWNLOAD_SERVICE = "DOWNLOAD_SERVICE";

	public static final String RPCPROXY_SERVICE = "RPCPROXY_SERVICE";

	public static final String SECURITY_SERVICE = "SECURITY_SERVICE";

	public static final String FACEBOOK_SERVICE = "FACEBOOK_SERVICE";

	public static final String WECHAT_SERVICE = "WECHAT_SERVICE";

	public static final String WEIBO_SERVICE = "WEIBO_SERVICE";

	public static final String UI_SERVICE = "UI_SERVICE";

	public static final String EXTERNAL_SERVICE = "EXTERNAL_SERVICE";

	public static final String UPLOAD_SERVICE = "UPLOAD_SERVICE";
	
	public static final String PUSHMANAGER_SERVICE = "PUSHMANAGER_SERVICE";
	// Directory Configuration

	public static final String EXTERNAL_DIR = ".emap";

	/**
	 * The external directory's name starts with a dot, which hides it in ordinary Unix-style
	 * listings. The internal one uses an underscore instead.
	 */
	public static final String INTERNAL_DIR = "_emap";

	/**
	 * The directory names below are bare names with no separators, meant to be joined beneath a
	 * base directory.
	 */
	public static final String DOWNLOAD_DIR = "downloads";

	public static final String TEMP_DIR = "tmp";

	public static final String RECORD_DIR = "records";

	public static final String LOGS_DIR = "logs";

	public static final String LOGS_ZIP = "emap_logs.zip";
	
	public static final String MOBIAPP_APP_DIR = "apps";

	// Broadcast Intent Configuration
	public static final String INTENT_ACTION_PUSH = "com.hp.emap.droid.core.PUSH";
	/**
	 * Android matches broadcasts by the exact action string, so a receiver's filter must use these
	 * values character for character.
	 */
	public static final String INTENT_ACTION_PUSH_ORDER_NOTI = "com.hp.emap.droid.core.PUSH_ORDER_NOTI";
	public static final String INTENT_ACTION_PUSH_NOTI = "com.hp.emap.droid.core.PUSH_NOTI";

	// 3rd Configuration

	public static final String WEIBO_OAUTH2_CBURL = "https://api.weibo.com/oauth2/default.html";

	public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

	/**
	 * Requests every scope in the Weibo OAuth2 authorization.
	 */
	public static final String WEIBO_SCOPE = "all";

	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

}
