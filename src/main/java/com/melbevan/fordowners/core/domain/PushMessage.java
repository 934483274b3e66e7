/*
 * Data holder for one push message: uuid, type, alert text, data payload, the mobi app it targets,
 * creation time and status.
 */
package com.melbevan.fordowners.core.domain;

import java.util.Date;

/**
 * One push message, a row of the PUSHMSG table.
 */
public class PushMessage {
	private String uuid;
	private String type;
	private String alert;
	private String data;
	private String mobiId;
	/**
	 * The setter stores and the getter returns the same mutable Date, so changing a returned Date
	 * changes this message too.
	 */
	private Date createTime;
	/**
	 * Stays 0 until set.
	 */
	private int status;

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

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getMobiId() {
		return mobiId;
	}

	public void setMobiId(String mobiId) {
		this.mobiId = mobiId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
