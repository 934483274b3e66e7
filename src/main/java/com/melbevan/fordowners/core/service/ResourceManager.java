package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.ExtConfigInfo;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServiceInfo;

import org.json.JSONObject;

/**
 * Getter and Setter of resources
 *
 */
public abstract class ResourceManager extends EmapService {

	/**
	 * WebService builds its invoke URL from getServerInfo by appending the path directly, so the
	 * stored root URL must end with "/".
	 */
	public ResourceManager(Context context) {
		super(context);
	}
	
	/**
	 * Get the ServiceInfo
	 * if service info could not be fetched, return a default 
	 * @return
	 */
	public abstract ServiceInfo getServiceInfo();
	
	/**
	 * Method to set ServiceInfo
	 * after server config/retrieve job done, please call this method to save settings
	 * @param serviceInfo
	 */
	public abstract void setServiceInfo(ServiceInfo serviceInfo);
	
	/**
	 * Set server info to local storage
	 * properties including: serviceUrl, lastModified....
	 * @param serverInfo
	 */
	public abstract void setServerInfo(ServerInfo serverInfo);
	
	/**
	 * Get server info from local settings
	 * @return
	 */
	public abstract ServerInfo getServerInfo();
	
	/**
	 * Set local ExtConfig info
	 * @param extConfigInfo
	 */
	public abstract void setExtConfigInfo(ExtConfigInfo extConfigInfo);
	
	/**
	 * Get local ExtConfig info of a connector
	 * @return
	 */
	public abstract ExtConfigInfo getExtConfigInfo();
	
	/**
	 * Return the device orientation status
	 * @return
	 */
	public abstract String getOrientation();
	
	/**
	 * Get container init info
	 * @return
	 */
	public abstract ContainerInfo getContainerInfo();
	
	/**
	 * Get latest server system info
	 * @return
	 */
	public abstract JSONObject getServerSystemConfig();
	
	/**
	 * Delete a file from the file storage system
	 * filePath could be something like : data/app/com.xxxx.xxx/xxxxx
	 * @param filePath
	 * @return true if all files deleted
	 */
	public abstract boolean deleteFile(String filePath);
}
