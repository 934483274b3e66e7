/*
 * Serializable holder for server connection settings: protocol, root URL, push server address and
 * push port. Each field starts from the matching ServerConfig default, so a new instance can be
 * used unchanged and each setter overrides one value.
 */
package com.melbevan.fordowners.core.domain;

import com.melbevan.fordowners.core.config.ServerConfig;

import java.io.Serializable;

public class ServerInfo implements Serializable {
	private String serverProtocal = ServerConfig.DEFAULT_SERVER_PROTOCAL;
	private String serverRootUrl = ServerConfig.DEFAULT_SERVER_ROOT_URL;
	private String pushServerAddress = ServerConfig.DEFAULT_PUSH_SERVER;
	private int pushServerPort = ServerConfig.DEFAULT_PUSH_SERVER_PORT;

	public String getServerProtocal() {
		return serverProtocal;
	}

	public void setServerProtocal(String serverProtocal) {
		this.serverProtocal = serverProtocal;
	}

	public String getServerRootUrl() {
		return serverRootUrl;
	}

	public void setServerRootUrl(String serverRootUrl) {
		this.serverRootUrl = serverRootUrl;
	}

	public String getPushServerAddress() {
		return pushServerAddress;
	}

	public void setPushServerAddress(String pushServerAddress) {
		this.pushServerAddress = pushServerAddress;
	}

	public int getPushServerPort() {
		return pushServerPort;
	}

	/**
	 * The port is stored as given, with no range check.
	 */
	public void setPushServerPort(int pushServerPort) {
		this.pushServerPort = pushServerPort;
	}
}
