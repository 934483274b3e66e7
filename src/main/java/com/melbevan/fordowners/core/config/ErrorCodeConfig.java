/*
 * Defines the integer result codes. Failures are negative (unknown, cancel) and success is zero.
 * Positive codes fall into groups: 5xx for upgrade, network, IO, file and timeout, 600s for server
 * data, key and input problems, 700s for recording, media, upload and download, and 800s for
 * unsupported features and absent third-party clients.
 */
package com.melbevan.fordowners.core.config;

public class ErrorCodeConfig {
	public static final int CODE_ERROR_UNKNOWN = -1;

	public static final int CODE_CANCEL = -2;

	public static final int CODE_OK = 0;

	/**
	 * The upgrade codes 550 and 551 sit well above the other 5xx codes, which run from 502 to 506.
	 */
	public static final int CODE_UPGRADE_ALREDY_NEW = 550;

	public static final int CODE_UPGRADE_ERROR = 551;

	public static final int CODE_NETWORKS_NOT_AVAILABLE = 502;

	public static final int CODE_IO_EXCEPTION = 503;

	public static final int CODE_FILE_NOT_EXIST = 504;

	public static final int CODE_FILE_TYPE_ERROR = 505;

	public static final int CODE_TIMEOUT = 506;

	public static final int CODE_SERVER_RETURN_INVALID_DATA = 600;

	public static final int CODE_SECURITY_INVALID_KEY = 601;

	public static final int CODE_INPUT_DATA_INVALID = 602;

	public static final int CODE_APP_NOT_EXIST = 603;

	public static final int CODE_RECORD_RUNNING = 700;

	public static final int CODE_RECORD_NORUNNING = 701;
	
	public static final int CODE_RECORD_ERROR = 702;
	
	public static final int CODE_MEDIA_RUNNING = 703;

	public static final int CODE_MEDIA_NORUNNING = 704;
	
	public static final int CODE_MEDIA_ERROR = 705;

	public static final int CODE_UNSUPPORT = 800;
	
	public static final int CODE_WEIBO_NOCLIENT = 801;
	
	public static final int CODE_WECHAT_NOCLIENT = 802;
	
	/**
	 * The upload and download codes 750 and 751 follow the recording and media range of 700 to
	 * 705.
	 */
	public static final int CODE_NO_UPLOAD = 750;
	
	public static final int CODE_NO_DOWNLOAD = 751;
}
