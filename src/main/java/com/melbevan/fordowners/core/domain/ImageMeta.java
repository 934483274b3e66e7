/*
 * Holds four numbers about one image file, set one by one; each stays 0 until its setter runs.
 */
package com.melbevan.fordowners.core.domain;

/**
 * Size in bytes, last modified time in epoch milliseconds, and pixel dimensions of an image file.
 */
public class ImageMeta {
	/**
	 * Size and time are long because byte counts and epoch milliseconds can pass the int range,
	 * while pixel sizes fit in int.
	 */
	private long size;
	private long lastModifiedTime;
	private int width;
	private int height;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
