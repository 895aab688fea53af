// Stand-in for the security library's file access verifier, which no registry serves: it allows
// only the files at or below one directory, compared by canonical path.
package com.zoho.security.api.wrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;

public class FileAccessVerify {

	private final String allowedPath;

	public FileAccessVerify(String allowedPath) throws IOException {
		this.allowedPath = new File(allowedPath).getCanonicalPath();
	}

	/**
	 * Canonical paths resolve "..", "." and links, so "allowed/../x" is refused. The trailing
	 * separator stops a sibling such as "allowed2" from passing for "allowed".
	 */
	public File getAccessVerifiedFile(File file) throws IOException {
		File canonical = file.getCanonicalFile();
		String path = canonical.getPath();
		if (!path.equals(allowedPath) && !path.startsWith(allowedPath.endsWith(File.separator) ? allowedPath : allowedPath + File.separator)) {
			throw new AccessDeniedException(file.getPath(), null, "outside of the allowed path " + allowedPath);
		}
		return canonical;
	}
}
