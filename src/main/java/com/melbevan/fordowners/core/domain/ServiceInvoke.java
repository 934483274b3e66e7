/*
 * Serializable type with two private fields, serviceName and methodName, and no accessors.
 */
package com.melbevan.fordowners.core.domain;

import java.io.Serializable;

public class ServiceInvoke implements Serializable{
	private String serviceName;
	private String methodName;
}
