/*
 * Serializable holder for one extra configuration string, baiduMapKey, with a plain getter and
 * setter.
 */
package com.melbevan.fordowners.core.domain;

import java.io.Serializable;

public class ExtConfigInfo implements Serializable {
	private String baiduMapKey;

	public String getBaiduMapKey() {
		return baiduMapKey;
	}

	public void setBaiduMapKey(String baiduMapKey) {
		this.baiduMapKey = baiduMapKey;
	}
}
