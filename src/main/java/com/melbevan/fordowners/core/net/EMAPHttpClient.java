/*
 * Apache HttpClient whose pooled connection manager allows at most 20 open connections in all and
 * 10 per route; further requests wait for a free connection.
 */
package com.melbevan.fordowners.core.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * HttpClient backed by a pooled connection manager, so one instance can serve requests from many
 * threads at once.
 */
public class EMAPHttpClient extends DefaultHttpClient {

	public EMAPHttpClient() {
		super(new PoolingClientConnectionManager());
		PoolingClientConnectionManager manager = (PoolingClientConnectionManager) getConnectionManager();
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
	}
}
