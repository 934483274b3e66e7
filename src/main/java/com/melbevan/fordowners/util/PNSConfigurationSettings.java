/*
 * Holds the push settings as public static final String constants: a sender id, a hub name and
 * connection string for GCM and for China, and an API key. Being compile-time constants, they are
 * copied into the classes that read them, so those classes must be recompiled after a change.
 */
package com.melbevan.fordowners.util;

/**
 * Push registration settings. The values are placeholders: put the app's own sender id, hub names,
 * connection strings and api key here.
 */
public class PNSConfigurationSettings {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String NotificationHubName_GCM = "YOUR_NOTIFICATION_HUB_NAME";

	public static final String NotificationHubConnectionString = "YOUR_NOTIFICATION_HUB_CONNECTION_STRING";

	public static final String NotificationHubName_China = "YOUR_CHINA_NOTIFICATION_HUB_NAME";

	public static final String NotficiationHubConnectionString_China = "YOUR_CHINA_NOTIFICATION_HUB_CONNECTION_STRING";

	public static final String API_KEY = "YOUR_BAIDU_API_KEY";
}
