/*
 * Holds the relative folder prefix for mobi apps. Its trailing slash lets a file name be appended
 * directly.
 */
package com.melbevan.fordowners.core.config;

public interface MobiAppConfig {
	public static final String MOBI_APP_PATH = "app/";

}
