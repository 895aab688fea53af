/*
 * Static helpers that hash strings, bytes or files with Guava MD5, SHA-256, CRC32C and FarmHash,
 * plus lowercase hex conversion.
 */
package com.zoho.logs.logclient.util;

import com.zoho.logs.shaded.com.google.common.hash.Hashing;
import com.zoho.logs.shaded.com.google.common.io.BaseEncoding;
import com.zoho.logs.shaded.com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class SecureUtils {
	
	public static byte[] md5(String input)
	{
		// getBytes uses the platform default charset, so digests of non-ASCII text can differ
		// between machines.
		return md5(input.getBytes());
	}
	
	public static byte[] md5(byte[] input)
	{
		return Hashing.md5().hashBytes(input).asBytes();
	}
	
	
	public static byte[] sha256(String input)
	{
		return Hashing.sha256().hashBytes(input.getBytes()).asBytes();
	}
	
	public static String base16Encode(byte[] input)
	{
		return BaseEncoding.base16().lowerCase().encode(input);
	}
	
	/**
	 * Expects lowercase hex of even length; other input raises IllegalArgumentException.
	 */
	public static byte[] base16Decode(String b16str)
	{
		return BaseEncoding.base16().lowerCase().decode(b16str);
	}
	
	/**
	 * Returns lowercase hex text rather than raw bytes.
	 */
	public static String md5(File file) throws IOException {
		return Files.hash(file, Hashing.md5()).toString();
	}
	
	public static String crc32c(File file) throws IOException {
		return Files.hash(file, Hashing.crc32c()).toString();
	}
		
	public static byte[] crc32c(byte[] input) {
		return Hashing.crc32c().hashBytes(input).asBytes();
	}
	
	public static byte[] crc32c(String input) {
		return crc32c(input.getBytes());
	}
	
	/**
	 * Hashes the UTF-16 chars directly, so no charset is involved.
	 */
	public static String farmHash64(String input) {
		return Hashing.farmHashFingerprint64().hashUnencodedChars(input).toString();
	}
}
