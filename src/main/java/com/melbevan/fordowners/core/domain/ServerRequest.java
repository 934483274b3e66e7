/*
 * Request envelope sent with each service call: session id, compression and encryption flags,
 * device UUID, an untyped audit map, and a nested RequestData naming the service, its URL
 * parameters and its input. String, boolean and array fields start as empty values rather than
 * null, but data and audit stay null until set.
 */
package com.melbevan.fordowners.core.domain;

import java.io.Serializable;
import java.util.Map;

public class ServerRequest implements Serializable{
	private String sessionId = "";
	private boolean compressed = false;
	private boolean encrypt = false;
	/**
	 * Null until setData is called, unlike the string fields, so readers must handle a request
	 * without a body.
	 */
	private RequestData data;
	private String deviceUUID ="";
	private Map audit;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public RequestData getData() {
		return data;
	}

	public void setData(RequestData data) {
		this.data = data;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public Map getAudit() {
		return audit;
	}

	public void setAudit(Map audit) {
		this.audit = audit;
	}

	/**
	 * Call body: urlParameter defaults to a zero-length array and inputData is typed Object, so
	 * any payload object can be carried.
	 */
	public static class RequestData implements Serializable{
		private String[] urlParameter = new String[] {};
		private Object inputData ="";
		private String serviceName ="";
		public String[] getUrlParameter() {
			return urlParameter;
		}
		public void setUrlParameter(String[] urlParameter) {
			this.urlParameter = urlParameter;
		}

		public Object getInputData() {
			return inputData;
		}

		public void setInputData(Object inputData) {
			this.inputData = inputData;
		}

		public String getServiceName() {
			return serviceName;
		}

		public void setServiceName(String serviceName) {
			this.serviceName = serviceName;
		}
	}
}
