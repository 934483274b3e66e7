/*
 * Stand-in for an Azure Notification Hubs client, a push service that can't be had here. The
 * hub's registrations are kept in this process, one per hub and template name: registering
 * replaces the template's registration, unregistering removes it.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHub {

	private static final HashMap<String, TemplateRegistration> REGISTRATIONS = new HashMap<String, TemplateRegistration>();

	private final String path;

	public NotificationHub(String notificationHubPath, String connectionString, Context context) {
		if (notificationHubPath == null || connectionString == null) {
			throw new IllegalArgumentException("hub path and connection string are required");
		}
		this.path = notificationHubPath;
	}

	public TemplateRegistration registerTemplate(String pnsHandle, String templateName, String template,
			String... tags) throws Exception {
		return register(pnsHandle, templateName, template, tags);
	}

	public TemplateRegistration registerBaiduTemplate(String userId, String channelId, String templateName,
			String template, String... tags) throws Exception {
		if (userId == null || userId.length() == 0) {
			throw new IllegalArgumentException("userId");
		}
		return register(userId + "-" + channelId, templateName, template, tags);
	}

	public void unregisterTemplate(String templateName) throws Exception {
		synchronized (REGISTRATIONS) {
			REGISTRATIONS.remove(path + "/" + templateName);
		}
	}

	private TemplateRegistration register(String handle, String templateName, String template, String[] tags)
			throws JSONException {
		if (handle == null || handle.length() == 0) {
			throw new IllegalArgumentException("pnsHandle");
		}
		// The hub only takes a JSON body template.
		new JSONObject(template);
		TemplateRegistration registration = new TemplateRegistration(handle, templateName, template, tags);
		synchronized (REGISTRATIONS) {
			REGISTRATIONS.put(path + "/" + templateName, registration);
		}
		return registration;
	}
}
