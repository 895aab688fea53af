/*
 * Defines the keyed record that transforms read from and write to, with both insertion-order and
 * key-ordered byte serialization.
 */
package com.zoho.logs.common.format.v2.Message;

import java.util.Collection;

public interface Message {
	 <U> U get(String key);
	public void put(  String key,  Object value);
	public Object remove(  String key);
	public  Collection<String> keySet();
	public Object getMessage();
	public byte[] serialize();
	public byte[] serialize(String[] keysOrder);
	public boolean has(String key);
	 public String toString();

}
