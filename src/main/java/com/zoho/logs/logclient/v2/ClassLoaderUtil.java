package com.zoho.logs.logclient.v2;

import java.util.ArrayList;
import java.util.List;

public class ClassLoaderUtil {

	/**
	 * The loaders to search, in order: the agent's own loader, the calling thread's context loader,
	 * the system loader. Missing (null) loaders are left out.
	 */
	public static Iterable<ClassLoader> getClassLoader() {
		List<ClassLoader> loaders = new ArrayList<>(3);
		for (ClassLoader loader : new ClassLoader[] { ClassLoaderUtil.class.getClassLoader(), Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader() }) {
			if (loader != null) {
				loaders.add(loader);
			}
		}
		return loaders;
	}
}
