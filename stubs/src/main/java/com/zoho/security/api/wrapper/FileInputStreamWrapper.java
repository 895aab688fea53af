// Stand-in for the security library's file input stream, which no registry serves: opens the file
// only after its FileAccessVerify has allowed it.
package com.zoho.security.api.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileInputStreamWrapper extends FileInputStream {

	public FileInputStreamWrapper(File file, FileAccessVerify verify) throws IOException {
		super(verify.getAccessVerifiedFile(file));
	}
}
