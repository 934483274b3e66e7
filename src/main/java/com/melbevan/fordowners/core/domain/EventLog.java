/*
 * Data holder for one event: its uuid, type and time, the user, device and app it concerns, and a
 * free-form map of details.
 */
package com.melbevan.fordowners.core.domain;

import java.io.Serializable;
import java.util.Map;

/**
 * One tracked event, a row of the EVENTLOG table; ts is in epoch milliseconds.
 */
public class EventLog implements Serializable {
	private String uuid;
	private String type;
	private long ts;
	private String userId;
	private String deviceId;
	private String appId;
	/**
	 * A raw Map, so keys and values are unchecked; serializing an EventLog succeeds only when the
	 * map and everything in it are serializable too.
	 */
	private Map data;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map getData() {
		return data;
	}

	public void setData(Map data) {
		this.data = data;
	}
}
