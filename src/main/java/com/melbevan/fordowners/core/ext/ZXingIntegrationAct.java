/*
 * Runs a barcode scan for ExternalService. onCreate reads "scanMode", picks the matching formats
 * and starts the scan through IntentIntegrator. The scan result arrives in onActivityResult, which
 * finishes and posts MSG_ZXING_SCAN carrying the request code, result code and result intent. If
 * initiateScan returns a dialog, which IntentIntegrator does when no scanner app is installed, the
 * activity finishes at once and posts MSG_ZXING_SCAN with zeros and a null object.
 */
package com.melbevan.fordowners.core.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.service.ExternalService;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collection;

public class ZXingIntegrationAct extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// finish only schedules the close, so the message below is still posted.
		finish();
		EmapApplication emapApplication = (EmapApplication) getApplication();
		ExternalService externalService = emapApplication.getServiceLocator()
				.getExternalService();
		Message msg = new Message();
		msg.what = ExternalService.MSG_ZXING_SCAN;
		msg.arg1 = requestCode;
		msg.arg2 = resultCode;
		msg.obj = data;
		externalService.sendMessage(msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to ZXING_SCAN_MODE_ALL when the caller gives no scanMode.
		int mode = getIntent().getIntExtra("scanMode",
				ExternalService.ZXING_SCAN_MODE_ALL);
		IntentIntegrator intentIntegrator = new IntentIntegrator(this);
		// The mode picks the barcode formats (initiateScan(int) would take it for a camera id).
		Collection<String> formats = mode == ExternalService.ZXING_SCAN_MODE_2D ? IntentIntegrator.QR_CODE_TYPES
				: mode == ExternalService.ZXING_SCAN_MODE_1D ? IntentIntegrator.ONE_D_CODE_TYPES : IntentIntegrator.ALL_CODE_TYPES;
		AlertDialog alertDialog = intentIntegrator.initiateScan(formats);
		if (alertDialog != null) {
			finish();
			// 调用原有扫二维码的service
			EmapApplication emapApplication = (EmapApplication) getApplication();
			ExternalService externalService = emapApplication.getServiceLocator()
					.getExternalService();
			Message msg = new Message();
			msg.what = ExternalService.MSG_ZXING_SCAN;
			// Zero codes and a null object are posted here, while a real scan result carries
			// IntentIntegrator's request code and the result intent.
			msg.arg1 = 0;
			msg.arg2 = 0;
			msg.obj = null;
			externalService.sendMessage(msg);
		}
	}

}
