/*
 * Abstract DAO for EventLog entities that only passes the database helper on to BaseDao.
 */
package com.melbevan.fordowners.core.dao;

import com.melbevan.fordowners.core.EmapSqliteOpenHelper;
import com.melbevan.fordowners.core.domain.EventLog;

/**
 * @ClassName: EventLogDao
 * @Description: EventLog Dao
 */
public abstract class EventLogDao extends BaseDao<EventLog> {
	
	public EventLogDao(EmapSqliteOpenHelper dbHelper){
		super(dbHelper);
	}

}
