/*
 * Stores each push message as a row with status 1 and, two seconds later, announces it through an
 * ordered broadcast that carries its uuid. Only one message is kept pending: sending removes the
 * latest message the DAO reports as ongoing before inserting the new one. The DAO is created on
 * first use and shared by all the methods.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.dao.PushMessageDao;
import com.melbevan.fordowners.core.dao.impl.PushMessageDaoImpl;
import com.melbevan.fordowners.core.domain.PushMessage;
import com.melbevan.fordowners.core.service.PushManager;

import java.util.Date;

public class PushManagerImpl extends PushManager {
	
	private PushMessageDao pushMessageDao;
	
	private Handler hanlder;
	
	public PushManagerImpl(Context context) {
		super(context);	
		// Bound to the main looper, so the delayed broadcast runs on the main thread whichever
		// thread called sendPushMessage.
		hanlder = new Handler(Looper.getMainLooper());
	}

	@Override
	public void sendPushMessage(String eventType, String data, String mobiId) {
		PushMessage msg = getCurrentPush();
		if (msg != null) {
			// Clearing first keeps at most one ongoing message from this path, so getCurrentPush
			// returns the newest one.
			clearPushMessage(msg);
		}
		PushMessage message = createOnGoingMessage(eventType, data, mobiId);
		final String muuid = message.getUuid();
		//add to delay send
		hanlder.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(INTENT_ACTION_DEALPUSH);
				intent.putExtra(PUSH_MESSAGE_UUID, muuid);
				// An ordered broadcast with no required permission reaches receivers in priority
				// order, and any receiver can abort it.
				context.sendOrderedBroadcast(intent, null);			
			}
		}, 2000);	
	}
	
	private PushMessageDao getPushMessageDao() {
		// Created from the application's SQLite helper on first use and reused afterwards.
		if (pushMessageDao == null) {
			EmapApplication app =  (EmapApplication) context.getApplicationContext();
			pushMessageDao = new PushMessageDaoImpl(app.getEmapSqliteOpenHelper());
		}
		return pushMessageDao;
	}
	
	private PushMessage createOnGoingMessage(String eventType, String data, String mobiId) {
		PushMessage message = new PushMessage();
		message.setCreateTime(new Date());
		message.setType(eventType);
		message.setData(data);
		message.setMobiId(mobiId);
		message.setStatus(1);
		
		PushMessageDao dao = getPushMessageDao();
		dao.insert(message);
		
		return message;
	}

	@Override
	public PushMessage getCurrentPush() {
		PushMessageDao dao = getPushMessageDao();
		return dao.getLatestOnGoingPushMessage();
	}

	@Override
	public void clearPushMessage(PushMessage push) {
		if (push != null) {
			PushMessageDao dao = getPushMessageDao();
			dao.remove(push);
		}
	}
}
