package com.melbevan.fordowners.core.domain;

import java.io.Serializable;

public class ServerInfo implements Serializable {
	private String serverProtocal = "http://";
	private String serverRootUrl = "";
	private String pushServerAddress = "";
	private int pushServerPort = 1883;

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

	public void setPushServerPort(int pushServerPort) {
		this.pushServerPort = pushServerPort;
	}
}
