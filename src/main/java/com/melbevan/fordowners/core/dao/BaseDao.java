package com.melbevan.fordowners.core.dao;

import com.melbevan.fordowners.core.EmapSqliteOpenHelper;

import java.util.List;

/**
 * All data access objects must extend this BaseDao.
 * 
 * @param <T>
 *            Entity class
 */
public abstract class BaseDao<T> {
	
	/**
	 * Set once by the constructor; subclasses open their readable or writable databases through
	 * this helper.
	 */
	protected EmapSqliteOpenHelper dbHelper = null;
	
	public BaseDao(EmapSqliteOpenHelper dbOpenHelper){
		dbHelper = dbOpenHelper;
	}

	public abstract T findById(Object id);
	
	public abstract long insert(T dberializable);
	
	public abstract long update(T dberializable);
	
	public abstract long remove(T dberializable);
	
	public abstract List<T> findAll();
}
