/*
 * Application subclass that creates its SQLite helper on first call and reuses it, and registers a
 * B2CMobiAppManagerImpl with the service locator under "MOBIAPP_SERVICE".
 */
package com.melbevan.fordowners;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.EmapSqliteOpenHelper;
import com.melbevan.fordowners.service.impl.B2CMobiAppManagerImpl;

public class EmapB2CApplication extends EmapApplication {

	@Override
	public EmapSqliteOpenHelper getEmapSqliteOpenHelper() {
		if (emapSqliteOpenHelper == null) {
			emapSqliteOpenHelper = new EmapB2CSqliteOpenHelper(this);
		}
		return emapSqliteOpenHelper;
	}

	@Override
	protected void registerServices() {
		getServiceLocator().registerService("MOBIAPP_SERVICE",
				new B2CMobiAppManagerImpl(this));
	}

}
