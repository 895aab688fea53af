/*
 * Builds zip archives from a file or directory tree, unpacks zip archives into a directory, and
 * wraps LZ4 block compression of byte arrays. The createZip overloads all funnel into the
 * four-argument form, which walks the tree through addToZip and can delete the source afterwards.
 * extractZip reads entries through a sanitizing wrapper that is given the static max_files_count,
 * which setMaxFilesCount can change for every later extraction in the process. The LZ4 compressors
 * and the decompressor are built once and shared by all callers. compressData picks the high or
 * fast compressor from a type string, and getZipParams prepares zip4j settings for
 * password-protected archives.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4Compressor;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4Factory;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4FastDecompressor;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.model.ZipParameters;

public class ZipUtil {

	static final Logger LOGGER = Logger.getLogger(ZipUtil.class.getName());
	/**
	 * Chunk size used both for reading source files when zipping and for copying entry data when
	 * extracting.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final LZ4Factory LZ4_FACTORY = LZ4Factory.fastestInstance();
	private static final LZ4Compressor LZ4_COMPRESSOR = LZ4_FACTORY.fastCompressor();
	private static final LZ4FastDecompressor LZ4_DECOMPRESSOR = LZ4_FACTORY.fastDecompressor();
	/**
	 * Slower than the fast compressor but usually gives smaller output, and it writes the same LZ4
	 * block format, so LZ4_DECOMPRESSOR reads both.
	 */
	private static final LZ4Compressor LZ4_HIGH_COMPRESSOR = LZ4_FACTORY.highCompressor();
	private static final String HIGH = "high";
	/**
	 * Static and mutable, so one call to setMaxFilesCount applies to every later extractZip call
	 * in the JVM.
	 */
	private static int max_files_count = 60000;
	public static final String ZIP_EXTENSION = ".zip";

	public static void setMaxFilesCount(byte[] zipMaxFilesCount) {
		// The count arrives as bytes and is decoded by ByteUtil.byteArrayToInteger.
		max_files_count = ByteUtil.byteArrayToInteger(zipMaxFilesCount);
	}

	public static void createZip(String zipFileName, String inputFile) throws Exception {
		// A level of -1 is Deflater.DEFAULT_COMPRESSION.
		createZip(zipFileName, inputFile, -1);
	}

	public static void createZip(String zipFileName, String inputFile, int compressionLevel) throws Exception {
		createZip(zipFileName, inputFile, compressionLevel, false);
	}

	public static void createZip(String zipFileName, String inputFile, int compressionLevel, boolean deleteInputFile) throws Exception {
		// The existence check comes before the output stream is opened, so a missing source leaves
		// no empty archive behind. Entries are rooted at the source's own name.
		File file = new File(inputFile);

		if (!file.exists()) {
			throw new LogException(LogException.LogErrorCodes.FILE_NOT_FOUND, "Source File " + inputFile + " is not found");
		}
		ZipOutputStream zipOut = null;
		try {
			zipOut = new ZipOutputStream(new FileOutputStream(zipFileName));
			zipOut.setLevel(compressionLevel);
			addToZip(zipOut, file, file.getName());
			zipOut.flush();
		} finally {
			// Closing the ZipOutputStream is what writes the archive's central directory, so the
			// archive is only complete once this has run.
			IOUtil.closeStream(zipOut);
		}
		// The source is deleted only if the archive was written without an exception.
		if (deleteInputFile) {
			LOGGER.log(Level.SEVERE, "Deleting File {0} ", file.getAbsolutePath());
			deleteRecursively(file);
		}
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory. A symbolic
	 * link to a directory is deleted as a link, and its target's contents are left alone. Failed
	 * deletes are silently ignored.
	 */
	private static void deleteRecursively(File target) {
		if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
			File[] children = target.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		target.delete();
	}

	public static void createZipWithOutCompression(String zipFileName, String inputFile) throws Exception {
		createZipWithOutCompression(zipFileName, inputFile, false);
	}

	public static void createZipWithOutCompression(String zipFileName, String inputFile, boolean deleteInputFile) throws Exception {
		// ZipOutputStream.STORED has the value 0, which reaches setLevel as deflate level 0,
		// meaning no compression.
		createZip(zipFileName, inputFile, ZipOutputStream.STORED, deleteInputFile);
	}

	/**
	 * Entry names are built by joining with IOUtil.FILE_SEP. For example, directory "logs" holding
	 * "a.txt" yields the entry "logs" + FILE_SEP + "a.txt".
	 */
	private static void addToZip(ZipOutputStream zipOut, File inputFile, String zipEntry) throws Exception {
		if (inputFile.isDirectory()) {
			String[] files = inputFile.list();
			for (int i = 0; i < files.length; i++) {
				addToZip(zipOut, new File(inputFile.getPath() + IOUtil.FILE_SEP + files[i]), zipEntry + IOUtil.FILE_SEP + files[i]);
			}
			// An empty directory gets its own entry ending in the separator, so it still exists
			// after extraction.
			if (files.length == 0) {
				zipOut.putNextEntry(new ZipEntry(zipEntry + IOUtil.FILE_SEP));
				zipOut.closeEntry();
			}
		} else {
			LOGGER.log(Level.FINER, "Adding File {0} ", inputFile.getCanonicalFile()); //No I18N
			BufferedInputStream bis = null;
			try {
				byte[] data = new byte[DEFAULT_BUFFER_SIZE];
				bis = new BufferedInputStream(new FileInputStream(inputFile), DEFAULT_BUFFER_SIZE);
				zipOut.putNextEntry(new ZipEntry(zipEntry));
				int count;
				while ((count = bis.read(data, 0, DEFAULT_BUFFER_SIZE)) != -1) {
					zipOut.write(data, 0, count);
				}
			} finally {
				IOUtil.closeStream(bis);
			}
			// Reached only after the whole file was copied, because an exception skips it.
			zipOut.closeEntry();
		}
	}

	public static void extractZip(String zipFileName, String pathToExtract) throws Exception {
		extractZip(zipFileName, pathToExtract, false);
	}

	public static void extractZip(String zipFile, String outputPath, boolean deleteZip) throws Exception {
        // The trailing "/" lets entry names be appended directly as child paths.
        outputPath = outputPath + "/";
		File outputDirectory = new File(outputPath);
		// File.delete removes only a file or an empty directory. A non-empty directory stays in
		// place, and its existing contents are kept alongside the extracted ones.
		if (outputDirectory.exists()) outputDirectory.delete();
        outputDirectory.mkdir();
		LOGGER.log(Level.INFO, "Extracting {0} in {1}", new Object[] { zipFile, outputPath });
		// The shared max_files_count is passed into the sanitizer rule together with its other
		// fixed settings.
		ZipInputStreamWrapper zip = new ZipInputStreamWrapper(new BufferedInputStream(new FileInputStream(zipFile)), new ZipSanitizerRule("ZipSanitizer", "error", -1L, -1, max_files_count, null, null, null, null)); //No I18N
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		ZipEntry entry;
		FileOutputStream fos = null;
		try{
			while ((entry = zip.getNextEntry()) != null) {
			try {
				File file = new File(outputPath + entry.getName());
				String canonicalDestinationFile = file.getCanonicalPath();
				// Comparing canonical paths resolves ".." and links, so an entry such as "../x"
				// lands outside and aborts the whole extraction. Files written before that point
				// stay on disk. The appended separator stops a sibling such as "/outX" from
				// matching the prefix "/out".
				if (!canonicalDestinationFile.startsWith(outputDirectory.getCanonicalPath() + File.separator)) {
					throw new LogException(LogException.LogErrorCodes.INVALID_ZIP_PATH, "Entry is outside of the target directory: " + canonicalDestinationFile);
				}
				if (entry.isDirectory()) {
					if (!file.exists()) {
						file.mkdirs();
					}
					continue;
				} else {
					// Creates the parent directory when a file entry appears before its directory
					// entry, or when there is no directory entry at all.
					if (!new File(file.getParent()).exists()) {
						new File(file.getParent()).mkdirs();
					}
				}
				fos = new FileOutputStream(file);
				ZipInputStream inputStream = zip.getStream();
				int len;
				// Reading stops at the end of the current entry, not at the end of the archive.
				while ((len = inputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
			} finally {
				IOUtil.closeStream(fos);
			}
		}
		}finally{
			zip.close();
		}
		// The archive is deleted only after every entry was extracted.
		if (deleteZip) {
			new File(zipFile).delete();
		}
	}

	public static byte[] compress(byte[] src) {
		return compress(src, 0, src.length);
	}

	public static byte[] compress(byte[] src, int srcLen) {
		return compress(src, 0, srcLen);
	}

	/**
	 * Writes raw LZ4 block format with no length header, so callers must keep the original length
	 * to pass to decompress.
	 */
	public static byte[] compress(byte[] src, int srcOff, int srcLen) {
		return LZ4_COMPRESSOR.compress(src, srcOff, srcLen);
	}

	public static byte[] highCompress(byte[] src, int srcLen) {
		return highCompress(src, 0, srcLen);
	}

	public static byte[] highCompress(byte[] src, int srcOff, int srcLen) {
		return LZ4_HIGH_COMPRESSOR.compress(src, srcOff, srcLen);
	}

	public static byte[] decompress(byte[] src, int destLength) {
		return decompress(src, 0, destLength);
	}

	/**
	 * destLength must be the exact uncompressed size that was recorded when compressing.
	 */
	public static byte[] decompress(byte[] src, int srcOff, int destLength) {
		return LZ4_DECOMPRESSOR.decompress(src, srcOff, destLength);
	}

	public static byte[] compressData(String compressionType, byte src[], int srcOff, int srcLen) {
		byte[] compressData;
		// Only the exact string "high" selects the high compressor, and any other value uses the
		// fast one. A null type throws, because equals is called on it.
		if (compressionType.equals(HIGH)) {
			compressData = highCompress(src, srcOff, srcLen);
		} else {
			compressData = compress(src, srcOff, srcLen);
		}
		if ((srcLen != 0) && (compressData.length != 0)) {
			// Percentage is the compressed size as a share of the original, and the log reports
			// the saving. For example, 1000 bytes compressed to 250 gives 25, which is logged as
			// 75%.
			double Percentage = (compressData.length / (double) srcLen) * 100;
			LOGGER.log(Level.FINE, ("Original Size : {0}(bytes:{3}), Compress Size : {1}(bytes:{4}), Percentage : {2}%"), new Object[] { SizeUtil.getBytesinReadableFormat((srcLen)), SizeUtil.getBytesinReadableFormat((compressData.length)), (100.00D - Percentage), (srcLen), (compressData.length) });
		} else {
			LOGGER.log(Level.INFO, ("Getting empty bytes either by orginial Bytes : {0} Or Compress Bytes : {1}"), new Object[] { (srcLen), (compressData.length) });
		}
		return compressData;
	}

	public static void main(String[] args) {
	}
	
	public static ZipParameters getZipParams(String password) {
		ZipParameters zipParams = new ZipParameters();
		// deflate, normal compression level, AES encryption with a 256-bit key
		zipParams.setCompressionMethod(8);
		zipParams.setCompressionLevel(5);
		zipParams.setEncryptionMethod(99);
		zipParams.setAesKeyStrength(3);
		zipParams.setEncryptFiles(true);
		// Tells zip4j that the entry data will come from a stream the caller supplies, not from a
		// file on disk.
		zipParams.setSourceExternalStream(true);
		zipParams.setPassword(password);
		return zipParams;
	}
}
