/*
 * Cache key that names a log call site by class name and line number and carries the message
 * template alongside. equal and hash use only the class name and line, so the template plays no
 * part in identity and can be cleared once it has been used.
 */
package com.zoho.logs.logclient.util;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class ClassNameLineNoWrapper extends KeyBase {
	private long lineNo;
	private String className; 
	private String template;
	
	public ClassNameLineNoWrapper(String className, long lineNo, String template) {
		this.lineNo = lineNo;
		this.className = className;
		this.template = template;
	}
	
	public long getLineNo() {
		return lineNo;
	}
	
	public String getTemplate() {
		return template;
	}
	
	/**
	 * Lets a cache loader drop the template text after parsing it, leaving the key with only its
	 * identity fields.
	 */
	public void setTemplateNull() {
		this.template = null;
	}

	/**
	 * equal.
	 * @param Object obj
	 * @return boolean
	 */
	public boolean equal(Object obj) {
		if(obj instanceof ClassNameLineNoWrapper) {
			ClassNameLineNoWrapper o = (ClassNameLineNoWrapper) obj;
			return this.lineNo == o.getLineNo() && this.className.equals(o.getClassName());
		}
		return false;
	}

	public String toString() {
		return className + ":" + lineNo;
	}

	/**
	 * hash.
	 * @return int
	 */ 
	public int hash() {
		return HashUtil.hash(this.className, this.lineNo);
	}
	
	/**
	 * getClassName.
	 * @return String
	 */ 
	public String getClassName() {
		return className;
	}
}
