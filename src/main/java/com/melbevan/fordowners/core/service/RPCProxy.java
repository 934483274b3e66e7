package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;

/**
 * RPCProxy
 * Handling RPC invocations
 *
 */
public abstract class RPCProxy extends EmapService {

	/**
	 * invokeRemote blocks the calling thread, so callers such as WebService run it on a worker
	 * thread.
	 */
	public RPCProxy(Context context) {
		super(context);
	}

	/**
	 * Invoke a RPC call for remote data and configuration
	 * This method is a synchronized method, your thread will block
	 * before this method return .
	 * @param url
	 * @param request
	 * @return the ServerResponse
	 */
	public abstract ServerResponse invokeRemote(String url, ServerRequest request);
	
}
