/*
 * Abstract DAO for MobiApp entities; it adds no operations and just hands the database helper to
 * BaseDao.
 */
package com.melbevan.fordowners.core.dao;

import com.melbevan.fordowners.core.EmapSqliteOpenHelper;
import com.melbevan.fordowners.core.domain.MobiApp;

/**
 * @ClassName: MobiAppDao
 * @Description: MobiApp Dao
 */
public abstract class MobiAppDao extends BaseDao<MobiApp> {
	
	public MobiAppDao(EmapSqliteOpenHelper dbHelper){
		super(dbHelper);
	}
	
}
