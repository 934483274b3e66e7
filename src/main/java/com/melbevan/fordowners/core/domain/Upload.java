/*
 * Record of one upload whose url, local path and uuid are fixed when it is made, while status,
 * progress and error change as the work goes on.
 */
package com.melbevan.fordowners.core.domain;

/**
 * State of one upload as reported to an UploadListener. Status: 1 pending, 2 running, 3 done,
 * 4 failed, 5 aborted; progress is a percentage.
 */
public class Upload {
	private String url;
	private String path;
	private String uuid;
	private int status;
	private int progress;
	private String error;

	/**
	 * The three identifying values have no setters; status and progress start at 0, which is none
	 * of the five status codes, until they are set.
	 */
	public Upload(String url, String path, String uuid) {
		this.url = url;
		this.path = path;
		this.uuid = uuid;
	}

	/**
	 * A snapshot of another upload, so listeners on other threads see fixed values.
	 */
	public Upload(Upload other) {
		// Goes through the main constructor for the fixed values, then copies the changing ones.
		this(other.url, other.path, other.uuid);
		this.status = other.status;
		this.progress = other.progress;
		this.error = other.error;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public String getUuid() {
		return uuid;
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

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
