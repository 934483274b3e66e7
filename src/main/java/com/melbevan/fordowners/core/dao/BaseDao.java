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
	
	public abstract long insert(T entity);
	
	public abstract long update(T entity);
	
	public abstract long remove(T entity);
	
	public abstract List<T> findAll();
}
