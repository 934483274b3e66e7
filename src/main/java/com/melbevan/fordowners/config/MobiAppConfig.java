/*
 * Adds the app id "FordOwnerApp" to the core MobiAppConfig constants.
 */
package com.melbevan.fordowners.config;

public interface MobiAppConfig extends com.melbevan.fordowners.core.config.MobiAppConfig {
	public static final String MOBI_APP_ID = "FordOwnerApp";
}
