/*
 * Stand-in for an Azure Notification Hubs template registration: the device handle, template
 * and tags the hub holds for this app.
 */
package com.microsoft.windowsazure.messaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateRegistration {

	private final String pnsHandle;
	private final String templateName;
	private final String bodyTemplate;
	private final List<String> tags;

	TemplateRegistration(String pnsHandle, String templateName, String bodyTemplate, String[] tags) {
		this.pnsHandle = pnsHandle;
		this.templateName = templateName;
		this.bodyTemplate = bodyTemplate;
		this.tags = new ArrayList<String>(Arrays.asList(tags));
	}

	public String getPNSHandle() {
		return pnsHandle;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getBodyTemplate() {
		return bodyTemplate;
	}

	public List<String> getTags() {
		return tags;
	}
}
