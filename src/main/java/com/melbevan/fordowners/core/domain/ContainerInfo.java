/*
 * Plain holder of facts about the container and the device, filled one by one through setters; the
 * strings start null and the ints 0 until set, and the OS name comes from getOs rather than from a
 * field.
 */
package com.melbevan.fordowners.core.domain;

/**
 * What the container knows of itself and of the device it runs on; filled by
 * ResourceManager.getContainerInfo.
 */
public class ContainerInfo {
	/**
	 * Version and language of the container itself, kept apart from osVersion and osLanguage,
	 * which describe the device's system.
	 */
	private String containerVersion;
	private String containerLanguage;
	/**
	 * The three device strings are stored as given; nothing here checks their form.
	 */
	private String deviceId;
	private String deviceType;
	private String deviceModel;
	private String osLanguage;
	/**
	 * Both OS version values are stored as strings; nothing here parses them or checks their form.
	 */
	private String osVersion;
	private String osVersionCode;
	/**
	 * Screen values and dpi stay 0 until their setters run.
	 */
	private int screenX;
	private int screenY;
	private int dpi;

	/**
	 * The container only runs on Android.
	 */
	public String getOs() {
		return "android";
	}

	public String getContainerVersion() {
		return containerVersion;
	}

	public void setContainerVersion(String containerVersion) {
		this.containerVersion = containerVersion;
	}

	public String getContainerLanguage() {
		return containerLanguage;
	}

	public void setContainerLanguage(String containerLanguage) {
		this.containerLanguage = containerLanguage;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getOsLanguage() {
		return osLanguage;
	}

	public void setOsLanguage(String osLanguage) {
		this.osLanguage = osLanguage;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsVersionCode() {
		return osVersionCode;
	}

	public void setOsVersionCode(String osVersionCode) {
		this.osVersionCode = osVersionCode;
	}

	public void setScreenX(int screenX) {
		this.screenX = screenX;
	}

	public void setScreenY(int screenY) {
		this.screenY = screenY;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}
}
