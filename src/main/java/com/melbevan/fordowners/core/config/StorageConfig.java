/*
 * Names the database tables and columns for apps, push messages and event logs, plus the keys for
 * stored settings. Those settings cover the push server and MQTT, server location, logging, Weibo
 * login and a search-list choice. Each indented column constant belongs to the table constant
 * above it.
 */
package com.melbevan.fordowners.core.config;

public interface StorageConfig {

	/**
	 * Each app row is described by an ID, language, version, label, description, icon, path,
	 * status, category, update time and an extension field.
	 */
	public static final String TABLE_APP = "APP";
		public static final String COL_APP_ID = "ID";
	
		public static final String COL_APP_LANG = "LANG";
	
		public static final String COL_APP_VERSION = "VERSION";
	
		public static final String COL_APP_LABEL = "LABEL";
	
		public static final String COL_APP_DESC = "DESC";
	
		public static final String COL_APP_ICON = "ICON";
	
		public static final String COL_APP_PATH = "PATH";
	
		public static final String COL_APP_STATUS = "STATUS";
	
		public static final String COL_APP_CATEGORY = "CATEGORY";
	
		public static final String COL_APP_UPDATE_TIME = "UPDATE_TIME";
	
		public static final String COL_APP_EXTENDS = "EXTENDS";
	    
	public static final String TABLE_PUSHMSG = "PUSHMSG";
		/**
		 * The push message key column starts with an underscore. The event log table uses LOGUUID
		 * for its own UUID column.
		 */
		public static final String COL_PUSHMSG_UUID = "_UUID";
		
		public static final String COL_PUSHMSG_CREATETIME = "CREATETIME";
	
		public static final String COL_PUSHMSG_TYPE = "TYPE";
		
		/**
		 * STATUS also appears in APP, and DATA and TYPE also appear in EVENTLOG. Queries that join
		 * these tables must qualify these columns with the table name.
		 */
		public static final String COL_PUSHMSG_STATUS = "STATUS";
	
		public static final String COL_PUSHMSG_DATA = "DATA";
	
		public static final String COL_PUSHMSG_ALERT = "ALERT";
	
		public static final String COL_PUSHMSG_MOBI = "MOBI";
		
	// MQTT
	
	public static final String KEY_PUSH_SERVER_ADDRESS = "MOBI_PUSH_SERVER_ADDRESS";

	public static final String KEY_PUSH_SERVER_PORT = "MOBI_PUSH_SERVER_PORT";

	public static final String KEY_MQTT_APPID = "app_id";

	public static final String KEY_MQTT_BROKER = "broker_name";

	public static final String KEY_MQTT_BPORT = "broker_port";

	public static final String KEY_MQTT_MAS = "mas_name";

	public static final String KEY_MQTT_MASPROTOCOL = "mas_protocol";

	/**
	 * running and push_stop are separate keys, so each one stores its own value.
	 */
	public static final String KEY_MQTT_ISRUNNING = "running";

	public static final String KEY_MQTT_ISSTOP = "push_stop";

	public static final String KEY_MQTT_FORCE = "force";

	/**
	 * Stores the push session. It is kept beside the register and unregister path keys that follow
	 * it.
	 */
	public static final String KEY_MQTT_MASSESSION = "session";

	public static final String KEY_MQTT_MASREGISTER = "mas_register_path";

	public static final String KEY_MQTT_MASUNREGISTER = "mas_unregister_path";

	// download source

	public static final String KEY_SERVICE_DOWNLOAD_EXTERNAL_PATH = "MOBI_SERVICE_DOWNLOAD_EXTERNAL_PATH";

	/**
	 * The server protocol and root URL keys share their names with the DEFAULT_ constants in
	 * ServerConfig.
	 */
	public static final String KEY_SERVER_PROTOCAL = "MOBI_SERVER_PROTOCAL";

	public static final String KEY_SERVER_ROOT_URL = "MOBI_SERVER_ROOT_URL";

	/**
	 * Holds the settings for log backup count and log level, both under an EMAP_ prefix.
	 */
	public static final String KEY_LOG_MAX_BACKUP = "EMAP_LOG_MAX_BACKUP";

	public static final String KEY_LOG_LEVEL = "EMAP_LOG_LEVEL";

	/**
	 * Stores the Weibo user ID, access token and expiry under lowercase keys.
	 */
	public static final String KEY_WEIBO_UID = "weibo_uid";

	public static final String KEY_WEIBO_ACCESS_TOKEN = "weibo_token";

	public static final String KEY_WEIBO_EXPIRES_IN = "weibo_expires_in";
	
	public static final String KEY_SEARCHLIST_CHOICE = "SEARCHLIST_CHOICE";
	
	/**
	 * Each event log row records its type, a timestamp in TS, the app, user and device IDs, a data
	 * field and a UUID.
	 */
	public static final String TABLE_EVENTLOG = "EVENTLOG";
		public static final String COL_EVENTLOG_TYPE = "TYPE";
		
		public static final String COL_EVENTLOG_TS = "TS";
	
		public static final String COL_EVENTLOG_APPID = "APPID";
		
		public static final String COL_EVENTLOG_USERID = "USERID";
		
		public static final String COL_EVENTLOG_DEVICEID = "DEVICEID";
		
		public static final String COL_EVENTLOG_DATA = "DATA";
		
		public static final String COL_EVENTLOG_UUID = "LOGUUID";
}
