/*
 * Sends a ServerRequest to a URL as an HTTP form POST and turns the reply into a ServerResponse,
 * returning null on any failure. invokeRemote serializes the request to JSON. If the request asks
 * for it, the JSON is encrypted, then compressed, then encoded before it goes in the reqJson form
 * field. The reply is undone in reverse order: decoded, decompressed, then decrypted. The one
 * HttpClientProxy is created lazily and shared by all calls through getHttpClientProxy.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;
import com.melbevan.fordowners.core.net.EMAPHttpClient;
import com.melbevan.fordowners.core.net.HttpClientProxy;
import com.melbevan.fordowners.core.service.RPCProxy;
import com.melbevan.fordowners.core.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RPCProxyImpl extends RPCProxy{
	/**
	 * Created on first use by getHttpClientProxy and reused for every later request; guarded by
	 * that method's lock.
	 */
	private HttpClientProxy mHttpClientProxy = null;

	public RPCProxyImpl(Context context) {
		super(context);
	}

	@Override
	public ServerResponse invokeRemote(String url, ServerRequest request) {
		// Both null and "" count as empty, so no request is made and the caller gets null.
		if(TextUtils.isEmpty(url)){
			return null;
		}
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpClientProxy httpClientProxy = getHttpClientProxy(context);
			
			HttpParams params = httpPost.getParams();
			// Both the connect and the read timeout are 30 seconds, set per request on this
			// HttpPost.
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			ObjectMapper objectMapper = new ObjectMapper();
			EmapApplication app = (EmapApplication)context.getApplicationContext();
	    	com.melbevan.fordowners.core.service.SecurityManager securityManager = app.getServiceLocator().getSecurityManager();
	    	// With a null request the POST is still sent, but with no body, and the reply goes to
	    	// the plain JSON branch below.
	    	if(request != null){
	    		ContainerInfo containerInfo = app.getServiceLocator().getResourceManager().getContainerInfo();
	    		
	    		// The device id is written into the caller's request object before it is
	    		// serialized, so it travels inside the JSON.
	    		request.setDeviceUUID(containerInfo.getDeviceId());
	    		String reqJson = objectMapper.writeValueAsString(request);
	    		ArrayList<String> emapReqs = new ArrayList<String>();
	    		byte[] encryptRequest = null;
	    		if(request.isEncrypt()){ // encrypt the request
	    			emapReqs.add("encrypted");
	    			encryptRequest = securityManager.encryptString(reqJson, securityManager.getSecretKey());
	    			if(encryptRequest == null){
	    				return null;
	    			}
	    		}
	    		// Compression runs after encryption, so with both flags the ciphertext is
	    		// compressed and emapReqs ends up as "encrypted|compressed".
	    		if(request.isCompressed()){ // compress the (possibly encrypted) request
	    			emapReqs.add("compressed");
	    			if(encryptRequest == null){
	    				encryptRequest = FileUtil.compress(reqJson.getBytes("utf-8"));
	    			}else{
	    				encryptRequest = FileUtil.compress(encryptRequest);
	    			}
	    			if(encryptRequest == null){
	    				return null;
	    			}
	    		}
	    		
				// encryptRequest is non-null only if one of the flags was set. In that case
				// emapReqs has at least one entry, so the emapReq header is never empty.
				if(encryptRequest != null){
					String encodestr = securityManager.encode(encryptRequest);
		    		if(encodestr == null){
		    			return null;
		    		}
		    		
		    		nameValuePairs.add(new BasicNameValuePair("reqJson", encodestr));
		    		// tell the server how the request body was processed
		    		httpPost.setHeader("emapReq", join(emapReqs,'|'));
		    		httpPost.setHeader("sessionId", request.getSessionId());
				}else{
					// With neither flag set, the JSON goes as is, with no emapReq or sessionId
					// header.
					nameValuePairs.add(new BasicNameValuePair("reqJson", reqJson));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			}
			
			HttpResponse httpResponse = httpClientProxy.execute(httpPost);
			int iHttpCode = httpResponse.getStatusLine().getStatusCode();
			
			if(iHttpCode != HttpStatus.SC_OK){
				// On any status other than 200 the request is aborted and the body is not read.
				httpPost.abort();
				return null;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			String responseStr = EntityUtils.toString(httpEntity, "UTF-8");
			httpEntity.consumeContent();

			byte[] decodebyte = null;
			
			if(responseStr != null){
				// The reply is handled in the reverse order of the request: it is decompressed
				// first, then decrypted. So both steps use the flags of the request that was sent.
				if(request != null && request.isCompressed()){ // decompress the response
					decodebyte = securityManager.decode(responseStr);
					if(decodebyte == null){
		    			return null;
		    		}
					decodebyte = FileUtil.decompress(decodebyte);
					
					if(decodebyte == null){
		    			return null;
		    		}
				}
				
				if(request != null && request.isEncrypt()){
					
					// decodebyte is still null here only when the reply was not compressed. When
					// it was, the decompressed bytes are decrypted directly.
					if(decodebyte == null){
						decodebyte = securityManager.decode(responseStr);
					}
					
					if(decodebyte == null){
		    			return null;
		    		}
					
					responseStr = securityManager.decryptString(decodebyte, securityManager.getSecretKey());
					if(responseStr == null){
		    			return null;
		    		}
				}else{
					if(decodebyte != null){
						responseStr = new String(decodebyte,"utf-8");
					}
				}
				// Jackson's parse errors are IOExceptions, so a malformed reply reaches the catch
				// below and gives null.
				return objectMapper.readValue(responseStr, ServerResponse.class);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

    /**
     * Puts separator between the elements' string forms with none at the ends, so
     * ["encrypted","compressed"] with '|' gives "encrypted|compressed" and an empty list gives "".
     */
    private String join(List<?> list, char separator) {

        StringBuilder buffer = new StringBuilder();
        Iterator<?> iterator = list.iterator();
        while (iterator.hasNext()) {
            buffer.append(iterator.next());
            if (iterator.hasNext()) {
                buffer.append(separator);
            }
        }
        return buffer.toString();
    }
    
	/**
	 * Only the first call's context is kept in the proxy; later calls return the same instance
	 * whatever context they pass.
	 */
	public synchronized HttpClientProxy getHttpClientProxy(Context context){
		if(mHttpClientProxy == null){
			EMAPHttpClient httpClient = new EMAPHttpClient();
			mHttpClientProxy = new HttpClientProxy(httpClient,context);
		}
		return mHttpClientProxy;
	}
}
