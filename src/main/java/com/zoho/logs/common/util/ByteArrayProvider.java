package com.zoho.logs.common.util;

/**
 * Source of a payload as bytes.
 */
public interface ByteArrayProvider {
    byte[] toByteArray() throws Exception;
}
