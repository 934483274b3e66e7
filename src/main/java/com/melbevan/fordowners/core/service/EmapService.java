package com.melbevan.fordowners.core.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of all services. Every instance owns a handler bound to the main looper, so handleMessage
 * always runs on the UI thread, whichever thread sent the message.
 */
public abstract class EmapService {

	protected Context context;
	
	/**
	 * Static nested class, so it holds no implicit outer reference; the service is kept in an
	 * explicit field.
	 */
	private static class ServiceHandler extends Handler{

		private EmapService service;
		
	    public ServiceHandler(EmapService service) {
			super(Looper.getMainLooper());
			this.service = service;
		}

		@Override
	    public void handleMessage(Message msg) {
			service.handleMessage(msg);
	    }
	}
	
	private ServiceHandler handler;
	
	public EmapService(Context context){
		this.context = context;
		// The handler is created during construction, so sendMessage works as soon as the subclass
		// constructor has called super.
		this.handler = new ServiceHandler(this);
	}
	
	/**
	 * Send a message to the main thread for execution
	 * @param msg
	 * @return true if the message is placed in the message queue properly
	 */
	public boolean sendMessage(Message msg){
		return handler.sendMessage(msg);
	}
	
	/**
	 * Main Thread, method to run 
	 * @param msg
	 */
	protected void handleMessage(Message msg){
		
	}
	
}
