/*
 * Keeps analytics events in a local database and uploads them to the server on a dedicated
 * background thread. logEvent stores the event, then posts a message. The handler on the
 * "TrackService" thread runs uploadEventLogs, which sends every stored event one at a time to the
 * trace endpoint through the RPC proxy. Only events the server accepts are deleted, so failed ones
 * stay stored and are retried on the next pass.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.dao.EventLogDao;
import com.melbevan.fordowners.core.dao.impl.EventLogDaoImpl;
import com.melbevan.fordowners.core.domain.EventLog;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;
import com.melbevan.fordowners.core.service.RPCProxy;
import com.melbevan.fordowners.core.service.TrackService;

import java.util.List;

public class TrackServiceImpl extends TrackService {
	private EventLogDao eventLogDao;
	private Handler backendHandler;
	
	public TrackServiceImpl(Context context) {
		super(context);
	}
	
	@Override
	public void logEvent(EventLog eventLog) {
		// Storing before posting the message means the event is in the database by the time the
		// background pass queries it.
		getEventLogDao().insert(eventLog);
		
		Message msg = new Message();
		msg.what = MSG_UPLOAD_EVENTLOGS_IN_BACKEND;
		getBackendHandler().sendMessage(msg);
	}

	@Override
	public void uploadEventLogs() {
		// Every stored event is sent, not just the newest one, so each logEvent also retries
		// earlier failures.
		List<EventLog> eventLogs = getEventLogDao().findAll();
		if(eventLogs != null){
			for(EventLog eventLog : eventLogs){
				if(uploadEventLog(eventLog)){
					getEventLogDao().remove(eventLog);
				}
			}
		}
	}

	
	private boolean uploadEventLog(EventLog eventLog) {
		EmapApplication emapApplication = (EmapApplication)context.getApplicationContext();
		RPCProxy rpcProxy = emapApplication.getServiceLocator().getRPCProxy();
		
		ServerRequest serverRequest = new ServerRequest();
		// Compression is turned off, so invokeRemote sends the JSON without the compressed step.
		serverRequest.setCompressed(false);
		ServerRequest.RequestData reqData = new ServerRequest.RequestData();
		
		reqData.setInputData(eventLog);
		serverRequest.setData(reqData);
		
		ServerInfo serverInfo = emapApplication.getServiceLocator().getResourceManager().getServerInfo();
		// The path is appended with no separator, so the stored root URL needs its own trailing
		// slash.
		String url = serverInfo.getServerProtocal()
					 + serverInfo.getServerRootUrl()
					 + "mobile/api/trace/event";

		ServerResponse serverResp = rpcProxy.invokeRemote(url, serverRequest);
		// Success means both a parsed response and a result code of exactly 0. A null response
		// (any network or parse failure) keeps the event for a later pass.
		return serverResp != null && serverResp.getResult() == 0;
	}
	
	private EventLogDao getEventLogDao()
	{	
		if(eventLogDao == null){
			EmapApplication emapApplication = (EmapApplication)context.getApplicationContext();
			eventLogDao = new EventLogDaoImpl(emapApplication.getEmapSqliteOpenHelper());
		}
		return eventLogDao;
	}
	
	private static final int MSG_UPLOAD_EVENTLOGS_IN_BACKEND = 0x01;
	/**
	 * Runs on the looper it is given. Messages are handled one at a time there, so upload passes
	 * started by logEvent never overlap with each other.
	 */
	private static class BackendHandler extends Handler {
		private TrackServiceImpl service;
		public BackendHandler(TrackServiceImpl _service, Looper loop) {
			super(loop);
			service = _service;
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg != null){
				switch(msg.what){
				case MSG_UPLOAD_EVENTLOGS_IN_BACKEND:
					service.uploadEventLogs();
					break;
				}
			}
		}
	}
	
	public Handler getBackendHandler(){
		// On first call this starts the "TrackService" thread, which then stays running, and
		// builds the handler on its looper.
		if(backendHandler == null){
			HandlerThread handlerThread = new HandlerThread("TrackService");
			handlerThread.start();
			backendHandler = new BackendHandler(this, handlerThread.getLooper());
		}
		return backendHandler;
	}
}
