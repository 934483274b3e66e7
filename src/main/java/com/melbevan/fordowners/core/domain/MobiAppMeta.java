/*
 * Data holder for what the server offers for one app: id, name, description, newest and lowest
 * versions, and the container versions that app needs.
 */
package com.melbevan.fordowners.core.domain;

/**
 * What the server says of a mobi app: its name and the versions it offers. The container versions
 * are JSON maps from OS name to version.
 */
public class MobiAppMeta {
	private String mobiId;
	private String mobiName;
	private String description;
	/**
	 * Versions are plain strings; nothing here compares them, so any ordering is left to the
	 * caller.
	 */
	private String latestVersion;
	private String minVersion;
	/**
	 * Kept as raw JSON text, not parsed; a reader must parse it and pick the entry whose key is
	 * its OS name, such as the one ContainerInfo.getOs gives.
	 */
	private String containerVersion;
	private String minContainerVersion;

	public String getMobiId() {
		return mobiId;
	}

	public void setMobiId(String mobiId) {
		this.mobiId = mobiId;
	}

	public String getMobiName() {
		return mobiName;
	}

	public void setMobiName(String mobiName) {
		this.mobiName = mobiName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public String getContainerVersion() {
		return containerVersion;
	}

	public void setContainerVersion(String containerVersion) {
		this.containerVersion = containerVersion;
	}

	public String getMinContainerVersion() {
		return minContainerVersion;
	}

	public void setMinContainerVersion(String minContainerVersion) {
		this.minContainerVersion = minContainerVersion;
	}
}
