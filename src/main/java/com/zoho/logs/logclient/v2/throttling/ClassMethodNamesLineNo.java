/*
 * Holds one source location as an immutable triple and gives KeyBase its hash and equality. Both
 * read all three fields, so instances built from equal values act as the same key.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

/**
 * Key of one logging call site: class, method and line number.
 */
public class ClassMethodNamesLineNo extends KeyBase {

	private final String className;
	private final String methodName;
	private final int lineNo;

	public ClassMethodNamesLineNo(String className, String methodName, int lineNo) {
		this.className = className;
		this.methodName = methodName;
		this.lineNo = lineNo;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public int getLineNo() {
		return lineNo;
	}

	@Override
	public int hash() {
		return HashUtil.hash(className, methodName, lineNo);
	}

	@Override
	public boolean equal(Object obj) {
		if (!(obj instanceof ClassMethodNamesLineNo)) {
			return false;
		}
		ClassMethodNamesLineNo other = (ClassMethodNamesLineNo) obj;
		// The cheap int comparison runs first. A null className or methodName on this instance
		// throws NullPointerException here.
		return lineNo == other.lineNo && className.equals(other.className) && methodName.equals(other.methodName);
	}

	@Override
	public String toString() {
		// For ("com.a.B", "run", 42) this gives "com.a.B.run:42".
		return className + "." + methodName + ":" + lineNo;
	}
}
