// Stand-in for the security library's file output stream, which no registry serves: opens the file
// only after its FileAccessVerify has allowed it.
package com.zoho.security.api.wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutputStreamWrapper extends FileOutputStream {

	public FileOutputStreamWrapper(File file, FileAccessVerify verify) throws IOException {
		super(verify.getAccessVerifiedFile(file));
	}
}
