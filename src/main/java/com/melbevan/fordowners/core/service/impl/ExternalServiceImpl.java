/*
 * Launches other apps on the device for a caller: a barcode scan, the web browser, the phone
 * dialer, SMS and mail, each by building an Intent and starting it from the held context with
 * FLAG_ACTIVITY_NEW_TASK, so the start does not need an Activity context. Scanning is
 * asynchronous: scanCode stores the callback, and the result comes back later as an MSG_ZXING_SCAN
 * message to handleMessage, which parses it and clears the callback. The other methods report
 * success as soon as the activity is started, not when the user finishes there.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.ext.ZXingIntegrationAct;
import com.melbevan.fordowners.core.service.ExternalService;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalServiceImpl extends ExternalService {

	/**
	 * Callback of the scan in progress, set by scanCode and consumed and cleared by
	 * handleZXingMessage. Only one is held, so a second scanCode before the first result replaces
	 * the first callback.
	 */
	private ExternalService.ExternalCallBack callbackZXing;
	
	public ExternalServiceImpl(Context context) {
		super(context);
	}
	
	/**
	 * Passes type to ZXingIntegrationAct as the scanMode extra and returns at once; the outcome
	 * reaches the callback through handleMessage.
	 */
	@Override
	public void scanCode(int type,final ExternalService.ExternalCallBack callback) {
		this.callbackZXing = callback;
		Intent scanIntent = new Intent(context,ZXingIntegrationAct.class);
		scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		scanIntent.putExtra("scanMode", type);
		context.startActivity(scanIntent);
		return;
	}
		
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_ZXING_SCAN:
			// result delivered from the ZXing scan activity
			handleZXingMessage(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * The message carries the same three values as an activity result (requestCode in arg1,
	 * resultCode in arg2, the result Intent in obj), which lets
	 * IntentIntegrator.parseActivityResult read it. A scan with text gives ecSuccess with that
	 * text; a cancelled or empty scan gives ecFail(null).
	 */
	private void handleZXingMessage(Message msg){

		if (this.callbackZXing != null) {
			int requestCode = msg.arg1;
			int resultCode = msg.arg2;
			Intent data = (Intent) msg.obj;
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if(scanResult != null && scanResult.getContents()!=null){
				this.callbackZXing.ecSuccess(scanResult.getContents());
			}else{
				this.callbackZXing.ecFail(null);
			}
		}
		// Cleared even when no callback was set, so a late or repeated message finds null and
		// reaches no one.
		this.callbackZXing = null;
	}
	
	@Override
	public void openWebBrowser(String url, ExternalCallBack cb) {
		Intent explorerIntent = new Intent(Intent.ACTION_VIEW);
		explorerIntent.setData(Uri.parse(url));
		explorerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(explorerIntent);
		// As dail does; a caller that answers by itself passes no callback.
		if(cb != null) {
			cb.ecSuccess(null);
		}
	}

	@Override
	public void dail(String phone, boolean autoDail,ExternalCallBack cb) {
		Uri phoneUri = Uri.parse("tel:" + phone);
		// ACTION_CALL places the call straight away; ACTION_DIAL only opens the dialer with the
		// number filled in.
		String action = autoDail ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
		Intent dailIntent = new Intent(action,phoneUri);
		dailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dailIntent);
		cb.ecSuccess(null);
	}

	@Override
	public void sms(String[] tos, String content,ExternalCallBack cb) {
		// Each recipient is followed by ';', e.g. {"111","222"} gives "smsto:111;222;"; an empty
		// array gives just "smsto:".
		StringBuilder phoneBuilder = new StringBuilder("");
		for (int i = 0; i < tos.length; i++) {
			phoneBuilder.append(tos[i]).append(";");
		}
		Uri smsUri = Uri.parse("smsto:" + phoneBuilder.toString());
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO,smsUri);
		smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		smsIntent.putExtra("sms_body", content);
		context.startActivity(smsIntent);
		cb.ecSuccess(null);
	}

	@Override
	public void email(String[] mailTo, String[] mailsCC, String subject,String content,ExternalCallBack cb) {
		// Same as the full overload with no attachment.
		email(mailTo, mailsCC, subject, content, null, cb);
	}
	
	@Override
	public void email(String[] mailTo, String[] mailsCC, String subject, String content,String attachFilePath, ExternalCallBack cb) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo);
		mailIntent.putExtra(Intent.EXTRA_CC, mailsCC);
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, content);
		// A null, empty or all-whitespace path means no attachment.
		if(attachFilePath != null && !"".equals(attachFilePath.trim())){
			try{
				Uri attach = Uri.parse(attachFilePath.trim());
				// An ordinary path has no scheme: the mail app reaches it as a file URI.
				mailIntent.putExtra(Intent.EXTRA_STREAM, attach.getScheme() == null
						? Uri.fromFile(new File(attachFilePath.trim())) : attach);
			}catch(Exception e){
				// A bad attachment ends the call here with an unknown-error result that holds the
				// exception message; no chooser is shown.
				JSONObject json = new JSONObject();
				try {
					json.put("message", e.getMessage());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				EmapClientResult emapresult = EmapClientResult.generateEmapClientResult(context, 
						ErrorCodeConfig.CODE_ERROR_UNKNOWN, json);
				cb.ecFail(emapresult.toJSONObject());
				return;
			}
		}
		Intent emailIntent = Intent.createChooser(mailIntent, "Choose Email Client");  
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(emailIntent);
		JSONObject json = new JSONObject();
		// Success is reported with code 0 and an empty JSON body once the chooser is started.
		EmapClientResult emapresult = EmapClientResult.generateEmapClientResult
				(context,0,json);
		cb.ecSuccess(emapresult.toJSONObject());
	}
	
}
