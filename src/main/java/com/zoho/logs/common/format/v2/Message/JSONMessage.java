/*
 * Wraps a JSONObject as a Message and forwards get, put, remove, keySet and has straight to it.
 * Serialization writes the object's toString bytes in the platform default charset, and the
 * ordered variant ignores keysOrder and returns the same bytes.
 */
package com.zoho.logs.common.format.v2.Message;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.Collection;

public class JSONMessage	implements Message{
	private JSONObject message = null;

	public JSONMessage(JSONObject message){
		this.message = message;
	}

	public JSONMessage(){
		this.message = new JSONObject();
	}

	public <U> U get(String key) {
		return (U)message.get(key);
	}

	public void put(  String key,  Object value) {
		message.put(key, value);
	}

	public Object remove(  String key) {
		return message.remove(key);
	}

	public  Collection<String> keySet() {
		return message.keySet();
	}

	public JSONObject getJSONObject(){
		return message;
	}

	public Object getMessage(){
		return message;
	}

	public byte[] serialize(){
		return message.toString().getBytes();
	}
	public String toString(){
	    return message.toString();
    }

	@Override
	public boolean has(String key) {
		return message.has(key);
	}

	/**
	 * Field order is not applied here, so a caller passing a header order still gets plain JSON.
	 */
	@Override
	public byte[] serialize(String[] keysOrder) {
		return serialize();
	}


}
