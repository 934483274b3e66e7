/*
 * Holds storage directory names and the current mobile app's id and path. Download and record
 * paths are built by putting the external storage root in front of a relative name, so with the
 * defaults getDownloadPath gives the external root followed by ".emap/downloads". The internal and
 * app directory values are bare names, returned exactly as set.
 */
package com.melbevan.fordowners.core.domain;

import android.os.Environment;

import java.io.File;

public class ServiceInfo{
	private String mDownloadDir = ".emap"
										   + File.separator
										   + "downloads";
	private String mRecordDir = ".emap"
										   + File.separator
										   + "records";
	private String mobiAppId;
	private String mobiAppPath;
	private String mMobiAppInternalDir="apps";
	private String mInternalDir="_emap";
	public ServiceInfo() {
		
	}
	
	public String getDownloadPath(){
		return Environment.getExternalStorageDirectory()
						    .toString() + File.separator + mDownloadDir;
	}
	
	/**
	 * mRecordDir has no setter, so this always ends in ".emap/records".
	 */
	public String getRecordPath(){
		return Environment.getExternalStorageDirectory().toString() + File.separator + mRecordDir;
	}
	
	/**
	 * Replaces only the part after the external storage root; the name is joined as given.
	 */
	public void setDownloadDir(String dirName) {
		mDownloadDir = dirName;
	}
	
	public String getInternalDir() {
		return mInternalDir;
	}
	
	public void setInternalDir(String dirName) {
			mInternalDir = dirName;
	}
	
	public String getMobiAppDir() {
		return mMobiAppInternalDir;
	}
	
	public void setMobiAppDir(String dir) {
		this.mMobiAppInternalDir = dir;
	}
	
	public String getMobiAppId() {
		return mobiAppId;
	}

	public void setMobiAppId(String mobiAppId) {
		this.mobiAppId = mobiAppId;
	}
	
	public String getMobiAppPath() {
		return mobiAppPath;
	}
	
	public void setMobiAppPath(String mobiAppPath) {
		this.mobiAppPath = mobiAppPath;
	}
	
}
