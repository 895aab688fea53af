/*
 * Key for a log call site made of a class name and a line number. hash and equal, the KeyBase
 * hooks, combine both fields, so two instances with the same class and line match as the same key.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class ClassNameLineNo extends KeyBase{
	
	private String className;
	private int lineNo;

	public ClassNameLineNo(String className, int lineNo) {
		this.className = className;
		this.lineNo = lineNo;
	}

	public String getClassName() {
		return className;
	}

	public int getLineNo() {
		return lineNo;
	}

	@Override
	public String toString() {
		return "[className:" + className + ", lineNo:" + lineNo + "]";
	}

	@Override
	public int hash() {
		return HashUtil.hash(className, lineNo);
	}

	@Override
	public boolean equal(Object obj) {
		if (obj instanceof ClassNameLineNo) {
			ClassNameLineNo o = (ClassNameLineNo) obj;
			return this.className.equals(o.getClassName()) && this.lineNo == o
					.getLineNo();
		} else {
			return false;
		}
	}

}
