/*
 * Collects the server connection defaults: the protocol prefix, the root URL, the push server and
 * its port, and the proxy settings. It also holds the relative API paths that are joined onto a
 * server root for container download, metadata, service invocation, config, ping, push
 * registration and tracing.
 */
package com.melbevan.fordowners.core.config;

public interface ServerConfig {

	/**
	 * Includes the "://" separator, so a host can follow it directly.
	 */
	public static final String DEFAULT_SERVER_PROTOCAL = "http://";

	public static final String DEFAULT_SERVER_ROOT_URL = "";

	public static final String DEFAULT_PUSH_SERVER = "";

	/**
	 * 1883 is the standard unencrypted MQTT port.
	 */
	public static final int DEFAULT_PUSH_SERVER_PORT = 1883;

	/**
	 * When NEED_PROXY is false, PROXY_HOST and PROXY_PORT go unused by any logic keyed on it.
	 */
	public static final boolean NEED_PROXY = false;

	public static final String PROXY_HOST = "web-proxy.example";

	/**
	 * Kept as a string rather than an int, so any code needing a numeric port must parse it.
	 */
	public static final String PROXY_PORT = "8080";

	/**
	 * Hosts are separated by semicolons and use * as a wildcard octet. The list ends with a
	 * trailing semicolon.
	 */
	public static final String NO_PROXY_HOST = "192.168.*.*;localhost;127.0.0.1;";

	public static final boolean USE_SYS_PROXY = true;

	/**
	 * Each service path is relative with no leading slash, so it is joined after a root URL.
	 */
	public static final String DOWNLOAD_CONTAINER_SERVICE = "mobile/api/container/download";
	
	public static final String DOWNLOAD_CONTAINER_SERVICE_NAME = "downloadContainer";

	public static final String DOWNLOAD_MOBI_DIFF_SERVICE = "mobile/api/mobi/downloadDiff";

	public static final String METADATA_SERVICE = "mobile/api/mobi/metadata";

	public static final String INVOKE_SERVICE = "mobile/api/services/invoke";

	public static final String INVOKE_SERVICESTREAM = "mobile/api/services/invokeStream";

	public static final String SYSTEM_CONFIG_SERVICE = "mobile/api/common/systemConfig";

	public static final String PING_SERVICE = "mobile/api/common/ping";

	public static final String PUSH_REGISTER_SERVICE = "mobile/api/push/registerpush";

	public static final String PUSH_UNREGISTER_SERVICE = "mobile/api/push/unregisterpush";

	public static final String TRACE_EVENT_SERVICE = "mobile/api/trace/event";

	public static final String TRACE_LOG_UPLOAD__SERVICE = "mobile/api/trace/log/upload";

	/**
	 * Points to mobile/api/ping, which is a different path from PING_SERVICE under
	 * mobile/api/common.
	 */
	public static final String SYNC_TIME = "mobile/api/ping";
}
