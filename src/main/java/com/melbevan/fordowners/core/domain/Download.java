/*
 * Mutable state of a single download, changed as the work goes on and copied whenever a listener
 * needs values that no longer move.
 */
package com.melbevan.fordowners.core.domain;

/**
 * State of one download as reported to a DownloadListener. Status: 1 pending, 2 running,
 * 3 done, 4 failed, 5 aborted; progress is a percentage.
 */
public class Download {
	private String url;
	private String uuid;
	private int status;
	private int progress;
	private String path;
	private String mimeType;
	private String error;
	private byte[] checkHeader;

	/**
	 * Only url is set here, and it has no setter, so it never changes; status and progress start
	 * at 0, which is none of the five status codes, until they are set.
	 */
	public Download(String url) {
		this.url = url;
	}

	/**
	 * A snapshot of another download, so listeners on other threads see fixed values.
	 */
	public Download(Download other) {
		this.url = other.url;
		this.uuid = other.uuid;
		this.status = other.status;
		this.progress = other.progress;
		this.path = other.path;
		this.mimeType = other.mimeType;
		this.error = other.error;
		// The array itself is shared, not cloned, so a later change to its bytes shows in both the
		// original and the snapshot.
		this.checkHeader = other.checkHeader;
	}

	public String getUrl() {
		return url;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public byte[] getCheckHeader() {
		return checkHeader;
	}

	public void setCheckHeader(byte[] checkHeader) {
		this.checkHeader = checkHeader;
	}
}
