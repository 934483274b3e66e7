/*
 * Extends the core SecurityService plugin in two ways. It stores passwords in the Android
 * AccountManager, and it runs a three-step web login whose session cookie is installed in the
 * WebView. storePwd and getPwd look up an account of one fixed type by name, then write or read
 * its password. getLHCookie posts the credentials to an OAuth token endpoint under lhhost and
 * trades the access token for a session entry. It turns that entry into a session cookie and
 * replaces all WebView cookies with it for host. Every local action runs on Cordova's thread pool
 * and answers through the callback, and any other action goes to the parent.
 */
package com.melbevan.fordowners.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.plugin.SecurityService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B2CSecurityService extends SecurityService {

	public static final String CMD_STOREPWD = "storePwd";
    public static final String CMD_GETPWD = "getPwd";
    public static final String CMD_GETLHCOOKIE="getLHCookie";
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// True for the three local actions even though their results arrive later from a pool
		// thread.
		boolean retVal = true;
		if(action.equals(CMD_STOREPWD)){
			doStorePwd(args,callbackContext);
		} else if (action.equals(CMD_GETPWD)){
			doGetPwd(args,callbackContext);
		} else if(action.equals(CMD_GETLHCOOKIE)){
			doGetCookie(args, callbackContext);
		} else{
			retVal = super.execute(action, args, callbackContext);
		}
		return retVal;
	}
	
	private void doGetCookie(final JSONArray args,final CallbackContext callbackContext){
		// The chain of HTTP calls blocks, so all of it runs on Cordova's thread pool and not on
		// the calling thread.
		cordova.getThreadPool().execute(new Runnable(){
			@Override
			public void run() {
				JSONObject obj = args.optJSONObject(0);
				// optString turns missing fields into empty strings, so a missing lhhost yields a
				// relative URL that new URL rejects.
				final String lhhost = obj.optString("lhhost");
				final String host = obj.optString("host");
				final String grant_type = obj.optString("grant_type");
				final String username = obj.optString("username");
				final String password = obj.optString("password");
				try {
					getAccessToken(lhhost, host, grant_type,
							username, password, callbackContext);
				} catch (JSONException e) {
					EmapClientResult res = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_FILE_TYPE_ERROR, null);
					callbackContext.error(res.toJSONObject());
					e.printStackTrace();
				} catch (IOException e) {
					EmapClientResult ret = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null);
					callbackContext.error(ret.toJSONObject());
					e.printStackTrace();
				}
			}
			// Step one fetches an access token. Each step either calls the next one or sends an
			// error result itself.
			private void getAccessToken(String lhhost,String host,
					String grant_type, String username, String password, final CallbackContext callbackContext) throws JSONException, IOException{
				String url = lhhost + "/EAI/" + "oauth/token";
				Map<String, String> Params = new HashMap<String, String>();
	            Params.put("grant_type", grant_type);
	            Params.put("username", username);
	            Params.put("password", password);
	            StringBuilder sendData = new StringBuilder();
	            Set<Map.Entry<String, String>> entry = Params.entrySet();
	            for(Map.Entry<String, String> item : entry){
	            	// Values are URL-encoded as UTF-8. Keys are fixed names and are appended as
	            	// they are.
	            	sendData.append(item.getKey()).append("=").append(URLEncoder.encode(item.getValue(), "UTF-8")).append("&");
	            }
	            // Drops the trailing & left by the loop. The order of the pairs follows HashMap
	            // iteration and is not fixed.
	            if(sendData.length()>0){
	            	sendData.setLength(sendData.length()-1);
	            }
	            
	            String postdata = sendData.toString();
	            URL postUrl = new URL(url);
	            HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
	            connection.setDoOutput(true);
	            connection.setRequestMethod("POST");
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            // A fixed client Authorization header goes with every token request, separate from
	            // the user's credentials in the body.
	            connection.setRequestProperty("Authorization", "Basic ZWFpLWNsaWVudDo=");
	            OutputStream out = connection.getOutputStream();
	            out.write(postdata.getBytes("UTF-8"));
	            out.close();
	            int code = connection.getResponseCode();
	            Log.i("getAccessToken  code", String.valueOf(code));
	        	// The token step accepts both 200 and 202, while the later steps require 200.
	        	if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED){
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		            StringBuffer sb = new StringBuffer("");
		            String lines;
		            while ((lines = reader.readLine()) != null) {  
		                lines = new String(lines.getBytes(), "utf-8");
		                sb.append(lines);
		            }
		            String result = sb.toString();
		            reader.close();
		            JSONObject resultJSON = new JSONObject(result);
	    			// getString throws JSONException when access_token is absent, and the catch in
	    			// run reports it.
	    			String token = resultJSON.getString("access_token");
	                getCookie(token, lhhost, host, callbackContext);
	        	}else{
	        		HashMap<String,String> ret = new HashMap<String, String>();
	        		ret.put("ErrorCode", "1");
	        		// errorMessage carries the HTTP status code as text. Example: a rejected login
	        		// might give "401".
	        		ret.put("errorMessage", String.valueOf(code));
	        		callbackContext.error(EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_SERVER_RETURN_INVALID_DATA,ret).toJSONObject());
	        	}
	        	connection.disconnect();
			}
			// Step two posts with the bearer token and expects JSON containing status and entry.
			// Only a status of success goes on to setEntry.
			private void getCookie(String accessToken, String lhhost, String host, final CallbackContext callbackContext) throws JSONException, IOException{
				String url = lhhost + "/EAI/api/me/startWebSession";
				URL postUrl = new URL(url);
	            HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
	            connection.setDoOutput(true);
	            connection.setDoInput(true);
	            connection.setRequestMethod("POST");
	            connection.setRequestProperty("Content-Type","application/json, UTF-8");
	            connection.setRequestProperty("Authorization","Bearer " + accessToken);
	            
	            OutputStream out = connection.getOutputStream(); 
	            connection.getHeaderField("set-cookie");
	            out.flush();
	            out.close();
	            int code = connection.getResponseCode();
	            Log.i("getCookie  code", String.valueOf(code));
	        	if(code == HttpURLConnection.HTTP_OK){
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		            StringBuffer sb = new StringBuffer("");
		            String lines;
		            while ((lines = reader.readLine()) != null) {  
		                lines = new String(lines.getBytes(), "utf-8");
		                sb.append(lines);
		            }
		            String result = sb.toString();
		            reader.close();
		            JSONObject resultJSON = new JSONObject(result);
	    			// Both keys are required. If either is missing, JSONException is thrown before
	    			// status is checked.
	    			String status = resultJSON.getString("status");
	    			String entry = resultJSON.getString("entry");

	    			if(status.equals("success")){
		                setEntry(entry, lhhost, host, callbackContext);
	    			}else{
	    				HashMap<String,String> ret = new HashMap<String, String>();
		        		ret.put("ErrorCode", "1");
		        		ret.put("errorMessage", String.valueOf(code));
		        		callbackContext.error(EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_SERVER_RETURN_INVALID_DATA,ret).toJSONObject());
	    			}
	        	}else{
	        		HashMap<String,String> ret = new HashMap<String, String>();
	        		ret.put("ErrorCode", "1");
	        		ret.put("errorMessage", String.valueOf(code));
	        		callbackContext.error(EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_SERVER_RETURN_INVALID_DATA,ret).toJSONObject());
	        	}
	        	connection.disconnect();
			}
			// Step three sends entry as a query parameter and keeps the response's Set-Cookie
			// header. On success it installs that cookie and replies OK.
			private void setEntry(String entry,String lhhost,String host,final CallbackContext callbackContext) throws IOException, JSONException{
				// entry is appended to the query string as received, without URL encoding.
				String url = lhhost + "/EAI/api/session/createSessionFromToken?token="+entry;
				URL postUrl = new URL(url);
	            HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
	            connection.setDoOutput(true);
	            connection.setDoInput(true);
	            connection.setRequestMethod("POST");	            
	            connection.getOutputStream().close();
	            String cookie = connection.getHeaderField("set-cookie");
	            int code = connection.getResponseCode();
	            Log.i("setEntry  code", String.valueOf(code));
	        	if(code == HttpURLConnection.HTTP_OK){
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		            StringBuffer sb = new StringBuffer("");
		            String lines;
		            while ((lines = reader.readLine()) != null) {  
		                lines = new String(lines.getBytes(), "utf-8");
		                sb.append(lines);
		            }
		            String result = sb.toString();
		            reader.close();
		            JSONObject resultJSON = new JSONObject(result);
	    			String status = resultJSON.getString("status");

	    			// The HTTP status alone is not enough here: the JSON body must also report
	    			// success.
	    			if(status.equals("success")){
	    				CookieManager cookieManager = CookieManager.getInstance();
	    				// Clears every WebView cookie, not only those for host, before the new one
	    				// is added.
	    				cookieManager.removeAllCookie();
	    				// Only the name=value part before the first semicolon is stored. Example:
	    				// SID=abc; Path=/ stores SID=abc.
	    				cookieManager.setCookie(host, cookie.split(";")[0]);
		                CookieSyncManager.createInstance(cordova.getActivity()).sync();
						HashMap<String,String> ret = new HashMap<String, String>();
		        		ret.put("ErrorCode", "0");
		        		// JavaScript gets the full header value, attributes included, not the
		        		// trimmed cookie.
		        		ret.put("cookie", cookie);
		        		EmapClientResult res = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, ret);
		        		callbackContext.success(res.toJSONObject());
	    			}else{
	    				HashMap<String,String> ret = new HashMap<String, String>();
		        		ret.put("ErrorCode", "1");
		        		ret.put("errorMessage", String.valueOf(code));
		        		EmapClientResult res = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_SERVER_RETURN_INVALID_DATA,ret);
		        		callbackContext.error(res.toJSONObject());
	    			}

	        	}else{
	        		HashMap<String,String> ret = new HashMap<String, String>();
	        		ret.put("ErrorCode", "1");
	        		ret.put("errorMessage", String.valueOf(code));
	        		EmapClientResult res = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_SERVER_RETURN_INVALID_DATA,ret);
	        		callbackContext.error(res.toJSONObject());
	        	}
	        	connection.disconnect();
			}
		});
	}
	
	private void doStorePwd(final JSONArray args,final CallbackContext callbackContext){
		cordova.getThreadPool().execute(new Runnable(){
			@Override
			public void run() {
				JSONObject obj = args.optJSONObject(0);
				String name = obj.optString("name");
				String pwd = obj.optString("pwd");
				AccountManager accountManager = AccountManager.get(cordova.getActivity());
				Account importAccount = null;
				// Accounts are matched by exact name among those of a single fixed type, and the
				// first match is used.
				Account accounts[] = accountManager.getAccountsByType("ford.owner");
				boolean find = false;
				for(int i =0;i<accounts.length;i++){
					Account account = accounts[i];
					if(TextUtils.equals(account.name, name)){
						find = true;
						importAccount = account;
						break;
					}
				}
				// The first store creates the account with the password, and later stores
				// overwrite it. The reply is OK in both cases.
				if(!find){
					importAccount = new Account(name, "ford.owner");
					accountManager.addAccountExplicitly(importAccount, pwd, null);
				}else{
					accountManager.setPassword(importAccount, pwd);
				}
				EmapClientResult res = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
				callbackContext.success(res.toJSONObject());
			}
		});
	}
	
	private void doGetPwd(final JSONArray args, final CallbackContext callbackContext){
		cordova.getThreadPool().execute(new Runnable(){
			@Override
			public void run() {
				String name = args.optJSONObject(0).optString("name");
				AccountManager accountManager = AccountManager.get(cordova.getActivity());
				Account importAccount = null;
				Account accounts[] = accountManager.getAccountsByType("ford.owner");
				boolean find = false;
				for(int i =0;i<accounts.length;i++){
					Account account = accounts[i];
					if(TextUtils.equals(account.name, name)){
						find = true;
						importAccount = account;
						break;
					}
				}
		
				// A name with no matching account is reported as invalid input.
				if(!find){
					EmapClientResult res = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_INPUT_DATA_INVALID, null);
					callbackContext.error(res.toJSONObject());
				}else{
					String pwd = accountManager.getPassword(importAccount);
					// The stored password is returned as the data of the OK result.
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK, EmapClientResult
									.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK,pwd)
									.toJSONObject()));
					accountManager.setPassword(importAccount, pwd);
				}
			}
		});	
	}

}
