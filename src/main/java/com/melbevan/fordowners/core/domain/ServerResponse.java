/*
 * Holds one reply's result code, message and payload, filled through the no-argument constructor
 * and the setters.
 */
package com.melbevan.fordowners.core.domain;

import java.io.Serializable;

/**
 * The server's answer, built by Jackson from its JSON: result 0 is success, message explains any
 * other result, and responseData holds the service's output.
 */
public class ServerResponse implements Serializable {
	private int result;
	private String message;
	/**
	 * Declared as Object, so Jackson fills it with its default types for untyped JSON, such as
	 * maps, lists, strings and numbers, and callers convert it themselves.
	 */
	private Object responseData;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getResponseData() {
		return responseData;
	}

	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}
}
