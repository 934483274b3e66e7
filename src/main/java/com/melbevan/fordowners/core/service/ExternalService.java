package com.melbevan.fordowners.core.service;

import android.content.Context;

/**
 * ExternalService
 * you may do something outside the App
 *
 */
public abstract class ExternalService extends EmapService {

	/**
	 * Message id for this service's own handler; it may equal ids in other services because each
	 * service has its own handler.
	 */
	public static final int MSG_ZXING_SCAN = 0x01;
	
	/**
	 * The mode constants are the values scanCode accepts for type: 0 is 2D, 1 is 1D, 2 is all
	 * formats.
	 */
	public static final int ZXING_SCAN_MODE_2D = 0;
	public static final int ZXING_SCAN_MODE_1D = 1;
	public static final int ZXING_SCAN_MODE_ALL = 2;
	
	public ExternalService(Context context) {
		super(context);
	}
	
	/**
	 * Call business using phone system
	 * @param to
	 * @param autoDail
	 * @param callback
	 */
	public abstract void dail(String to, boolean autoDail, ExternalCallBack callback);
	
	/**
	 * SMS out
	 * @param to
	 * @param content
	 * @param callback
	 */
	public abstract void sms(String[] to, String content, ExternalCallBack callback);
	
	/**
	 * Email Out
	 * @param to
	 * @param cc
	 * @param subject
	 * @param content
	 * @param callback
	 */
	public abstract void email(String[] to, String[] cc, String subject, String content, ExternalCallBack callback);
	
	/**
	 * Email Out with attachment
	 * @param to
	 * @param cc
	 * @param subject
	 * @param content
	 * @param attachFilePath
	 * @param callback
	 */
	public abstract void email(String[] to, String[] cc, String subject, String content, String attachFilePath, ExternalCallBack callback);
	
	/**
	 * Open a web brower for a url
	 * @param url
	 * @param callback
	 */
	public abstract void openWebBrowser(String url, ExternalCallBack callback);
	
	/**
	 * Scan Code 
	 * @param type 0 for 2D, 1 for 1D, 2 for ALL
	 * @param callback
	 */
	public abstract void scanCode(int type, ExternalCallBack callback);
	
	/**
	 * The implementation calls exactly one of these per request; the caller owns any UI handling
	 * that follows.
	 */
	public interface ExternalCallBack{
		/**
		 * This method will inform the calling of the fail details
		 * calling need to handle the UI side of business 
		 * @param result
		 */
		void ecFail(Object result);
		
		/**
		 * This method informs calling about the successful state of the execution
		 * calling should do the UI related actions here. 
		 * @param result
		 */
		void ecSuccess(Object result);
	}
}
