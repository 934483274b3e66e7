/*
 * Abstract DAO for PushMessage entities that passes the helper to BaseDao and adds one abstract
 * query, getLatestOnGoingPushMessage, returning a single message.
 */
package com.melbevan.fordowners.core.dao;

import com.melbevan.fordowners.core.EmapSqliteOpenHelper;
import com.melbevan.fordowners.core.domain.PushMessage;

/**
 * PushMessage data access object
 */
public abstract class PushMessageDao extends BaseDao<PushMessage> {
	
	public PushMessageDao(EmapSqliteOpenHelper dbHelper) {
		super(dbHelper);
	}

	public abstract PushMessage getLatestOnGoingPushMessage();
}
