// Stand-in for the security library's file wrapper, which no registry serves: a File whose path is
// checked against a FileAccessVerify when it is made.
package com.zoho.security.api.wrapper;

import java.io.File;
import java.io.IOException;

public class FileWrapper extends File {

	public FileWrapper(String path, FileAccessVerify verify) throws IOException {
		super(path);
		verify.getAccessVerifiedFile(this);
	}

	public FileWrapper(File parent, String child, FileAccessVerify verify) throws IOException {
		super(parent, child);
		verify.getAccessVerifiedFile(this);
	}
}
