/*
 * Relay activity around MultiLevelList. onCreate passes on the caller's "bundle" extra and starts
 * MultiLevelList for a result. When it returns, onActivityResult posts a MSG_MULTI_LEVEL message
 * to the application's UIManager with the request code, result code and an intent, then finishes.
 * RESULT_OK passes the returned intent; RESULT_CANCELED sends a new intent whose "choice" extra is
 * {"-1"}. Any other result code posts nothing but still finishes.
 */
package com.melbevan.fordowners.core.ext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.service.UIManager;
import com.melbevan.fordowners.core.ui.MultiLevelList;

public class MultiLevelListAgentAct extends Activity{

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            EmapApplication emapApplication = (EmapApplication) getApplication();
            UIManager uiManager = emapApplication.getServiceLocator()
                    .getUIManager();
            Message msg = new Message();
            msg.what = UIManager.MSG_MULTI_LEVEL;
            msg.arg1 = requestCode;
            msg.arg2 = resultCode;
            msg.obj = data;
            uiManager.sendMessage(msg);
        }else if(resultCode == RESULT_CANCELED){
            EmapApplication emapApplication = (EmapApplication) getApplication();
            UIManager uiManager = emapApplication.getServiceLocator()
                    .getUIManager();
            Message msg = new Message();
            msg.what = UIManager.MSG_MULTI_LEVEL;
            msg.arg1 = requestCode;
            msg.arg2 = resultCode;
            // A new intent is built instead of passing data, so the message always carries a
            // "choice" array even when nothing was chosen.
            Intent intent = new Intent();
            intent.putExtra("choice",new String[]{"-1"});
            msg.obj = intent;
            uiManager.sendMessage(msg);
        }

        // Runs for every result code, so the relay closes once the list returns.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This code comes back as requestCode and is posted as arg1 of the message.
        final int REQUEST_CODE = 100;

        Intent intent = new Intent(getApplicationContext(),MultiLevelList.class);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        intent.putExtra("bundle", bundle);

        startActivityForResult(intent,REQUEST_CODE);
    }
}
