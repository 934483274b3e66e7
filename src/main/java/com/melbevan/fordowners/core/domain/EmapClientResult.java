/*
 * Builds a result record holding a numeric code, a message and any content, and turns it into an
 * org.json JSONObject. The constructor is private, so instances come only from the two static
 * factories. One factory looks the message up as an Android string resource keyed by the code; the
 * other takes the message as given. toJSONObject writes the object to JSON text with Jackson,
 * using the json-org module so JSONObject or JSONArray content is written as JSON, then parses
 * that text back.
 */
package com.melbevan.fordowners.core.domain;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EmapClientResult implements Serializable {
	private EmapClientResult(){}
	private int result;
	private String message;
	private Object content;
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Object getContent() {
		return content;
	}
	public void setContent(Object content) {
		this.content = content;
	}
	/**
	 * Never returns null: if Jackson writing or reparsing fails, the stack trace is printed and an
	 * empty JSONObject is returned.
	 */
	public JSONObject toJSONObject(){
		JSONObject ret=null;
        try {
			ObjectMapper mapper=new ObjectMapper().registerModule(new JsonOrgModule());
            try {
				ret=new JSONObject(mapper.writeValueAsString(this));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				ret=new JSONObject();
			}
        } catch (JSONException e) {
			e.printStackTrace();
			ret=new JSONObject();
		}
		return ret;
	}
	
	public static EmapClientResult generateEmapClientResult(Context context, int result,Object content){
		EmapClientResult emapClientResult=new EmapClientResult();
		emapClientResult.setResult(result);
		// negative codes map to resource names ending in "_"
		String key=(result>=0)?String.valueOf(result):(String.valueOf(-result)+"_");
		// Example: result 3 looks up "emap_core_plugin_result_3", result -5 looks up
		// "emap_core_plugin_result_5_". If no such string exists, getIdentifier returns 0 and
		// getString then throws Resources.NotFoundException.
		int id=context.getResources().getIdentifier("emap_core_plugin_result_"+key, "string", context.getPackageName());
		emapClientResult.setMessage(context.getString(id));
		emapClientResult.setContent(content);
		return emapClientResult;
	}
	
	public  static EmapClientResult generateEmapClientResult(int result,Object content,String message){
		EmapClientResult emapClientResult=new EmapClientResult();
		emapClientResult.setResult(result);
		emapClientResult.setMessage(message);
		emapClientResult.setContent(content);
		return emapClientResult;
	}
}
